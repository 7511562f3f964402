/*
 * Loads a vendor's product categories from the backend and shows them in a horizontal list, above
 * a horizontal subcategory list, a subcategory spinner and a two-column product grid. onCreateView
 * reads four required string arguments, finds and sets up the views, then calls
 * getProductCategories. That method posts the stored vendor id with language and token headers.
 * When the status is true, it fills product_category_list and hands that list, the other views,
 * the two empty shared lists and the vendor's mobile number to ProductCategory2Adapter. onResume
 * takes over the back key so that ProductCategoryFragment replaces this screen.
 */
package app.prilalor.ui.fragments

import android.app.ProgressDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.adapter.ProductCategory2Adapter
import app.prilalor.ui.model.ProductCategory
import app.prilalor.ui.model.ProductList
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class ProductListFragment : BaseFragment() {

    /**
     * The view fields are assigned in onCreateView and stay nullable, so later uses, including
     * those in network callbacks, unwrap them with !!.
     */
    var rvProductList: RecyclerView?=null
    var rvProduct_Subcategory: RecyclerView?=null
    var rvProduct_category: RecyclerView?=null
    var spinner_sub_category: Spinner?=null
    var imageview_drop_down: ImageView?=null
    var relativelayout_no_data: RelativeLayout?=null
    lateinit var category_id: String
    lateinit var category_title: String
    lateinit var subcatid: String
    lateinit var posindex: String
    lateinit var root: View
    /**
     * These lists are passed to the adapter by reference, so any change the adapter makes to them
     * is seen through these same fields.
     */
    var product_subcategory_list: MutableList<ProductList> = ArrayList()
    /**
     * getProductCategories appends to this list and never clears it, so each call adds the
     * server's full category list again.
     */
    var product_category_list: MutableList<ProductCategory> = ArrayList()
    var product_list: MutableList<ProductList> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        root = inflater.inflate(R.layout.fragment_product_list, container, false)

        // Every one of the four arguments must be present: a missing key makes !! throw
        // NullPointerException before any view is set up.
        category_id = requireArguments().getString("category_id")!!
        category_title = requireArguments().getString("category_title")!!
        posindex = requireArguments().getString("index")!!
        subcatid = requireArguments().getString("subcatid")!!

        relativelayout_no_data=root.findViewById(R.id.relativelayout_no_data)
        imageview_drop_down=root.findViewById(R.id.imageview_drop_down)
        spinner_sub_category=root.findViewById(R.id.spinner_sub_category)
        rvProductList=root.findViewById(R.id.rvProductList)
        // The grid has two columns, so products are laid out in pairs per row.
        rvProductList!!.layoutManager = GridLayoutManager(activity, 2)
        rvProductList!!.itemAnimator = DefaultItemAnimator()
        rvProductList!!.isNestedScrollingEnabled = true

        rvProduct_Subcategory=root.findViewById(R.id.rvProduct_Subcategory)
        rvProduct_Subcategory!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvProduct_Subcategory!!.itemAnimator = DefaultItemAnimator()
        rvProduct_Subcategory!!.isNestedScrollingEnabled = true

        rvProduct_category=root.findViewById(R.id.rvProduct_category)
        rvProduct_category!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvProduct_category!!.itemAnimator = DefaultItemAnimator()
        rvProduct_category!!.isNestedScrollingEnabled = true

        // Tints the spinner's background drawable white with SRC_ATOP, which recolours the drawn
        // pixels and keeps the drawable's shape.
        spinner_sub_category!!.background.setColorFilter(resources.getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP)
        // The request starts only after every view field is set, because the response callback
        // hands those views to the adapter.
        getProductCategories()
        return root
    }
    fun getProductCategories() {

        // The dialog is shown on the main thread before the call is queued, and each callback path
        // dismisses it.
        val pd = ProgressDialog(requireActivity())
        pd.setMessage(requireActivity().getString(R.string.please_wait))
        pd.show()

        val client = OkHttpClient().newBuilder()
                .build()
        // A multipart form with a single field, vendor_id, taken from shared preferences.
        val body: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("vendor_id", SharedPrefsManager.getInstance().getString("vendorId"))
                .build()

        // A POST to backendUrl plus "getProductCategories", carrying the stored language and
        // access token as headers.
        val request: Request = Request.Builder()
                .url(WebService.backendUrl + "getProductCategories")
                .method("POST", body)
                .addHeader("X-localization", SharedPrefsManager.getInstance().getString("language"))
                .addHeader("Authorization", SharedPrefsManager.getInstance().getString("access_token"))
                .build()
        // enqueue runs the call off the main thread, and OkHttp invokes the callbacks on a
        // background thread, so UI work is posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                // OkHttp calls back on a background thread, possibly after the fragment has been
                // detached. A null activity means there is no UI left to update, so the callback
                // returns early, once the dialog (shown over the activity) is closed.
                if (activity == null) {
                    pd.dismiss()
                    return
                }
                // On failure the error is only logged and no message is shown to the user.
                activity!!.runOnUiThread {
                    println("buildingList_result=" + e.message)
                    pd.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {

                    // The dialog is dismissed before parsing, so a malformed body still closes it;
                    // the catch block dismisses it again.
                    pd.dismiss()
                    // The body can be read only once; surrounding whitespace is trimmed before
                    // JSON parsing.
                    val responseJson: String = response.body!!.string().trim()
                    println("buildingList_result=$responseJson")

                    val jsonResult = JSONObject(responseJson)
                    val status: String = jsonResult.optString("status")
                    val message: String = jsonResult.optString("message")
                    // Status is compared to "true" ignoring case. Any other value, or a missing
                    // key, which optString returns as empty, takes the else branch and shows the
                    // server message.
                    if (status.equals("true", ignoreCase = true)) {

                        // result and vendor_details are read back as strings and parsed again; a
                        // result that is not a JSON array makes JSONArray throw, which ends in the
                        // catch.
                        val result: String = jsonResult.optString("result")
                        val vendor_details: String = jsonResult.optString("vendor_details")
                        val jsonArray = JSONArray(result)

                        val titleList: MutableList<String> = ArrayList()
                        val idList: MutableList<String> = ArrayList()

                        titleList.add(requireActivity().getString(R.string.select_type_of_soil))
                        idList.add("0")

                        // Example: a result of three objects adds three ProductCategory entries,
                        // and any missing id, title or image becomes an empty string.
                        for (i in 0 until jsonArray.length()) {

                            val jsonobject = jsonArray.getJSONObject(i)

                            val id = jsonobject.optString("id")
                            val title = jsonobject.optString("title")
                            val image = jsonobject.optString("image")

                            val productCategory = ProductCategory()
                            productCategory.id = id
                            productCategory.title = title
                            productCategory.image = image
                            product_category_list.add(productCategory)
                        }
                        // If vendor_details is missing or is not an object, JSONObject throws
                        // JSONException, the catch swallows it, and no adapter is set.
                        val jsonObject = JSONObject(vendor_details)
                        val name: String = jsonObject.optString("name")
                        val mobile_number: String = jsonObject.optString("mobile_number")
                        val address: String = jsonObject.optString("address")
                        val city: String = jsonObject.optString("city")
                        val zipcode: String = jsonObject.optString("zipcode")
                        val app_logo: String = jsonObject.optString("app_logo")

                        // The check comes after parsing because the fragment may have detached
                        // while the request was running.
                        if (activity == null) {
                            return
                        }
                        activity!!.runOnUiThread {
                            // The adapter receives every view it will drive, both shared lists,
                            // the arguments this fragment was opened with and the vendor's mobile
                            // number.
                            rvProduct_category!!.adapter = ProductCategory2Adapter(product_category_list,
                                    activity!!,
                                    category_id,
                                    category_title,
                                    rvProductList!!,
                                    product_list,
                                    product_subcategory_list,
                                    rvProduct_Subcategory!!,
                                    activity!!.supportFragmentManager,
                                    spinner_sub_category!!,
                                    imageview_drop_down!!,
                                    relativelayout_no_data!!,
                                    mobile_number,
                                    posindex,
                                    subcatid)
                        }
                    } else {
                        if (activity == null) {
                            return
                        }
                        activity!!.runOnUiThread {
                            // Concatenating with "" turns the message into a String even when the
                            // server sent none.
                            Toast.makeText(requireActivity(), "" + message, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    pd.dismiss()
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Replaces the contents of the nav_products_catalog container. It returns true only when a
     * fragment was given, and the commit runs asynchronously.
     */
    private fun loadFragment(fragment: Fragment?): Boolean {
        //switching fragment
        if (fragment != null) {
            requireActivity().supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.nav_products_catalog, fragment)
                    .commit()
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // The root view must be focusable in touch mode and hold focus, or its key listener never
        // receives the back key.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // handle back button's click listener
                loadFragment(ProductCategoryFragment())
                return@setOnKeyListener true
            }
            false
        }
    }
}
