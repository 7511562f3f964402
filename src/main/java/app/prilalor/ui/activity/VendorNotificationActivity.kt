/*
 * Shows the vendor's "what's new" notice. HTML cached under vendor_notification is rendered at
 * once. A multipart POST to getWhatsNewVendor then fetches fresh HTML and an image, and these
 * replace the WebView content. The OkHttp callbacks run off the main thread, so view updates and
 * toasts are posted back through runOnUiThread. The request carries the stored vendorId, language
 * and access_token from SharedPrefsManager.
 */
package app.prilalor.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast

import app.prilalor.R
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService

import com.bumptech.glide.Glide
import com.google.android.material.textview.MaterialTextView

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class VendorNotificationActivity : BaseActivity() {
    /**
     * Assigned in onCreate before apiCallWhatsNew is called, so the asynchronous success path
     * finds it initialized.
     */
    lateinit var imageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_notification)

        // The cached HTML is written by the splash screen's vendor call and is shown while the
        // network call runs.
        if (!SharedPrefsManager.getInstance().getString("vendor_notification").isNullOrEmpty()){
            var web_text=  ""+ SharedPrefsManager.getInstance().getString("vendor_notification")
            // With a null base URL, relative links and images in the HTML have no site to resolve
            // against.
            findViewById<WebView>(R.id.webviewVendor).loadDataWithBaseURL(
                null,
                web_text,
                "text/html",
                "UTF-8",
                null
            )
        }else {
            // With no cached notice, the WebView stays blank until the response arrives.
            findViewById<WebView>(R.id.webviewVendor).visibility = View.VISIBLE
        }
        //--Language --//
        var language = SharedPrefsManager.getInstance().getString("language")
        // The locale is applied after setContentView, so it affects only strings read afterwards,
        // such as the title set on tv1.
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)

        findViewById<MaterialTextView>(R.id.tv1).text=getString(R.string.Notification)

        findViewById<ImageView>(R.id.ivback).setOnClickListener {
            finish()
        }
        imageView=findViewById(R.id.notificationimage)
      apiCallWhatsNew()
    }



    /**
     * Shows a progress dialog that is dismissed on network failure, on success and on any read or
     * parse error.
     */
    fun apiCallWhatsNew() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.please_wait))
        progressDialog.show()
        val client = OkHttpClient().newBuilder()
            .build()
        // A form body with a single field, vendor_id, taken from the stored vendorId.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "vendor_id",
                SharedPrefsManager.getInstance().getString("vendorId")
            )
            .build()
        val request = Request.Builder()
            .url(WebService.backendUrl + "getWhatsNewVendor")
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

        // enqueue runs both callbacks on an OkHttp worker thread, not the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    println("buildingList_result=" + e.message)
                    progressDialog.dismiss()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    // Dismissed before parsing, so the dialog closes whether or not the body
                    // parses.
                    progressDialog.dismiss()
                    // string() reads and closes the body, so it can be consumed only once.
                    var responseText = response.body!!.string().trim()
                    println("buildingList_result=" + responseText)
                    val jsonObject =
                        JSONObject(responseText)
                    var message = jsonObject.optString("message")
                    var status = jsonObject.optString("status")
                    // Status is compared as text, ignoring case, so both a JSON boolean true and
                    // the string "true" pass.
                    if (status.equals("true", ignoreCase = true)) {
                        val result = jsonObject.optString("result")
                        val imageurl = jsonObject.optString("notification_image")
                        runOnUiThread {
                            // Uses the application context, so the load is not tied to this
                            // activity's lifecycle. R.drawable.default_crop is shown if the image
                            // fails to load.
                            Glide.with(application)
                                .load(imageurl)
                                .error(R.drawable.default_crop)
                                .dontTransform()
                                .into(imageView)
                            // Server HTML replaces the cached HTML shown in onCreate; it is not
                            // written back to vendor_notification here.
                            findViewById<WebView>(R.id.webviewVendor).loadDataWithBaseURL(
                                null,
                                result,
                                "text/html",
                                "UTF-8",
                                null
                            )
                        }
                    }else{
                        runOnUiThread {
                            Toast.makeText(this@VendorNotificationActivity, "" + message, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    progressDialog.dismiss()
                    e.printStackTrace()
                }
            }
        })
    }
}
