/*
 * Shows a list of products as cards, each with a title, category text, a photo loaded by Glide and
 * a heart icon that reflects the item's is_wishlist flag. Tapping the heart calls addWishlist,
 * which posts the opposite flag to the backend's addWishlist endpoint with OkHttp. On a "true"
 * status it updates both the shared beanList entry and the icon on the UI thread. Tapping the card
 * opens ProductDetailFragment, passing the item's fields and the adapter's constructor strings in
 * a Bundle.
 */
package app.prilalor.ui.adapter

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.fragments.ProductDetailFragment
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
 * The strings after supportFragmentManager are not shown on screen; they are only copied into the
 * detail fragment's arguments. activity must be non-null when binding or tapping the heart,
 * because both use activity!!.
 */
class ProductFavListAdapter(
    var beanList: List<ProductList>,
    var activity: Activity?,
    var supportFragmentManager: FragmentManager,
    var category_id: String,
    var category_title: String,
    var type: String,
    var name: String,
    var mobile_number: String,
    var address: String,
    var city: String,
    var zipcode: String,
    var app_logo: String
) :
    RecyclerView.Adapter<ProductFavListAdapter.MyViewHolder>() {

    /**
     * Looks up each view once per holder; a layout without one of these ids makes the cast throw
     * when the holder is created.
     */
    inner class MyViewHolder(userview: View) :
        RecyclerView.ViewHolder(userview) {

        var relative_fav_card = userview.findViewById(R.id.relative_fav_card) as RelativeLayout
        var textview_category = userview.findViewById(R.id.textview_category) as TextView
        var imageview_favourite = userview.findViewById(R.id.imageview_favourite) as ImageView
        var imageview_product_photo = userview.findViewById(R.id.imageview_product_photo) as ImageView
        var textview_title = userview.findViewById(R.id.textview_title) as TextView
        var cardview_product_list = userview.findViewById(R.id.cardview_product_list) as CardView

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductFavListAdapter.MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_product_fav_list, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val bean = beanList.get(position)
        holder.textview_title.setText(bean.title)
        holder.textview_category.setText(bean.category_sub_category)
        Glide.with(activity!!)
            .load(bean.image).into(holder.imageview_product_photo)

        // Only "0", after trimming, selects ic_heart_unlike. Any other value, such as "1" or "",
        // selects ic_heart_unliked, and a null flag throws.
        if (bean.is_wishlist!!.trim().equals("0")) {
            holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unlike)
        } else {
            holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unliked)
        }

        holder.imageview_favourite.setOnClickListener {
            // Sends the opposite of the current flag, so "0" sends "1" and anything else sends
            // "0". The flag is read on each click, so an update from an earlier successful call is
            // picked up.
            if (bean.is_wishlist!!.trim().equals("0")) {
                addWishlist("1", holder, position,bean.id!!)
            } else {
                addWishlist("0", holder, position,bean.id!!)
            }

        }

        holder.cardview_product_list.setOnClickListener {
            val fragment = ProductDetailFragment()
            val bundle = Bundle()
            bundle.putString("product_id", bean.id)
            bundle.putString("category_id", category_id)
            bundle.putString("category_title", category_title)
            bundle.putString("subcategory_title", bean.title)
            bundle.putString("title", bean.title)
            bundle.putString("image", bean.image)
            bundle.putString("amount", bean.amount)
            bundle.putString("short_detail", bean.short_detail)
            bundle.putString("full_detail", bean.full_detail)
            bundle.putString("is_wishlist", bean.is_wishlist)
            bundle.putString("type", type)
            bundle.putString("mobile_number", mobile_number)
            bundle.putString("address", address)
            bundle.putString("city", city)
            bundle.putString("zipcode", zipcode)
            bundle.putString("name", name)
            bundle.putString("app_logo", app_logo)
            // position is the index at bind time, passed as a string.
            bundle.putString("index", position.toString())
            fragment.arguments = bundle
            // Replaces whatever is in nav_products_catalog. No back-stack entry is added here.
            supportFragmentManager.beginTransaction().replace(
                R.id.nav_products_catalog, fragment
            ).commit()
        }
    }


    /**
     * Shows a blocking progress dialog, then sends a multipart form with product_id and action,
     * plus the language and access token taken from SharedPrefsManager. The request runs
     * asynchronously, and the dialog is dismissed on every path through the callbacks.
     */
    fun addWishlist(action: String, holder: MyViewHolder, position: Int, product_id: String) {
        val pd = ProgressDialog(activity!!)
        pd.setMessage(activity!!.getString(R.string.please_wait))
        pd.show()
        val client = OkHttpClient().newBuilder()
            .build()
        val body: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("product_id", product_id)
            .addFormDataPart("action", action)
            .build()
        val request: Request = Request.Builder()
            .url(WebService.backendUrl + "addWishlist")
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
        // OkHttp calls these callbacks off the main thread, so every view or Toast change goes
        // through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // When activity is null the method returns before dismissing the dialog.
                if (activity == null) {
                    return
                }
                activity!!.runOnUiThread {
                    println("buildingList_result=" + e.message)
                    pd.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    pd.dismiss()
                    // A null body throws here and lands in the catch block, which dismisses the
                    // dialog and makes no UI change.
                    val myResponse = response.body!!.string().trim()
                    println("buildingList_result=$myResponse")
                    val json = JSONObject(myResponse)
                    // optString gives "" for a missing key, so a reply without status takes the
                    // failure branch and toasts the message, which may be empty.
                    val status = json.optString("status")
                    val message = json.optString("message")
                    if (status.equals("true", ignoreCase = true)) {
                        if (activity == null) {
                            return
                        }
                        activity!!.runOnUiThread {
                            // The model is written before the icon, so a later rebind or click
                            // sees the same state, for example action "1" stores "1" and shows
                            // ic_heart_unliked.
                            if (action.trim().equals("1")) {
                                beanList.get(position).is_wishlist = "1"
                                holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unliked)
                            } else {
                                beanList.get(position).is_wishlist = "0"
                                holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unlike)
                            }
                        }

                    } else {
                        if (activity == null) {
                            return
                        }
                        activity!!.runOnUiThread {
                            Toast.makeText(
                                activity!!,
                                "$message",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    pd.dismiss()
                    e.printStackTrace()
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return beanList.size
    }
}
