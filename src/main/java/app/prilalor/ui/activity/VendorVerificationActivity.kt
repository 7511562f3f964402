/*
 * Lets the user type or scan a vendor ID, verifies it through the shared VendorViewModel, and on
 * success saves the vendor's branding and settings to SharedPrefsManager before moving to
 * LoginActivity. Both the submit button and a finished barcode scan lead to apiVerifyMobileId,
 * which reads the ID straight from the etVendorId field, so that field must hold the ID first. The
 * view model's isLoading stream drives the progress overlay for the whole life of the screen. Two
 * receivers are registered in onResume and removed in onPause, so they only fire while the screen
 * is in the foreground.
 */
package app.prilalor.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.model.VendorData
import app.prilalor.ui.reiever.AppSignatureHashHelper
import app.prilalor.ui.reiever.MyReceiver
import app.prilalor.ui.viewmodel.VendorViewModel
import app.prilalor.utils.SharedPrefsManager
import com.google.android.material.button.MaterialButton
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import java.util.Locale

class VendorVerificationActivity : BaseActivity() {

    /**
     * Registered for connectivity-change broadcasts in onResume and unregistered in onPause; it is
     * held as a field so both calls use the same instance.
     */
    var myReceiver = MyReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_verification)

        Log.e("TAG", Locale.getDefault().displayLanguage);
        // Called once here so the progress overlay observer is attached before any request can
        // start.
        initializeProgress()

        findViewById<MaterialButton>(R.id.btSubmit).setOnClickListener {
            if (!TextUtils.isEmpty(findViewById<EditText>(R.id.etVendorId).text.toString())) {
                // With a non-empty ID but no network, nothing is sent and no message is shown.
                if (NetworkCheck.isNetworkAvailable(this)) {
                    apiVerifyMobileId()
                }
            } else {
                Toast.makeText(
                    this, getString(R.string.hint_enter_vendor_id),
                    Toast.LENGTH_LONG
                ).show()
            }

        }
        findViewById<MaterialButton>(R.id.btnscan).setOnClickListener(View.OnClickListener {
            val integrator = IntentIntegrator(this)
            integrator.setPrompt("Scan a barcode or QR Code")
            integrator.setOrientationLocked(true)
            integrator.initiateScan()
        })
        AppSignatureHashHelper(this)
    }


    /**
     * Calls checkConection each time an "anEvent" local broadcast arrives; it only receives while
     * registered between onResume and onPause.
     */
    private val aLBReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkConection()
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        this.registerReceiver(myReceiver, filter)
        val intentFilter = IntentFilter("anEvent")
        LocalBroadcastManager.getInstance(this).registerReceiver(aLBReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        // Both receivers are unregistered here to match onResume, since unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aLBReceiver)
        unregisterReceiver(myReceiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result: IntentResult? =
            IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for request codes that are not the scanner's, so those
        // results go to the superclass; a non-null result with null contents means the scan was
        // cancelled.
        if (result != null) {
            if (result.contents == null) {
                Toast.makeText(baseContext, "Cancelled", Toast.LENGTH_SHORT).show()
            } else {
                // The scanned text is written into the field first because apiVerifyMobileId reads
                // the ID from there.
                findViewById<EditText>(R.id.etVendorId).setText(result.contents.toString())

                if (NetworkCheck.isNetworkAvailable(this))
                    apiVerifyMobileId()
                else Toast.makeText(
                    this, getString(R.string.hint_enter_vendor_id),
                    Toast.LENGTH_LONG
                ).show()

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun apiVerifyMobileId() {
        // Each call starts a new verification request and observes its LiveData with this activity
        // as owner, so the callback stops once the activity is destroyed.
        VendorViewModel.getInstance()
            .verifyVendor(findViewById<EditText>(R.id.etVendorId).text.toString())
            .observe(this) { response: VendorData? ->
                if (response != null) {
                    // A false status shows the server's own message; only a true status stores the
                    // vendor data and moves on.
                    if (response.status) {
                        val data = response.vendor
                        SharedPrefsManager.getInstance().setBoolean("is_verified", true)
                        SharedPrefsManager.getInstance()
                            .setString("logo", data?.app_logo)
                        SharedPrefsManager.getInstance()
                            .setString("splash", data?.app_splash_screen)
                        SharedPrefsManager.getInstance()
                            .setString("vendorAddress", data?.app_address_image)
                        SharedPrefsManager.getInstance()
                            .setString("vendorTitle", data?.app_title)
                        // Concatenating with an empty string turns the value into text: a
                        // vendor_id of 42 becomes "42", while a missing vendor or field becomes
                        // the literal "null".
                        SharedPrefsManager.getInstance()
                            .setString("vendorId", "" + data?.vendor_id);
                        SharedPrefsManager.getInstance()
                            .setString("authvendorId", "" + data?.vendor_id)
                        SharedPrefsManager.getInstance()
                            .setString("vendor_notification", "" + data?.whats_new)
                        SharedPrefsManager.getInstance()
                            .setString(
                                "term_condition",
                                "" + data?.settings?.terms_and_conditions
                            )
                        SharedPrefsManager.getInstance()
                            .setString(
                                "video",
                                "" + data?.settings?.introduction_video
                            )
                        // finish() removes this screen from the back stack, so pressing back on
                        // the login screen does not return here.
                        startActivity(Intent(this@VendorVerificationActivity, LoginActivity::class.java))
                        finish()


                    } else {
                        Toast.makeText(
                            this@VendorVerificationActivity, response.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // A null response from the view model is reported as a generic server error.
                    Toast.makeText(
                        this@VendorVerificationActivity, resources
                            .getString(R.string.server_error), Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    private fun initializeProgress() {

        // The overlay is shown while isLoading is true and removed from layout (GONE) otherwise.
        VendorViewModel.getInstance()
            .isLoading.observe(this) { isLoading: Boolean ->
                if (isLoading) {
                    findViewById<LinearLayout>(R.id.progressBar).setVisibility(View.VISIBLE)
                } else {
                    findViewById<LinearLayout>(R.id.progressBar).setVisibility(View.GONE)
                }
            }
    }
}
