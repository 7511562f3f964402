/*
 * Shows a vendor's product catalogue screen: a bottom navigation bar swaps the fragment held in
 * the nav_products_catalog container, and a header shows the vendor's name, address, phone and
 * logo. On creation the activity applies the language saved in SharedPrefsManager and loads the
 * category fragment. It then posts the saved vendor id to the getProductCategories endpoint with
 * OkHttp. The reply is parsed on OkHttp's thread, and the header views are updated back on the UI
 * thread. The mobile_number field is shared: the reply writes it, and both the header text and the
 * call menu item read it.
 */
package app.prilalor.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import app.prilalor.R
import app.prilalor.ui.Utils.ProjectUtils
import app.prilalor.ui.fragments.PriceFragment
import app.prilalor.ui.fragments.ProductCategoryFragment
import app.prilalor.ui.fragments.ProductFavFragment
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

@SuppressLint("SetTextI18n")
class ProductCatalogActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Stays empty until a reply with status "true" arrives, so a call started before then dials
     * "tel:" with no number.
     */
    var mobile_number = ""
    /**
     * Passed to ProjectUtils.hasPermissionInManifest together with the CALL_PHONE permission when
     * the call item is tapped.
     */
    val PERMISSION_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_catalog)
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(this)
        // Marks the first item, which matches the category fragment loaded on the next line.
        navView.menu.getItem(0).isChecked=true
        loadFragment(ProductCategoryFragment())
        // This card and the floating image both just close the activity, returning to the screen
        // that started it.
        findViewById<CardView>(R.id.cardview_products_catalog).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.floatingactionbutton_products_catalog).setOnClickListener {
            finish()
        }

        // The saved language code becomes the default Locale and is written into the resources
        // configuration, so later getString calls, including the menu titles below, use that
        // language.
        val language = SharedPrefsManager.getInstance().getString("language")
        val myLocale = Locale(language)
        Locale.setDefault(myLocale)
        val res = resources
        val conf = res.configuration
        conf.setLocale(myLocale)
        res.updateConfiguration(conf, res.displayMetrics)

        getProductCategories()
        findViewById<ImageView>(R.id.imageview_notification).setOnClickListener {
            startActivity(Intent(this,
                    VendorNotificationActivity::class.java))
        }

        // These titles are set after the configuration update so they come out in the chosen
        // language; item 2 keeps the title from the menu resource.
        navView.menu.getItem(0).setTitle(getString(R.string.title_dashboard))
        navView.menu.getItem(1).setTitle(getString(R.string.transaction))
        navView.menu.getItem(3).setTitle(getString(R.string.call))
        navView.menu.getItem(4).setTitle(getString(R.string.favourite))
    }

    /**
     * Sends vendor_id as multipart form data, with the saved language and access token as headers;
     * enqueue makes the call asynchronous, so onCreate goes on without waiting for it.
     */
    fun getProductCategories() {
        val pd = ProgressDialog(this)
        pd.setMessage(getString(R.string.please_wait))
        pd.show()
        val client = OkHttpClient().newBuilder()
                .build()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("vendor_id", SharedPrefsManager.getInstance()
                        .getString("vendorId"))
                .build()
        val request = Request.Builder()
                .url(WebService.backendUrl + "getProductCategories")
                .method("POST", body)
                .addHeader("X-localization",
                        SharedPrefsManager.getInstance().getString("language"))
                .addHeader("Authorization",
                        SharedPrefsManager.getInstance().getString("access_token"))
                .build()
        client.newCall(request).enqueue(object : Callback {
            // A network error only logs the message and closes the dialog; the header keeps the
            // values from the layout.
            override fun onFailure(call: Call, e: IOException) {
                this@ProductCatalogActivity.runOnUiThread {
                    println("buildingList_result=${e.message}")
                    pd.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {

                    pd.dismiss()
                    // The body!! assertion throws if there is no body; that error and any
                    // malformed JSON go to the catch below, which closes the dialog and prints the
                    // stack trace.
                    val responseText = response.body!!.string().trim()
                    println("buildingList_result=${responseText}")
                    val jsonObject_result = JSONObject(responseText)
                    val status = jsonObject_result.optString("status")
                    // Any other status, including a missing one that optString reads as an empty
                    // string, leaves the header unchanged.
                    if (status.equals("true", ignoreCase = true)) {
                        val result = jsonObject_result.optString("result")
                        val vendor_details = jsonObject_result.optString("vendor_details")
                        // vendor_details is read as text and parsed again, so it must hold a JSON
                        // object; if the key is missing, the empty string makes JSONObject throw,
                        // which ends in the catch.
                        val vendor_details_obj = JSONObject(vendor_details)
                        val name = vendor_details_obj.optString("name")
                        mobile_number = vendor_details_obj.optString("mobile_number")
                        val address = vendor_details_obj.optString("address")
                        val city = vendor_details_obj.optString("city")
                        val zipcode = vendor_details_obj.optString("zipcode")
                        val app_logo = vendor_details_obj.optString("app_logo")

                        runOnUiThread {
                            // The user may have left already; Glide refuses a destroyed activity.
                            if (isDestroyed) return@runOnUiThread
                            findViewById<TextView>(R.id.tv1).text = name
                            findViewById<TextView>(R.id.tv2).text = "$address $city $zipcode"
                            // A fixed country prefix is added: "9876543210" shows as
                            // "+91-9876543210".
                            findViewById<TextView>(R.id.tv3).text = "+91-$mobile_number"
                            Glide.with(this@ProductCatalogActivity).load(app_logo).dontTransform()
                                .into(findViewById<ImageView>(R.id.imageView_catalog))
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
     * Returning true lets BottomNavigationView show the tapped item as selected; returning false
     * leaves the selection where it was.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var fragment: Fragment? = null
        when (item.itemId) {
            R.id.navigation_product_category -> fragment = ProductCategoryFragment()
            R.id.nav_fav -> fragment = ProductFavFragment()
            R.id.nav_price -> fragment = PriceFragment()
            R.id.navigation_call -> {
                // A direct call needs CALL_PHONE; without it the permission is asked for and the
                // user taps again.
                if (ProjectUtils.hasPermissionInManifest(this, PERMISSION_CODE, arrayOf(Manifest.permission.CALL_PHONE))) {
                    val intent = Intent(Intent.ACTION_CALL)
                    // With mobile_number "9876543210", the intent data becomes "tel:9876543210".
                    intent.data = Uri.parse("tel:$mobile_number")
                    startActivity(intent)
                }
            }
        }
        // In the call branch fragment stays null, so this returns false and the previous tab stays
        // highlighted and shown.
        return loadFragment(fragment)
    }

    /**
     * replace removes whatever fragment the container held, so only one tab's fragment is shown at
     * a time; a null fragment, from the call item or an unknown id, changes nothing.
     */
    private fun loadFragment(fragment: Fragment?): Boolean {
        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.nav_products_catalog, fragment)
                    .commit()
            return true
        }
        return false
    }
}
