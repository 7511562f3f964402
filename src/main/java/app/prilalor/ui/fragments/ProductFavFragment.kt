/*
 * Shows the user's wishlist products in a one-column grid and links its header buttons to the
 * notification and catalog screens. onCreateView inflates the layout, wires the buttons and starts
 * a single POST to the backend's getWishlistProducts endpoint, sending the stored language and
 * access token as headers. The OkHttp callback runs on a worker thread. It parses the JSON reply
 * there into ProductList items appended to product_list, and posts only the view changes to the UI
 * thread. A progress dialog is shown before the request and dismissed on failure, on response and
 * on a parse error.
 */
package app.prilalor.ui.fragments

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.activity.ProductCatalogActivity
import app.prilalor.ui.activity.VendorNotificationActivity
import app.prilalor.ui.adapter.ProductFavListAdapter
import app.prilalor.ui.model.ProductList
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class ProductFavFragment : BaseFragment() {

    /**
     * Assigned in onCreateView before getWishlistProducts is called, and read later from the
     * network callback to find the no-data layout.
     */
    lateinit var root : View

    var rvProductList: RecyclerView? = null
    /**
     * Items are appended by each successful response, and this same list object is handed to the
     * adapter.
     */
    var product_list:MutableList<ProductList> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_product_fav, container, false)
        rvProductList = root.findViewById(R.id.rvProductList);
        // A span count of 1 lays the products out one per row, like a vertical list.
        rvProductList!!.setLayoutManager(GridLayoutManager(activity, 1))
        rvProductList!!.setNestedScrollingEnabled(true)


        root.findViewById<ImageView>(R.id.imageview_notification).setOnClickListener{
            val intent = Intent(requireActivity(), VendorNotificationActivity::class.java )
            startActivity(intent)
        }

        root.findViewById<ImageView>(R.id.ivback).setOnClickListener{
            val intent = Intent(requireActivity(), ProductCatalogActivity::class.java )
            startActivity(intent)
            // Finishing the host activity after starting the catalog keeps it off the back stack.
            requireActivity().finish()
        }

        // The request is sent every time the view is created, so recreating the view fetches the
        // wishlist again.
        getWishlistProducts()

        return root
    }


    /**
     * Sends the request asynchronously and returns at once. The results reach the screen only
     * through the callback below.
     */
    fun getWishlistProducts(){
        var pd = ProgressDialog(requireActivity())
        pd.setMessage(requireActivity().getString(R.string.please_wait))
        pd.show()

        // A new client is built for each call to this method.
        var client: OkHttpClient = OkHttpClient().newBuilder().build()

        var body: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "",
                ""
            ).build()
        // The endpoint name is appended directly to WebService.backendUrl. Both header values are
        // sent exactly as stored under the "language" and "access_token" preference keys.
        var request: Request = Request.Builder()
            .url(WebService.backendUrl + "getWishlistProducts")
            .method("POST", body)
            .addHeader(
                "X-localization",
                SharedPrefsManager.getInstance().getString("language")
            )
            .addHeader(
                "Authorization",
                SharedPrefsManager.getInstance().getString("access_token")
            )
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The callback runs on an OkHttp worker thread and may arrive after the fragment
                // has left its activity, so there is nothing to update then but the dialog, which
                // is shown over the activity.
                if (activity == null) {
                    pd.dismiss()
                    return
                }
                activity!!.runOnUiThread(Runnable {
                    println("buildingList_result=" + e.message)
                    pd.dismiss()
                })
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The dialog is dismissed before parsing, so it closes even when the body
                    // turns out to be malformed.
                    pd.dismiss()
                    // The body is read in full as a string. Text that is not valid JSON makes the
                    // next line throw, and the catch block handles it.
                    var result = response.body!!.string().trim()
                    println("buildingList_result=" + result)

                    var jsonObject = JSONObject(result)

                    var res_array = ""
                    var res_vendor_details = ""

                    var status = jsonObject.optString("status")
                    var message = jsonObject.optString("message")

                    // The status is compared case-insensitively, so "true" and "TRUE" both pass.
                    // Any other value, or a missing status that optString returns as an empty
                    // string, falls to the no-data branch.
                    if (status.equals("true", true)) {

                        // The array is read as a string and then re-parsed. A missing "result"
                        // gives an empty string, and JSONArray then throws, so the code ends in
                        // the catch block with neither the list nor the no-data view shown.
                        res_array = jsonObject.optString("result")
                        res_vendor_details = jsonObject.optString("vendor_details")

                        var jsonArray = JSONArray(res_array)

                        for(i in 0 until jsonArray.length()){

                            var productObject = jsonArray.getJSONObject(i)

                            var product_id = productObject.optString("id")
                            var catalogue_name = productObject.optString("title")
                            var catalogue_category_name = productObject.optString("category_name")
                            var catalogue_sub_category_name = productObject.optString("sub_category_name")
                            var catalogue_amount = productObject.optString("amount")
                            var catalogue_short_details = productObject.optString("short_detail")
                            var catalogue_full_details = productObject.optString("full_detail")
                            var catalogue_image = productObject.optString("product_image")
                            var catalogue_wishlist_status = productObject.optString("is_wishlist")

                            // Category "Shoes" and sub-category "Sneakers" give "Shoes >
                            // Sneakers". If both are missing, the result is " > ".
                            var product_category_sub_category = catalogue_category_name+" > "+catalogue_sub_category_name

                            val product = ProductList()
                            product.category_sub_category = product_category_sub_category
                            product.title = catalogue_name
                            product.id = product_id
                            product.image = catalogue_image
                            product.amount = catalogue_amount
                            product.short_detail = catalogue_short_details
                            product.full_detail = catalogue_full_details
                            product.is_wishlist = catalogue_wishlist_status
                            product_list.add(product)

                        }

                        // Vendor details are parsed only after all products. If they are missing
                        // or not an object, the vendor fields are empty and the products are still
                        // shown.
                        var jsonObject_vendor = jsonObject.optJSONObject("vendor_details") ?: JSONObject()
                        var vendor_name = jsonObject_vendor.optString("name")
                        var vendor_mobile = jsonObject_vendor.optString("mobile_number")
                        var vendor_address = jsonObject_vendor.optString("address")
                        var vendor_city = jsonObject_vendor.optString("city")
                        var vendor_zipcode = jsonObject_vendor.optString("zipcode")
                        var vendor_logo = jsonObject_vendor.optString("app_logo")

                        // If the fragment has been detached, the parsed items stay in product_list
                        // but nothing is displayed.
                        if (activity == null) return
                        activity!!.runOnUiThread {
                            var relativelayout_no_data = root.findViewById<RelativeLayout>(R.id.relativelayout_no_data)
                            relativelayout_no_data!!.visibility = View.GONE
                            // A new adapter is set on each successful response. It gets the shared
                            // list, the host activity and its fragment manager, the fixed strings
                            // "category_id", "" and "favourite", and the six vendor fields in that
                            // order.
                            rvProductList!!.adapter = ProductFavListAdapter(product_list, activity, activity!!.supportFragmentManager, "category_id", "","favourite",
                                vendor_name, vendor_mobile, vendor_address, vendor_city, vendor_zipcode, vendor_logo)
                        }


                    }
                    else{
                        if (activity == null) return
                        activity!!.runOnUiThread {

                            //no data
                            var relativelayout_no_data = root.findViewById<RelativeLayout>(R.id.relativelayout_no_data)
                            // The no-data view is shown only when the status is not true. The
                            // recycler view is left as it was.
                            relativelayout_no_data!!.visibility = View.VISIBLE
                        }
                    }


                } catch (e: Exception) {
                    // This block catches both JSON and I/O errors. It dismisses the dialog again
                    // and prints the trace, and the screen is not updated.
                    pd.dismiss()
                    e.printStackTrace()
                }
            }
        })
    }
}
