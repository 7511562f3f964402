/*
 * Shows a grid of subcategory cards and, when one is tapped, loads that subcategory's products
 * from the backend into the shared RecyclerView. onBindViewHolder connects each card to
 * getProducts. getProducts empties the list, shows a progress dialog and sends a multipart POST
 * through OkHttp. The callback runs on a background thread and parses the products and vendor
 * details there. It moves to the UI thread only to change product_list and rvProductList, and
 * checks productsCall so that a reply to an older tap is ignored.
 */
package app.prilalor.ui.adapter

import android.app.Activity
import android.app.ProgressDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.model.ProductList
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService

import com.bumptech.glide.Glide

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows subcategory cards. Tapping a card fetches that subcategory's products and replaces
 * rvProductList's adapter with a ProductListAdapter. product_list is shared: each fetch clears it
 * and the last fetch's answer refills it in place, on the UI thread. It is also cast to ArrayList
 * later, so callers must pass an ArrayList.
 */
class ProductSubcategoryAdapter(
    var beanList: List<ProductList>,
    var activity: Activity?,
    var category_id: String?,
    var category_title: String?,
    var product_list:MutableList<ProductList>,
    var rvProductList: RecyclerView,
    var supportFragmentManager: FragmentManager): RecyclerView.Adapter<ProductSubcategoryAdapter.MyViewHolder>(){

    /**
     * The last product fetch started; an answer to an earlier one is not shown.
     */
    var productsCall: Call? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        // The layout is inflated with parent but attachToRoot false, so it gets the parent's
        // layout params and RecyclerView attaches the view itself.
        val userview = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_product_sub_category, parent, false)
        return MyViewHolder(userview)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val bean = beanList[position]
        holder.textview_title.text=bean.title
        // activity!! throws if the adapter was built with a null activity, so binding needs a live
        // Activity.
        Glide.with(activity!!).load(bean.image).into(holder.imageview_user_photo)
        // The listener is set again on every bind, so a recycled card always fetches the
        // subcategory it currently shows. bean.id!! throws on a subcategory with no id.
        holder.cardview_product_category.setOnClickListener {
            getProducts(bean.id!!)
        }
    }

    override fun getItemCount(): Int {
        return beanList.size
    }


    inner class MyViewHolder(userview: View) : RecyclerView.ViewHolder(userview) {
        var textview_title: TextView = userview.findViewById(R.id.textview_title)
        var imageview_user_photo: ImageView = userview.findViewById(R.id.imageview_user_photo)
        var cardview_product_category: CardView = userview.findViewById(R.id.cardview_product_category)
    }

    /**
     * This must run on the UI thread, because it changes rvProductList and shows a dialog. Card
     * clicks always call it from there.
     */
    fun getProducts(sub_category_id:String){

        // Cleared before the request is sent, so a failed request leaves the list empty. The
        // adapter showing it is detached at once, so it never lays out a list changed under it.
        product_list.clear()
        rvProductList.adapter = null
        // Each call gets its own dialog, and only that call's callback dismisses it.
        var  pd = ProgressDialog(activity)
        pd.setMessage(activity!!.getString(R.string.please_wait))
        pd.show()

        // A new OkHttpClient is built for every fetch.
        var  client = OkHttpClient().newBuilder()
            .build();
        // category_id!! throws before the request is sent if the adapter has no category. The
        // vendor id is read from shared preferences at call time.
        var  body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("vendor_id",SharedPrefsManager.getInstance().getString("vendorId"))
            .addFormDataPart("category_id",category_id!!)
            .addFormDataPart("sub_category_id",sub_category_id)
            .build();
        // The endpoint is WebService.backendUrl with "getProducts" appended, so backendUrl must
        // end with a separator. The language and token headers are read fresh on each call.
        var  request =  Request.Builder()
            .url(WebService.backendUrl + "getProducts")
            .method("POST", body)
            .addHeader("X-localization", SharedPrefsManager.getInstance().getString("language"))
            .addHeader("Authorization", SharedPrefsManager.getInstance().getString("access_token"))
            .build();
        // The call is stored before enqueue, so the UI-thread check in the callback compares
        // against it. A later tap replaces it, and this call's reply is then dropped.
        productsCall = client.newCall(request!!)
        productsCall!!.enqueue(object : Callback {
            // On a network failure the list stays empty from the earlier clear and the
            // RecyclerView stays detached. If activity is null, the dialog is not dismissed here.
            override fun onFailure(call: Call, e: IOException) {
                if (activity == null) return else activity!!.runOnUiThread {
                    println("buildingList_result="+e.message)
                    pd.dismiss()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    pd.dismiss()
                    // string() reads and consumes the whole body, so the body can be read only
                    // once.
                    val result = response.body!!.string().trim()
                    println("buildingList_result=" + result)
                    val jsonObject = JSONObject(result)
                    val status = jsonObject.optString("status")
                    val message = jsonObject.optString("message")
                    // The check ignores case, so "True" also counts. A missing status becomes ""
                    // through optString and takes the else branch.
                    if (status.equals("true", ignoreCase = true)) {
                        val productsJson = jsonObject.optString("result")
                        val vendorDetails = jsonObject.optString("vendor_details")
                        // If "result" is missing, optString gives "". JSONArray("") then throws,
                        // and the catch below handles it.
                        val jsonArray = JSONArray(productsJson)
                        val products = ArrayList<ProductList>()
                        val listView_list_map = ArrayList<String>()
                        val listView_id_map = ArrayList<String>()
                        listView_list_map.add(activity!!.getString(R.string.select_type_of_soil))
                        listView_id_map.add("0")
                        // Products are gathered in server order, and put in product_list on the UI
                        // thread. A missing field becomes an empty string rather than an error.
                        for (i in 0 until jsonArray.length()) {
                            val json = jsonArray.getJSONObject(i)
                            val id = json.optString("id")
                            val title = json.optString("title")
                            val product_image = json.optString("product_image")
                            val amount = json.optString("amount")
                            val short_detail = json.optString("short_detail")
                            val full_detail = json.optString("full_detail")
                            val is_wishlist = json.optString("is_wishlist")

                            val product =ProductList()
                            product.title = title
                            product.id = id
                            product.image = product_image
                            product.amount=amount
                            product.short_detail=short_detail
                            product.full_detail=full_detail
                            product.is_wishlist=is_wishlist
                            products.add(product)
                        }

                        //vendor details
                        val vendorDetailsJson = JSONObject(vendorDetails)
                        val name = vendorDetailsJson.optString("name")
                        val mobile_number = vendorDetailsJson.optString("mobile_number")
                        val address = vendorDetailsJson.optString("address")
                        val city = vendorDetailsJson.optString("city")
                        val zipcode = vendorDetailsJson.optString("zipcode")
                        val app_logo = vendorDetailsJson.optString("app_logo")

                        // With a null activity the parsed result is dropped and no UI work is
                        // done.
                        if (activity == null) return else activity!!.runOnUiThread {
                            // This is a reference check: only the callback of the latest stored
                            // Call may change the list.
                            if (call !== productsCall) return@runOnUiThread
                            product_list.clear()
                            product_list.addAll(products)
                            // A fresh ProductListAdapter is created for every successful reply. It
                            // gets the shared list, the vendor fields from this reply and the
                            // sub_category_id captured by this call.
                            rvProductList.adapter = ProductListAdapter(
                                product_list as java.util.ArrayList<ProductList>,
                                activity!!,
                                supportFragmentManager,
                                category_id!!,
                                category_title!!,
                                "product",
                                name,
                                mobile_number,
                                address,
                                city,
                                zipcode,
                                app_logo,
                                sub_category_id
                            )
                        }
                    }
                    else {
                        if (activity == null) return else activity!!.runOnUiThread {
                            if (call !== productsCall) return@runOnUiThread
                            // The toast shows the server's message. If "message" is missing,
                            // optString makes it an empty string.
                            Toast.makeText(activity,""+message, Toast.LENGTH_SHORT).show()
                            product_list.clear()
                            rvProductList.adapter=null
                        }
                    }
                }catch (e:Exception){
                    pd.dismiss()
                    e.printStackTrace()
                }
            }
        })
    }



}
