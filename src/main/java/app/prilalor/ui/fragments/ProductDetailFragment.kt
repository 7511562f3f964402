/*
 * Shows one product's details passed in through fragment arguments, lets the user phone the
 * seller, and adds the product to or removes it from a wishlist. onCreateView reads every
 * argument, applies the saved language to the resources, fills the views and wires the click
 * listeners. A tap on the heart calls addWishlist, which posts to the backend on an OkHttp thread
 * and, on a "true" status, updates is_wishlist and the icon on the UI thread; is_wishlist is the
 * state both paths read. onResume routes the back key to backpress, which rebuilds the favourites
 * list or the product list depending on type.
 */
package app.prilalor.ui.fragments

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.prilalor.R
import app.prilalor.ui.Utils.ProjectUtils
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService
import com.bumptech.glide.Glide
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ProductDetailFragment : BaseFragment() {
    lateinit var category_id: String
    lateinit var category_title: String
    lateinit var product_id: String
    lateinit var title: String
    lateinit var subcategory_title: String
    lateinit var image: String
    lateinit var amount: String
    lateinit var short_detail: String
    lateinit var full_detail: String
    /**
     * "0" means the product is not in the wishlist; any other value counts as in it. Set from the
     * arguments, then changed only after the server confirms.
     */
    lateinit var is_wishlist: String
    /**
     * Only "favourite" (after trimming) sends backpress to the favourites screen; any other value
     * returns to the product list.
     */
    lateinit var type: String
    lateinit var mobile_number: String
    lateinit var address: String
    lateinit var city: String
    lateinit var zipcode: String
    lateinit var name: String
    lateinit var app_logo: String
    /**
     * Read from the argument key "index" and handed back under that same key by backpress.
     */
    lateinit var posindexing: String
    lateinit var root: View
    /**
     * Request code passed to ProjectUtils.hasPermissionInManifest along with the CALL_PHONE
     * permission.
     */
    val PERMISSION_CODE = 100

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_product_detail, container, false)
        // Every argument is required: requireArguments throws when there is no bundle, and each !!
        // throws for a missing key, so callers must supply all eighteen strings.
        product_id = requireArguments().getString("product_id")!!
        category_id = requireArguments().getString("category_id")!!
        category_title = requireArguments().getString("category_title")!!
        subcategory_title = requireArguments().getString("subcategory_title")!!
        title = requireArguments().getString("title")!!
        image = requireArguments().getString("image")!!
        amount = requireArguments().getString("amount")!!
        short_detail = requireArguments().getString("short_detail")!!
        full_detail = requireArguments().getString("full_detail")!!
        is_wishlist = requireArguments().getString("is_wishlist")!!
        type = requireArguments().getString("type")!!
        mobile_number = requireArguments().getString("mobile_number")!!
        address = requireArguments().getString("address")!!
        city = requireArguments().getString("city")!!
        zipcode = requireArguments().getString("zipcode")!!
        name = requireArguments().getString("name")!!
        app_logo = requireArguments().getString("app_logo")!!
        posindexing = requireArguments().getString("index")!!

        // The stored language is applied before any strings are read, so later getString calls
        // resolve in that language. Locale.setDefault also changes the process-wide default
        // locale.
        val lang = SharedPrefsManager.getInstance().getString("language")
        val locale: Locale = Locale(lang)
        Locale.setDefault(locale)
        val config = resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)

        Glide.with(requireActivity()).load(image).into(root.findViewById<ImageView>(R.id.imageview_product_photo))
        (root.findViewById(R.id.textview_product_name)as TextView).text=title
        (root.findViewById(R.id.textview_amount)as TextView).text=amount
        (root.findViewById(R.id.textview_product_short_detail)as TextView).text=short_detail

        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24, so older
        // devices use the one-argument form. full_detail is rendered as HTML markup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (root.findViewById(R.id.textview_product_long_detail)as TextView).text = Html.fromHtml(full_detail, Html.FROM_HTML_MODE_COMPACT)
        } else {
            (root.findViewById(R.id.textview_product_long_detail)as TextView).text = Html.fromHtml(full_detail)
        }
        (root.findViewById(R.id.textview_call)as TextView).text=requireActivity().getString(R.string.call)

        root.findViewById<RelativeLayout>(R.id.relative_call).setOnClickListener {
            // ACTION_CALL dials straight away rather than opening the dialer, and needs the
            // CALL_PHONE permission at run time; without it the permission is asked for and the
            // user taps again.
            if (ProjectUtils.hasPermissionInManifest(requireActivity(), PERMISSION_CODE, arrayOf(Manifest.permission.CALL_PHONE))) {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:$mobile_number")
                startActivity(intent)
            }
        }

        // Only "0", after trimming, shows ic_heart_unlike; "1" or any other value shows
        // ic_heart_unliked.
        if(is_wishlist!!.trim().toString()=="0"){
            root.findViewById<ImageView>(R.id.imageview_favourite).setImageResource(R.drawable.ic_heart_unlike)
        }else{
            root.findViewById<ImageView>(R.id.imageview_favourite).setImageResource(R.drawable.ic_heart_unliked)
        }

        // Asks for the opposite state: "1" when is_wishlist is "0", otherwise "0". Neither the
        // icon nor is_wishlist changes until the server replies, so taps made before the reply
        // send the same action again.
        root.findViewById<ImageView>(R.id.imageview_favourite).setOnClickListener {
            if(is_wishlist!!.trim().toString()=="0"){
                addWishlist("1")
            }else{
                addWishlist("0")
            }
        }

        return root
    }

    fun addWishlist(action: String){
        // The dialog is dismissed on failure, on any response, and in the catch block, so it does
        // not stay open after the call ends.
        var pd = ProgressDialog(requireActivity())
        pd.setMessage(requireActivity().getString(R.string.please_wait))
        pd.show()

        val client = OkHttpClient().newBuilder()
            .build()
        // action is "1" to add and "0" to remove. The language and access token go into the
        // headers exactly as stored, with nothing prefixed.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("product_id", product_id)
            .addFormDataPart("action", action)
            .build()
        val request: Request = Request.Builder()
            .url(WebService.backendUrl + "addWishlist")
            .method("POST", body)
            .addHeader("X-localization", SharedPrefsManager.getInstance().getString("language"))
            .addHeader("Authorization",SharedPrefsManager.getInstance().getString("access_token"))
            .build()
        // enqueue runs these callbacks on an OkHttp background thread, so view updates go through
        // runOnUiThread. activity is checked first because requireActivity throws once the
        // fragment is detached.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // When detached, the dialog is closed here directly, because there is no activity
                // left to post to.
                if (activity == null) {
                    pd.dismiss()
                    return
                }
                requireActivity().runOnUiThread(java.lang.Runnable {
                    println("buildingList_result=" + e.message)
                    pd.dismiss()
                })
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The dialog is closed before parsing, so it also closes when the status is
                    // not "true".
                    pd.dismiss()
                    // A body that is not JSON makes JSONObject throw, and the catch only logs it.
                    val result: String = response.body!!.string().trim().toString()
                    println("buildingList_result=" + result)
                    val jobject = JSONObject(result)
                    val status = jobject.optString("status")
                    val message = jobject.optString("message")
                    // optString returns "" for a missing key, so a reply without status shows a
                    // toast, and a reply without message shows an empty one.
                    if (status.equals("true", ignoreCase = true)) {
                        if (activity == null) {
                            return
                        }
                        requireActivity().runOnUiThread(java.lang.Runnable {
                            // Example: with is_wishlist "0", a tap sends "1"; on success
                            // is_wishlist becomes "1" and the icon becomes ic_heart_unliked, so
                            // the next tap sends "0".
                            if (action.trim().toString() == "1") {
                                is_wishlist="1"
                                root.findViewById<ImageView>(R.id.imageview_favourite).setImageResource(R.drawable.ic_heart_unliked)
                            }else{
                                is_wishlist="0"
                                root.findViewById<ImageView>(R.id.imageview_favourite).setImageResource(R.drawable.ic_heart_unlike)
                            }
                        })
                    } else {
                        if (activity == null) {
                            return
                        }
                        requireActivity().runOnUiThread(java.lang.Runnable {
                            Toast.makeText(
                                requireActivity(),
                                "" + message,
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                    }
                } catch (e: Exception) {
                    pd.dismiss()
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Favourites are rebuilt with no arguments. The list gets back its category and index, with
     * sub-category "0" (all).
     */
    fun backpress() {
        // Both branches replace the content of nav_products_catalog and commit without
        // addToBackStack, so this transaction is not recorded on the back stack.
        if (type!!.trim().toString() == "favourite") {
            val details_frag: Fragment = ProductFavFragment()
            val bundle = Bundle()
            details_frag.setArguments(bundle)
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.nav_products_catalog, details_frag).commit()
        } else {
            val details_frag: Fragment = ProductListFragment()
            val bundle = Bundle()
            bundle.putString("category_id", category_id)
            bundle.putString("category_title", category_title)
            bundle.putString("index", posindexing)
            bundle.putString("subcatid", "0")
            details_frag.setArguments(bundle)
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.nav_products_catalog, details_frag).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // The root view must be focusable in touch mode and hold focus to receive key events. The
        // listener is set again on each resume.
        requireView().setFocusableInTouchMode(true)
        requireView().requestFocus()
        // Only the key-up of back is consumed and handled by backpress. The key-down and all other
        // keys return false and pass on.
        requireView().setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                backpress()
                true
            } else false
        }
    }
}
