/*
 * Lists products with a name, HTML short and long details, an image, a wishlist heart and a call
 * button. Tapping the heart goes to addWishlist, which posts the opposite wishlist state to the
 * backend on OkHttp's background thread. When the response reports success, it updates both the
 * bean's is_wishlist and the heart icon on the UI thread. Both onBindViewHolder and the callback
 * draw the icon from the same is_wishlist values, so the model and the view stay in step. Tapping
 * the call area dials the mobile_number given to the adapter.
 */
package app.prilalor.ui.adapter

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.Utils.ProjectUtils
import app.prilalor.ui.model.ProductList
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService
import com.bumptech.glide.Glide
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class ProductDetailListAdapter(

    var beanList: List<ProductList>,
    var mobile_number:String,
    var activity: Activity?

): RecyclerView.Adapter<ProductDetailListAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_product_detail_list, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val bean = beanList[position]

        holder.textview_product_name.text=bean.title
        // Html.fromHtml renders the markup in the detail strings as styled text, so tags are not
        // shown as literal text.
        holder.textview_product_short_detail.text= Html.fromHtml(bean.short_detail)

        holder.textview_product_long_detail.text=Html.fromHtml(bean.full_detail)

        Glide.with(activity!!).load(bean.image).into(holder.imageview_product_photo)

        // Only the string "0" (after trimming) counts as not wishlisted and shows ic_heart_unlike.
        // Any other value shows ic_heart_unliked, and a null is_wishlist throws.
        if (bean.is_wishlist!!.trim()=="0"){
            holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unlike)
        }else{
            holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unliked)
        }

        holder.imageview_favourite.setOnClickListener{

            // The state is read when the heart is tapped, not when the row was bound, so it
            // reflects earlier successful toggles. For example, "0" sends action "1" and "1" sends
            // action "0".
            if (bean.is_wishlist!!.trim()=="0"){

                addWishlist("1", holder, position, bean.id!!)

            }else{
                addWishlist("0", holder, position,bean.id!!)

            }


        }

        holder.relative_call.setOnClickListener{

            // ACTION_CALL places the call directly and needs the CALL_PHONE permission; without
            // it the permission is asked for and the user taps again.
            if (ProjectUtils.hasPermissionInManifest(activity!!, 100, arrayOf(Manifest.permission.CALL_PHONE))) {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:" + mobile_number)
                activity!!.startActivity(intent)
            }

        }

    }

    override fun getItemCount(): Int {
        return beanList.size
    }

    inner class MyViewHolder(userview: View) : RecyclerView.ViewHolder(userview) {

        var imageview_favourite: ImageView =userview.findViewById(R.id.imageview_favourite)
        var imageview_product_photo: ImageView =userview.findViewById(R.id.imageview_product_photo)
        var textview_product_name: TextView =userview.findViewById(R.id.textview_product_name)
        var textview_amount: TextView =userview.findViewById(R.id.textview_amount)
        var textview_product_short_detail: TextView =userview.findViewById(R.id.textview_product_short_detail)
        var textview_product_long_detail: TextView =userview.findViewById(R.id.textview_product_long_detail)
        var relative_call: RelativeLayout =userview.findViewById(R.id.relative_call)
        

    }

    /**
     * Shows a progress dialog, posts product_id and action as multipart form fields, and enqueues
     * the call. The holder and position captured here are the ones the callback later updates.
     */
    fun addWishlist(action: String, holder: MyViewHolder, position: Int,product_id:String) {
        val pd = ProgressDialog(activity!!)
        pd.setMessage(activity!!.getString(R.string.please_wait))
        pd.show()
        // A new OkHttpClient is built for every toggle.
        val client: OkHttpClient = OkHttpClient().newBuilder().build()
        val body: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("product_id", product_id)
            .addFormDataPart("action", action)
            .build()
        // The language and access_token values come from shared preferences and are sent as they
        // are stored, with no prefix added to the Authorization value.
        val request: Request = Request.Builder()
            .url(WebService.backendUrl + "addWishlist")
            .method("POST", body)
            .addHeader("X-localization", SharedPrefsManager.getInstance().getString("language"))
            .addHeader("Authorization", SharedPrefsManager.getInstance().getString("access_token"))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls this on a background thread, so the dialog is dismissed through
                // runOnUiThread. When the activity is null, nothing is done.
                if (activity == null) return
                activity!!.runOnUiThread(Runnable {
                    System.out.println("buildingList_result=" + e.message)
                    pd.dismiss()
                })
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    pd.dismiss()
                    // The body is read in full and trimmed before parsing; a null body or text
                    // that is not JSON throws, and the catch below handles it.
                    val result: String = response.body!!.string().trim()
                    System.out.println("buildingList_result=$result")
                    val json = JSONObject(result)
                    val status = json.optString("status")
                    val message = json.optString("message")
                    // The status is compared to "true" ignoring case, so "True" also counts as
                    // success. A missing status becomes "" through optString and falls through to
                    // the toast.
                    if (status.equals("true", ignoreCase = true)) {
                        if (activity == null) return
                        activity!!.runOnUiThread(Runnable {
                            // Action "1" sets is_wishlist to "1" and shows ic_heart_unliked, which
                            // is the same icon onBindViewHolder draws for "1", so a later rebind
                            // shows the same heart.
                            if (action.trim()=="1"){
                                beanList[position].is_wishlist = "1"
                                holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unliked)
                            }else{
                                beanList[position].is_wishlist = "0"
                                holder.imageview_favourite.setImageResource(R.drawable.ic_heart_unlike)
                            }
                        })
                    } else {
                        if (activity == null) return
                        activity!!.runOnUiThread(Runnable {
                            // Prefixing "" turns the message into a String; a missing message
                            // becomes "" through optString, which gives an empty toast.
                            Toast.makeText(activity!!, "" + message, Toast.LENGTH_SHORT).show()
                        })
                    }
                } catch (e: Exception) {
                    // Any parse or read failure only closes the dialog and prints the stack trace,
                    // so the icon and is_wishlist stay unchanged.
                    pd.dismiss()
                    e.printStackTrace()
                }
            }
        })
    }

}
