/*
 * Runs the launch screen: it applies the stored language before any view exists, shows a cached
 * splash image, and, when a vendor id is stored, refreshes vendor data and settings into
 * SharedPrefsManager. Navigation happens in two delayed stages. First a 2000 ms post of runnable,
 * made from onCreate or from the permission result, calls splashload. splashload then waits
 * another 500 ms and picks the next activity from the stored flags is_verified, is_userlogin and
 * crop_add. Because the vendor calls are asynchronous, the flags they write affect this launch
 * only if they land before that check runs; otherwise they apply on the next launch.
 */
package app.prilalor.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.prilalor.AppController
import app.prilalor.R
import app.prilalor.ui.Utils.ApplicationLanguageHelper
import app.prilalor.ui.Utils.LocaleHelper
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.Utils.ProjectUtils
import app.prilalor.ui.reiever.AppSignatureHashHelper
import app.prilalor.ui.viewmodel.VendorViewModel
import app.prilalor.utils.SharedPrefsManager

import com.bumptech.glide.Glide

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

class SplashActivity : AppCompatActivity() {
    /**
     * Second-stage delay in milliseconds, added after the 2000 ms first stage, so the next screen
     * opens about 2.5 s after runnable is posted.
     */
    private val SPLASH_DISPLAY_LENGHT = 500
    /**
     * Passed to ProjectUtils.hasPermissionInManifest and compared again in
     * onRequestPermissionsResult.
     */
    val PERMISSION_CODE = 100
    var permission = arrayOf(
        Manifest.permission.CALL_PHONE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.RECORD_AUDIO
    )
    /**
     * Both delay stages go through this one handler, so the single
     * removeCallbacksAndMessages(null) in onDestroy cancels whichever stage is pending.
     */
    var handler: Handler = Handler()
    /**
     * Each post of this runnable leads to one splashload call and one navigation.
     */
    var runnable: Runnable = Runnable { splashload() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        ///-- Get Hashkey --- //
        var appSignatureHashHelper = AppSignatureHashHelper(this)
        // Only the first entry of appSignatures is logged.
        Log.e("Prilalor App ", "HashKey: " + appSignatureHashHelper.appSignatures[0])
        // The URL under "splash" is written by apiCallVendorDetails, so on a launch before any
        // vendor response nothing is loaded here. Glide errors are swallowed so that a bad value
        // cannot stop the launch.
        SharedPrefsManager.getInstance().getString("splash")?.let {
            try {
                Log.e("splash", SharedPrefsManager.getInstance().getString("splash").toString())
                Glide.with(this)
                    .load(SharedPrefsManager.getInstance().getString("splash"))
                    .dontTransform().into(findViewById<ImageView>(R.id.ivSplash))
            }catch (_:Exception){}

        }
        // The details refresh needs a stored vendorId, a stored access_token, a successful FCM
        // token fetch and an available network. If the FCM fetch fails, only a toast is shown and
        // the splash still continues.
        if (!SharedPrefsManager.getInstance().getString("vendorId").isNullOrEmpty()) {
            if (!SharedPrefsManager.getInstance().getString("access_token").isNullOrEmpty()) {
                checkFcm { if (it) {
                    if (NetworkCheck.isNetworkAvailable(this)) {
                        apiCallVendorDetails()
                    }
                } else {
                    Toast.makeText(this, getString(R.string.fcm_requires), Toast.LENGTH_LONG)
                        .show()
                } }
            }
        }
        // Settings are fetched whenever a vendorId is stored, even without an access token.
        if (!SharedPrefsManager.getInstance().getString("vendorId").isNullOrEmpty()){
            getVendorSettings()
        }
        // Navigation is scheduled here only when hasPermissionInManifest returns true. Otherwise
        // the post comes from onRequestPermissionsResult, and if neither runs the splash stays on
        // screen.
        if (ProjectUtils.hasPermissionInManifest(
                this,
                PERMISSION_CODE,
                permission
            )
        ) {
            handler.postDelayed(runnable, 2000)
        }
        var tvversion=findViewById<TextView>(R.id.textview_app_version)
        tvversion.text = "V : " + "1.23.0"
    }

    /**
     * Reached once the permission dialog answers for PERMISSION_CODE.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CODE) {
            // Both branches schedule the same 2000 ms navigation, so a denial does not hold the
            // user on the splash.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                handler.postDelayed(runnable, 2000)
            } else {
                handler.postDelayed(runnable, 2000)
            }
        }
    }

    /**
     * Stores ANDROID_ID under "deviceID" first, then chooses the next screen after
     * SPLASH_DISPLAY_LENGHT. Each branch calls finish, so Back does not return here.
     */
    private fun splashload() {
        var deviceId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        SharedPrefsManager.getInstance().setString("deviceID", deviceId)

        /** Duration of wait  */
        handler.postDelayed({
            // Not verified opens VendorVerificationActivity. Verified but not logged in opens
            // LoginActivity. Verified, logged in and crop_add true opens HomeActivity. Otherwise
            // AddMoreCrops opens; for example, is_verified true, is_userlogin true and crop_add
            // false leads there.
            if (SharedPrefsManager.getInstance().getBoolean("is_verified")) {
                if (!SharedPrefsManager.getInstance().getBoolean("is_userlogin")) {
                    startActivity(
                        Intent(
                            this@SplashActivity,
                            LoginActivity::class.java
                        )
                    )
                    finish()
                } else if (SharedPrefsManager.getInstance().getBoolean("crop_add")) {
                    startActivity(
                        Intent(
                            this@SplashActivity,
                            HomeActivity::class.java
                        )
                    )
                    finish()
                } else {
                    startActivity(
                        Intent(
                            this@SplashActivity,
                            AddMoreCrops::class.java
                        )
                    )
                    finish()
                }
            } else {
                startActivity(
                    Intent(
                        this@SplashActivity,
                        VendorVerificationActivity::class.java
                    ))
                finish()
            }
        }, SPLASH_DISPLAY_LENGHT.toLong())
    }

    /**
     * Runs before onCreate, so the chosen locale wraps the base context before any resource is
     * loaded. With no stored language, "hi" is used and saved, so the next launch and other
     * screens read the same code.
     */
    override fun attachBaseContext(newBase: Context?) {
        var language = SharedPrefsManager.getInstance().getString("language")
        Log.e("TAG", "" + language)
        if (language==null){
            super.attachBaseContext(
                ApplicationLanguageHelper.wrap(
                    newBase!!,
                    "hi"
                )
            )
            SharedPrefsManager.getInstance().setString("language", "hi")
            LocaleHelper.setLocale(this, "hi")
        }else {
            super.attachBaseContext(
                ApplicationLanguageHelper.wrap(
                    newBase!!,
                    language
                )
            )
            LocaleHelper.setLocale(this, language)
        }
    }
    ///api calls
    private fun apiCallVendorDetails() {
        // Requests by "authvendorId" but writes the response's vendor_id back under "vendorId".
        // The string template stores a null id as the text "null". Observing with this activity as
        // owner stops updates once it is destroyed.
        VendorViewModel.getInstance().getVendorData(SharedPrefsManager.getInstance().getString("authvendorId")
            ).observe(this) {
            Log.e("vendordata", "" + AppController.gson?.toJson(it))
            if (it != null) {
                if (it.status) {
                    val data = it.vendor

                            // Set on any status-true response. This flag decides the
                            // VendorVerificationActivity branch in splashload on this launch or
                            // the next.
                            SharedPrefsManager.getInstance().setBoolean("is_verified", true)
                        Log.e("vendordata=", "" + it.vendor?.app_logo)
                        SharedPrefsManager.getInstance().setString("logo",data?.app_logo)
                        SharedPrefsManager.getInstance().setString("splash",data?.app_splash_screen)
                        SharedPrefsManager.getInstance().setString("vendorAddress",data?.app_address_image)
                        SharedPrefsManager.getInstance().setString("vendorTitle",data?.app_title)
                        SharedPrefsManager.getInstance().setString("vendorId","${data?.vendor_id}")
                        SharedPrefsManager.getInstance().setString("vendor_notification","${data?.whats_new}")
                        // Holds the Gson JSON of appVersion. A null appVersion, or a null gson,
                        // ends up stored as the text "null".
                        val update_response: String? = AppController.gson?.toJson(it.vendor?.settings?.appVersion).toString()
                        SharedPrefsManager.getInstance().setString("term_condition","" + it.vendor?.settings?.terms_and_conditions)
                    SharedPrefsManager.getInstance().setString("update_response", "" + update_response)
                        SharedPrefsManager.getInstance().setString("video", ""+it.vendor?.settings?.introduction_video)
                    Log.e("response live", ""+it.vendor?.settings?.appVersion?.appPrilalor)
                    Log.e("vendordata live", ""+ AppController.gson?.toJson(it.vendor?.settings?.appVersion))
                    Log.e("vendordata live222", ""+update_response)

                    Log.e("vendordata live2", ""+ AppController.gson?.toJson(it.vendor?.settings?.appVersion))
                    Log.e("vendordata live2", ""+ AppController.gson?.toJson(update_response))
                    }
            }
        }
    }

     /**
      * Writes only "term_condition", the same key apiCallVendorDetails writes, so whichever
      * response arrives last wins.
      */
     fun getVendorSettings() {
        VendorViewModel.getInstance().getVendorSettings("" + SharedPrefsManager.getInstance().getString("authvendorId")
            ).observe(this){
            Log.e("TermsCondition", "" + AppController.gson?.toJson(it))
            // Comparing with == true treats a null response the same as a failed one.
            if (it?.status == true) {
                SharedPrefsManager.getInstance().setString("term_condition",
                "" + it.vendor.settings?.terms_and_conditions)

            }
        }
    }

    private fun checkFcm(then: (Boolean) -> Unit) {
        // The token task is asynchronous. On success the token is stored under "token"; [then]
        // gets the outcome once the task has answered.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->

                if (!task.isSuccessful) {
                    Log.w(
                        "TAG",
                        "Fetching FCM registration token failed",
                        task.exception
                    )
                    then(false)
                    return@OnCompleteListener
                }
                // The token is stored unchanged, replacing any earlier value under "token".
                val token = task.result
                SharedPrefsManager.getInstance().setString("token", token)
                Log.d("TAG", "FCM registration token received")
                then(true)
            })
    }

    /**
     * Leaving the splash (Back) drops the pending navigation, so a closed splash opens nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

}
