/*
 * Shows a row of category tabs and loads the current tab's sub-categories and then its products
 * from the backend into views and lists that the caller passed in. Binding the preselected tab or
 * tapping any tab calls getProductSubCategories. Its answer either fills the sub-category spinner,
 * whose selection listener calls getProducts, or hides the spinner and calls getProducts with
 * sub-category "0". getProducts fills the shared product_list and sets a fresh ProductListAdapter
 * on rvProductList. Answers arrive on OkHttp's background threads, and their view changes are
 * posted with runOnUiThread; productsCall decides which product answer may reach the screen.
 */
package app.prilalor.ui.adapter

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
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
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * The adapter keeps the passed lists, views and spinner and changes them directly: product_list is
 * cleared, refilled and handed on to ProductListAdapter, and category_id and subcatid are
 * rewritten as the user picks a tab or a sub-category. posindexing must hold a decimal integer,
 * because it is parsed with toInt each time products are shown.
 */
class ProductCategory2Adapter(
    var beanList: List<ProductCategory>,
    var activity: Activity?,
    var category_id: String,
    var category_title: String,
    var rvProductList: RecyclerView,
    var product_list: MutableList<ProductList>,
    var product_subcategory_list: MutableList<ProductList>,
    var rvProduct_Subcategory: RecyclerView,
    var supportFragmentManager: FragmentManager,
    var spinner_sub_category: Spinner,
    var imageview_drop_down: ImageView,
    var relativelayout_no_data: RelativeLayout,
    var mobile_number: String,
    var posindexing: String,
    var subcatid:String
) : RecyclerView.Adapter<ProductCategory2Adapter.MyViewHolder>() {
    /**
     * Position of the tab the user last tapped; it is -1 until the first tap, and while it is -1
     * the tab whose id equals the trimmed category_id is the highlighted one.
     */
    var index = -1
    /**
     * The last product load started; an answer to an earlier one is not shown.
     */
    var productsCall: Call? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_product_category2, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val bean = beanList[position]
        holder.textview_title.setText(bean.title)
        // Before any tap, the tab matching category_id is highlighted and its sub-categories are
        // fetched each time that row is bound. After a tap, only the row at index keeps the
        // highlight and every other row bound here has it removed.
        if (index == -1) {
            if (category_id.trim() == bean.id) {
                holder.textview_title
                    .background = ContextCompat.getDrawable(activity!!, R.drawable.bg_call)
                getProductSubCategories(category_id)
            }
        } else if (index == position) {
            holder.textview_title
                .background = ContextCompat.getDrawable(activity!!, R.drawable.bg_call)
        } else {
            holder.textview_title.background = null
        }

        // A tap makes this tab the current category. The redraw requested by notifyDataSetChanged
        // runs after this handler, so by then index already points here and only this row keeps
        // the highlight. The holder is also highlighted at once, without waiting for that rebind.
        holder.cardview_product_list.setOnClickListener {
            category_id=bean.id!!
            notifyItemChanged(index)
            notifyDataSetChanged()
            index = position
            holder.textview_title
                .background = ContextCompat.getDrawable(activity!!, R.drawable.bg_call)
            getProductSubCategories(bean.id!!)


        }


    }

    /**
     * Posts category_id and the stored vendorId as a multipart form, with the stored language and
     * access token as headers, and returns at once; the answer is handled on a background thread.
     * The category_id parameter, not the field, is the one the spinner listener later passes on to
     * getProducts.
     */
    fun getProductSubCategories(category_id: String) {
        println("buildingList_result=$category_id")
        product_subcategory_list.clear()
        val client = OkHttpClient().newBuilder()
            .build()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("category_id", category_id)
            .addFormDataPart(
                "vendor_id",
                SharedPrefsManager.getInstance().getString("vendorId")
            )

            .build()
        val request: Request = Request.Builder()
            .url(WebService.backendUrl + "getProductSubCategories")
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
            // A failed request is only logged; the spinner and the product grid stay as they were.
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread(Runnable {
                    println("buildingList_result=" + e.message)
                })
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {


                // Any error while reading or parsing is caught and printed, and nothing on screen
                // changes. This covers a missing body, a result that is not a JSON array and
                // vendor_details that is not a JSON object.
                try {

                    val responseData = response.body!!.string().trim()
                    println("buildingList_result=$responseData")

                    val jObject = JSONObject(responseData)

                    val status = jObject.optString("status")
                    val message = jObject.optString("message")

                    // Only a status of true, in any letter case, fills the spinner. Any other
                    // value, an absent status included, goes to the else branch, which loads the
                    // whole category.
                    if (status.equals("true", ignoreCase = true)) {

                        val result = jObject.optString("result")
                        val vendordetails = jObject.optString("vendor_details")


                        val jsonarray = JSONArray(result)
                        val spinerlist : ArrayList<String> = ArrayList()
                        val spinerlistId : ArrayList<String> = ArrayList()


                        // "0" stands for all sub-categories
                        spinerlist.add(activity!!.getString(R.string.all))
                        spinerlistId.add("0")

                        // spinerlistId runs parallel to spinerlist, so a spinner position maps
                        // straight to its id. For example, a result with ids 5 and 9 gives ids 0,
                        // 5, 9 at positions 0, 1, 2.
                        for (i in 0..jsonarray.length() - 1) {
                            val jsonobject = jsonarray.getJSONObject(i)

                            val item_id = jsonobject.optString("id")
                            val title = jsonobject.optString("title")
                            val product_image = jsonobject.optString("image")


                            spinerlistId.add(item_id)
                            spinerlist.add(title)
                        }

                        // Vendor details are parsed once per answer and captured by the listener
                        // below, so every product load started from the spinner forwards the same
                        // values to ProductListAdapter.
                        val vendorDetailsJson = JSONObject(vendordetails)

                        val vendorName = vendorDetailsJson.optString("name")
                        val mobile = vendorDetailsJson.optString("mobile_number")
                        val address = vendorDetailsJson.optString("address")
                        val city = vendorDetailsJson.optString("city")
                        val zipcode = vendorDetailsJson.optString("zipcode")
                        val app_logo = vendorDetailsJson.optString("app_logo")

                        activity?.runOnUiThread(Runnable {

                            imageview_drop_down.visibility = View.VISIBLE
                            spinner_sub_category.visibility = View.VISIBLE
                            spinner_sub_category.adapter = DropdownAdapter(activity!!, spinerlist)
                            spinner_sub_category.onItemSelectedListener =
                                object : AdapterView.OnItemSelectedListener {
                                    override fun onItemSelected(
                                        parentView: AdapterView<*>?,
                                        selectedItemView: View,
                                        position: Int,
                                        id: Long
                                    ) {


                                        (parentView!!.getChildAt(0) as TextView).setTextColor(
                                            activity!!.resources.getColor(
                                                R.color.colorBlack
                                            )
                                        )

                                        // The chosen id is kept in the field, so a later answer
                                        // for another tab reselects the same id if its list
                                        // contains it.
                                        subcatid=spinerlistId.get(position).trim()

                                        // Both branches call getProducts with the chosen id and
                                        // differ only in what they log; id 0 asks for all
                                        // sub-categories.
                                        if(subcatid=="0"){

                                            Log.e("TAG", "onItemSelected: " + spinerlistId.get(position).trim())

                                            getProducts(
                                                category_id,
                                                spinerlistId.get(position).trim(), vendorName,
                                                mobile,
                                                address,
                                                city,
                                                zipcode,
                                                app_logo
                                            )
                                        }else{

                                            Log.e("TAG", "onItemSelected: " + spinerlistId.indexOf(subcatid))

                                            getProducts(
                                                category_id,
                                                subcatid, vendorName,
                                                mobile,
                                                address,
                                                city,
                                                zipcode,
                                                app_logo
                                            )
                                        }


                                    }

                                    override fun onNothingSelected(parentView: AdapterView<*>?) {

                                    }
                                }

                            // Picks the entry whose id equals the current subcatid, so the
                            // starting value or the last pick decides which sub-category is shown;
                            // product loading happens in the listener, not here.
                            spinner_sub_category.setSelection(spinerlistId.indexOf(subcatid))

                        })

                    }else{

                        // With no sub-category list, the spinner and its arrow are hidden and
                        // products load with sub-category 0. The vendor fields are sent as "0",
                        // except the mobile number, which comes from the constructor.
                        activity?.runOnUiThread(Runnable {

                            imageview_drop_down.visibility = View.GONE
                            spinner_sub_category.visibility = View.GONE
                            getProducts(
                                category_id,
                                "0",
                                "0",
                                mobile_number,
                                "0",
                                "0",
                                "0",
                                "0"
                            )

                        })
                    }



                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * Loads the products of one category and sub-category into a two-column grid. Only vendor_id,
     * category_id and sub_category_id are sent to the server; name, address and the other vendor
     * fields are only passed on to ProductListAdapter.
     */
    fun getProducts(
        category_id: String,
        sub_category_id: String,
        name: String,
        mobile_number: String,
        address: String,
        city: String,
        zipcode: String,
        app_logo: String
    ) {
        product_list.clear()
        // Detaching the adapter first means the list is never cleared under an attached adapter
        // that was not notified. Results are gathered on the network thread and put in the list on
        // the UI thread, as the new adapter is set.
        rvProductList.adapter = null
        val client = OkHttpClient().newBuilder()
            .build()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "vendor_id",
                SharedPrefsManager.getInstance().getString("vendorId")
            )
            .addFormDataPart("category_id", category_id)
            .addFormDataPart("sub_category_id", sub_category_id)


            .build()
        val request: Request = Request.Builder()
            .url(WebService.backendUrl + "getProducts")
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
        // Stored before enqueue, on the UI thread, so even a very quick answer finds its own call
        // here when its Runnable compares against productsCall.
        productsCall = client.newCall(request)
        productsCall!!.enqueue(object : Callback {
            // On failure the list stays empty and rvProductList keeps no adapter, since both were
            // cleared before the request; the no-data view is not shown either.
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread(Runnable {
                    println("buildingList_result=" + e.message)
                })
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {


                try {

                    // Each answer gets its own list, so two answers parsed at the same time cannot
                    // mix their products.
                    val products = ArrayList<ProductList>()
                    val responseData = response.body!!.string().trim()
                    println("buildingList_result=$responseData")

                    val jObject = JSONObject(responseData)

                    val status = jObject.optString("status")
                    val message = jObject.optString("message")

                    // Any status other than true leads to the no-data view over the already
                    // emptied list.
                    if (status.equals("true", ignoreCase = true)) {

                        val result = jObject.optString("result")


                        val jsonarray = JSONArray(result)
                        val spinerlist : ArrayList<String> = ArrayList()
                        val spinerlistId : ArrayList<String> = ArrayList()

                        spinerlist.add(activity!!.getString(R.string.select_type_of_soil))
                        spinerlistId.add("0")

                        for (i in 0..jsonarray.length() - 1) {
                            val jsonobject = jsonarray.getJSONObject(i)

                            val item_id = jsonobject.optString("id")
                            val title = jsonobject.optString("title")
                            val product_image = jsonobject.optString("product_image")
                            val amount = jsonobject.optString("amount")
                            val short_detail = jsonobject.optString("short_detail")
                            val full_detail = jsonobject.optString("full_detail")
                            val is_wishlist = jsonobject.optString("is_wishlist")
                            // Every field is read with optString, so a missing key gives an empty
                            // value instead of throwing and the product is still added.
                            val product = ProductList()

                            product.title = title
                            product.id = item_id
                            product.image = product_image
                            product.amount = amount
                            product.short_detail = short_detail
                            product.full_detail = full_detail
                            product.is_wishlist = is_wishlist
                            products.add(product)

                        }




                            activity?.runOnUiThread(Runnable {

                                // This check and the assignment of productsCall both run on the UI
                                // thread, so it always compares against the call started last.
                                if (call !== productsCall) return@Runnable
                                product_list.clear()
                                product_list.addAll(products)
                                relativelayout_no_data.visibility = View.GONE
                                val layoutManager = GridLayoutManager(
                                    activity, 2,
                                    RecyclerView.VERTICAL, false
                                )


                                rvProductList.layoutManager = layoutManager
                                // Scrolls the new grid to item posindexing with a 20 pixel gap
                                // from the top. For example, "6" with two columns puts the fourth
                                // row, items 6 and 7, near the top.
                                layoutManager.scrollToPositionWithOffset(posindexing.toInt(), 20)

                                // A new ProductListAdapter is built for every answer that is
                                // shown. The cast requires product_list to be an ArrayList at
                                // runtime.
                                rvProductList.adapter = ProductListAdapter(
                                    product_list as ArrayList<ProductList>, activity!!,
                                    supportFragmentManager,
                                    category_id, category_title, "product", name, mobile_number,
                                    address,
                                    city,
                                    zipcode,
                                    app_logo,
                                    sub_category_id
                                )

                            })

                    }else{

                        activity?.runOnUiThread(Runnable {

                        // Stale answers are dropped here too, so an older empty answer cannot
                        // cover a newer product list with the no-data view.
                        if (call !== productsCall) return@Runnable
                        relativelayout_no_data.visibility = View.VISIBLE
                        })
                    }



                } catch (e: Exception) {
                    // After a parsing error the list stays empty and no adapter is set; only the
                    // stack trace is printed.
                    e.printStackTrace()
                }

            }
        })
    }


    override fun getItemCount(): Int {
        return beanList.size
    }

    /**
     * Holds the tab's title view, which carries the highlight background, and the layout that
     * receives the tap.
     */
    inner class MyViewHolder(userview: View) : RecyclerView.ViewHolder(userview) {
        var textview_title: TextView
        var cardview_product_list: RelativeLayout


        init {
            textview_title = userview.findViewById(R.id.textview_title)
            cardview_product_list = userview.findViewById(R.id.cardview_product_list)
        }
    }


}
