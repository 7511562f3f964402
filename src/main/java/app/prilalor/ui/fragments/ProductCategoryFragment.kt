/*
 * Fetches a vendor's product categories from the backend with an OkHttp multipart POST and lists
 * them. onCreateView inflates the layout, finds and configures the list, then starts the load, so
 * every new view fetches again. getProductCategories shows a blocking progress dialog, builds the
 * request from the vendor id, language and access token kept in shared preferences, and enqueues
 * it. A JSON reply whose status reads "true" becomes ProductCategory entries handed to an adapter
 * on the UI thread. Any other status shows the no-data panel. Failures and parse errors only close
 * the dialog and log.
 */
package app.prilalor.ui.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.adapter.ProductCategoryAdapter
import app.prilalor.ui.model.ProductCategory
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

class ProductCategoryFragment : BaseFragment() {

    lateinit var root: View
    /**
     * Nullable in type but assigned in onCreateView before any load starts, which the later `!!`
     * uses rely on.
     */
    var rvProductCategory: RecyclerView? = null
    var textview_notification_count: TextView? = null
    /**
     * Cleared when a load starts and filled by its successful response, so a view created again
     * lists each category once.
     */
    var product_category_list:MutableList<ProductCategory> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        root = inflater.inflate(R.layout.fragment_product_category, container, false)

        textview_notification_count = root.findViewById(R.id.textview_notification_count)
        rvProductCategory = root.findViewById(R.id.rvProductCategory)
        rvProductCategory!!.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rvProductCategory!!.itemAnimator = DefaultItemAnimator()
        // Lets the list take part in nested scrolling with a scrolling parent.
        rvProductCategory!!.isNestedScrollingEnabled = true

        // Started before root is returned; root is already assigned above, so the response
        // callback can find views through it.
        getProductCategories()

        return root
    }


    fun getProductCategories() {
        product_category_list.clear()
        // onCreateView runs while attached, so requireActivity does not throw here; the dialog
        // belongs to the activity, not the fragment view.
        val pd = ProgressDialog(requireActivity())

        pd.setMessage(requireActivity().getString(R.string.please_wait))
        pd.show()

        val client = OkHttpClient().newBuilder()
            .build()
        val body: RequestBody? =
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("vendor_id", SharedPrefsManager.getInstance().getString("vendorId"))
                .build()
        // The endpoint name is appended with no separator, so backendUrl must already end where
        // the path begins.
        val request: Request = Request.Builder()
            .url(WebService.backendUrl + "getProductCategories")
            .method("POST", body)
            .addHeader("X-localization", SharedPrefsManager.getInstance().getString("language"))
            .addHeader("Authorization", SharedPrefsManager.getInstance().getString("access_token"))
            .build()
        // OkHttp runs these callbacks on a background thread, so view changes are posted with
        // runOnUiThread and skipped once the fragment has no activity; the dialog, shown over the
        // activity, is closed either way.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Without an activity nothing can be posted to the UI thread, so the dialog is
                // dismissed directly and the method returns.
                if (activity == null) {
                    pd.dismiss()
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
                    // A null body, malformed JSON or a missing result array all throw inside this
                    // try and end in the catch below.
                    val myResponse = response.body!!.string().trim()
                    println("buildingList_result=$myResponse")
                    val jsonObjectResult = JSONObject(myResponse)
                    val status = jsonObjectResult.optString("status")
                    val statusMessage = jsonObjectResult.optString("message")
                    // Compared as text, so a JSON boolean true, "true" or "TRUE" all pass; a
                    // missing status reads as "" and takes the else branch.
                    if (status.equals("true", ignoreCase = true)) {
                        val result = jsonObjectResult.optString("result")
                        // optString returns an array's JSON text, which is parsed again here; a
                        // missing result gives "", which throws a JSONException.
                        val resultArray = JSONArray(result)
                        val titleList: MutableList<String?> = ArrayList()
                        val idList: MutableList<String> = ArrayList()
                        titleList.add(requireActivity().getString(R.string.select_type_of_soil))
                        idList.add("0")
                        // optString yields "" for missing keys, so an entry lacking id, title or
                        // image is still listed with empty fields.
                        for (i in 0 until resultArray.length()) {
                            val resultObj = resultArray.getJSONObject(i)
                            val id = resultObj.optString("id")
                            val title = resultObj.optString("title")
                            val image = resultObj.optString("image")

                            val productCategory = ProductCategory()
                            productCategory.id = id
                            productCategory.title = title
                            productCategory.image = image
                            // Entries are added on the OkHttp thread and only handed to an adapter
                            // once the posted block runs.
                            product_category_list.add(productCategory)
                        }
                        if (activity == null) return
                        activity!!.runOnUiThread {
                            // The fragment may have left while this waited its turn.
                            if (activity == null) return@runOnUiThread
                            val relativeLayoutNoData =
                                root.findViewById<RelativeLayout>(R.id.relativelayout_no_data)
                            relativeLayoutNoData.visibility = View.GONE //hide relative layout no data

                            // The adapter receives the fragment's list, which holds this
                            // response's entries.
                            rvProductCategory!!.adapter = ProductCategoryAdapter(
                                product_category_list,
                                activity!!, activity!!.supportFragmentManager
                            )
                        }
                    } else {
                        // The list stays empty from the clear at the start, and only the no-data
                        // panel changes.
                        if (activity == null) return
                        activity!!.runOnUiThread {
                            val relativeLayoutNoData =
                                root.findViewById<RelativeLayout>(R.id.relativelayout_no_data)
                            relativeLayoutNoData.visibility =
                                View.VISIBLE //show relative layout no data
                        }

                    }
                } catch (e: Exception) {
                    // The no-data panel is left as it was; the only traces are the closed dialog
                    // and the printed stack trace.
                    pd.dismiss()
                    e.printStackTrace()
                }
            }
        })
    }

}
