/*
 * Shows products as rows with a title, an image loaded by Glide and a heart icon that reflects
 * each product's wishlist flag. Tapping the heart posts the opposite flag to the backend's
 * addWishlist endpoint. On a "true" status, the matching product's flag in beanList is updated and
 * every row is bound again; on any other status, the server message is shown. Tapping a card
 * replaces the nav_products_catalog container with TestDetailFragment, passing the category
 * fields, the row index and the whole list. The activity must be non-null whenever a row is bound
 * or a heart is tapped.
 */
package app.prilalor.ui.adapter

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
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
import app.prilalor.ui.fragments.TestDetailFragment
import app.prilalor.ui.model.ProductList
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService

import com.bumptech.glide.Glide

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * beanList is the single source for binding, for the flag updates after a wishlist call and for
 * the list handed to the detail screen, so changes to it show up in all three.
 */
public class ProductListAdapter(var beanList: ArrayList<ProductList>, var activity: Activity?, var supportFragmentManager: FragmentManager,
                                var category_id: String, var category_title: String, var type: String, var name: String, var mobile_number: String,
                                var address: String, var city: String, var zipcode: String, var app_logo: String,
                                var subcateid: String)
    : RecyclerView.Adapter<ProductListAdapter.MyViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.item_product_list, parent,
            false
        )
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val bean = beanList[position]
        holder.textview_title.text = bean.title
        Glide.with(activity!!).load(bean.image).into(holder.imageview_product_photo)

        // Only the exact value "0" after trimming shows the not-liked drawable; any other value,
        // such as "1" or "yes", shows the other one, and a null flag throws.
        if (bean.is_wishlist!!.trim() == "0") {
            holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unlike)
        } else {
            holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unliked)
        }

        // The flag is read when the heart is tapped, not when the row is bound, so a flag of "0"
        // sends "1", and after a successful call and rebind the next tap sends "0".
        holder.imageview_favourite.setOnClickListener {
            if (bean.is_wishlist!!.trim() == "0") {
                addWishlist("1",holder,position,bean.id!!)
            } else {
                addWishlist("0",holder,position,bean.id!!)
            }
        }

        holder.cardview_product_list.setOnClickListener {

            val fragment = TestDetailFragment()
            val args = Bundle()
            args.putString("category_id", category_id)
            args.putString("category_title", category_title)
            args.putString("type", type)
            args.putString("mobile_number", mobile_number)
            args.putString("subcatid", subcateid)
            // The index goes in as a string, so position 3 is passed as "3" alongside the full
            // list under "arraylist".
            args.putString("index", position.toString())
            args.putParcelableArrayList("arraylist", beanList)

            fragment.setArguments(args)
            supportFragmentManager.beginTransaction().replace(R.id.nav_products_catalog, fragment)
                .commit()


        }


    }

    /**
     * Shows a wait dialog, sends product_id and action as multipart form fields, and handles the
     * reply asynchronously; action is the new flag, "1" to add and "0" to remove.
     */
    fun addWishlist(action: String,holder: MyViewHolder,position:Int,product_id:String

    ) {
        val pd = ProgressDialog(activity!!)
        pd.setMessage(activity!!.getString(R.string.please_wait))
        pd.show()
        val client = OkHttpClient().newBuilder()
            .build()
        val body: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("product_id",product_id)
            .addFormDataPart("action",action)
            .build()
        val request: Request = Request.Builder()
            .url(WebService.backendUrl + "addWishlist")
            .method("POST", body)

            .addHeader("X-localization", SharedPrefsManager.getInstance().getString("language"))
            .addHeader(
                "Authorization",
                SharedPrefsManager.getInstance().getString("access_token")
            )
            .build()
        // OkHttp runs these callbacks on a background thread, so every list or view change is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (activity == null) return
                activity!!.runOnUiThread {
                    println("buildingList_result=" + e.message)
                    pd.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    pd.dismiss()
                    // A missing body throws here, and a body that is not JSON makes the JSONObject
                    // constructor throw; both cases end in the catch below.
                    val jsonResponse = response.body!!.string().trim()
                    println("buildingList_result=$jsonResponse")
                    val jobject = JSONObject(jsonResponse)
                    val status: String = jobject.optString("status")
                    val message: String = jobject.optString("message")


                    // optString returns an empty string for a missing key, so a reply without
                    // "status" takes the else branch and shows the message, which may itself be
                    // empty.
                    if (status.equals("true", ignoreCase = true)) {
                        if (activity == null) return
                        activity!!.runOnUiThread {

                            // The stored flag of the product sent (found by its id, as the list
                            // or the row may have changed meanwhile) is set to the action that was
                            // sent, and the rows are bound again from the flags, which keeps the
                            // next click and the next bind in step with the server.
                            if (action.trim() == "1") {
                                beanList.filter { it.id == product_id }.forEach { it.is_wishlist = "1" }
                            } else {
                                beanList.filter { it.id == product_id }.forEach { it.is_wishlist = "0" }

                            }
                            // Every row is rebound, so each heart icon is redrawn from the updated
                            // flags.
                            notifyDataSetChanged()

                        }

                    } else {
                        if (activity == null) return
                        activity!!.runOnUiThread {
                            Toast.makeText(activity!!, "" + message, Toast.LENGTH_SHORT).show()
                        }

                    }
                } catch (e: java.lang.Exception) {
                    pd.dismiss()
                    e.printStackTrace()
                }
            }
        })
    }


    override fun getItemCount(): Int {
        return beanList.size
    }

    /**
     * The four views are looked up once for each holder and then reused each time a different
     * product is bound to it.
     */
    inner class MyViewHolder(userview: View) : RecyclerView.ViewHolder(userview) {
        var imageview_favourite: ImageView = userview.findViewById(R.id.imageview_favourite)
        var imageview_product_photo: ImageView = userview.findViewById(R.id.imageview_product_photo)
        var textview_title: TextView = userview.findViewById(R.id.textview_title)
        var cardview_product_list: CardView = userview.findViewById(R.id.cardview_product_list)
    }
}
