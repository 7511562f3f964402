/*
 * Verifies the one-time code for the mobile number passed in the "mobile" extra, then logs in and
 * moves on to AddMoreCrops. The code is either typed into the pin field or delivered by
 * SMSReceiver through onOTPReceived. Both paths go through checkFcm, which saves the device token
 * before apiLogin sends it. A 30-second countdown hides the resend button, and resending asks
 * LogInViewModel for a new code and restarts the countdown. On success, session values go into
 * SharedPrefsManager and, when a vendor id is already stored, vendor branding is fetched in the
 * background.
 */
package app.prilalor.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.Utils.PinEntryEditText
import app.prilalor.ui.model.LoginModel
import app.prilalor.ui.model.RequestOtp
import app.prilalor.ui.model.VendorData
import app.prilalor.ui.reiever.MyReceiver
import app.prilalor.ui.reiever.SMSReceiver
import app.prilalor.ui.viewmodel.LogInViewModel
import app.prilalor.ui.viewmodel.VendorViewModel
import app.prilalor.utils.SharedPrefsManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.button.MaterialButton
import com.google.firebase.messaging.FirebaseMessaging

class OtpVerification : BaseActivity(), SMSReceiver.OTPReceiveListener {
    /**
     * Null until startSMSListener creates it; onDestroy unregisters it only when it is set.
     */
    var smsReceiver: SMSReceiver? = null
    /**
     * Registered in onResume and released in onPause, listening for connectivity changes.
     */
    var myReceiver = MyReceiver()
    /**
     * Set from the "mobile" extra and left empty when the activity starts with no extras; the
     * login and resend calls send it as it is.
     */
    var mobileNumber:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)
        if (intent.extras != null) {
            val extras = intent.extras
            // The !! throws when extras exist but hold no "mobile" string.
            mobileNumber= extras?.getString("mobile")!!
            Log.e("otpmobile no ", mobileNumber)
            // The +91 prefix is only displayed; mobileNumber itself is sent without it.
            findViewById<TextView>(R.id.tvUserNumber).text = "+91 $mobileNumber"
        }
        // Runs before any request is made, so the progress overlay follows LogInViewModel's shared
        // loading flag from the first call.
        initializeProgress()
        // Login needs the FCM check to pass, a non-empty OTP and a network; with no network the
        // tap does nothing. The checks run once the device token is had.
        findViewById<MaterialButton>(R.id.btLogin).setOnClickListener {
            checkFcm { if (it) {
                if (!TextUtils.isEmpty(findViewById<PinEntryEditText>(R.id.tvOtp).text.toString())) {
                    if (NetworkCheck.isNetworkAvailable(this))
                        apiLogin()
                } else {
                    Toast.makeText(this, getString(R.string.please_enter_otp), Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this, getString(R.string.fcm_requires), Toast.LENGTH_LONG).show()
            } }
        }
        findViewById<MaterialButton>(R.id.btResend).setOnClickListener{
            userVerifyOtp()
        }

        // Both start here, so the resend button stays hidden for the first 30 seconds while the
        // SMS listener waits.
        startSMSListener()
        startTimmer()
    }

    private fun startTimmer() {
        // Counts 30,000 ms in 1,000 ms ticks; the label shows whole seconds by integer division,
        // so 12,400 ms left reads as 12. Each tick hides resend again.
        val timer = object: CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<MaterialButton>(R.id.btResend).visibility=View .GONE
                findViewById<TextView>(R.id.tvTimmer).visibility=View .VISIBLE

                findViewById<TextView>(R.id.tvTimmer). text = getString(R.string.remaing) + millisUntilFinished / 1000
            }

            // Resend only reappears when a countdown ends. The timer is a local value, so each
            // call builds and starts a new one.
            override fun onFinish() {
                findViewById<TextView>(R.id.tvTimmer).text = "00:00"
                findViewById<TextView>(R.id.tvTimmer).visibility=View .GONE
                findViewById<MaterialButton>(R.id.btResend).visibility=View .VISIBLE
            }
        }
        timer.start()
    }

    /**
     * The token task answers later, so [then] gets the outcome once it has: true after the token
     * is saved, false when the fetch failed.
     */
    private fun checkFcm(then: (Boolean) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(
                    TAG, "Fetching FCM registration token failed", task.exception
                )
                then(false)
                return@addOnCompleteListener
            } else {
                val deviceToken = task.result
                // Saved under "token" because apiLogin reads the token back from prefs rather than
                // taking it as an argument.
                SharedPrefsManager.getInstance().setString("token", deviceToken)
                Log.d(TAG, "$deviceToken")
            }
            then(true)
        }
    }

    private fun startSMSListener() {
        // Any exception during setup is only printed, and the pin field and login button keep
        // working by hand.
        try {
            smsReceiver = SMSReceiver()
            smsReceiver!!.setOTPListener(this)
            val intentFilter = IntentFilter()
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
            // Registered for SMS_RETRIEVED_ACTION so SMSReceiver gets what the SMS Retriever API
            // broadcasts, and can then call this activity's OTPReceiveListener methods.
            this.registerReceiver(smsReceiver, intentFilter)
            val client = SmsRetriever.getClient(this)
            // startSmsRetriever only begins waiting for a message; the success and failure
            // listeners only log whether it started.
            val task = client.startSmsRetriever()
            task.addOnSuccessListener { aVoid ->
                Log.e("Api Status : ", "successfully started")
            }
            task.addOnFailureListener {
                it.printStackTrace()
                Log.e("Api Status : ", "Fail error  ")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initializeProgress() {
        // Observed with this activity as owner, so updates stop once the activity is destroyed.
        LogInViewModel.getInstance().isLoading.observe(this) { isLoading: Boolean ->
            if (isLoading) {
                findViewById<LinearLayout>(R.id.progressBar).visibility=View .VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.progressBar).visibility=View .GONE
            }
        }
    }
    private fun userVerifyOtp() {
        // Restarts the countdown first, which hides resend again while the new request is pending.
        startTimmer()
        // The message is shown whatever the status is; a null answer is reported as the server not
        // responding.
        LogInViewModel.getInstance().userVerifyOtp(mobileNumber).observe(this) { requestOtp : RequestOtp? ->
            if (requestOtp != null) {
                if (requestOtp.status) {
                    Toast.makeText(this, requestOtp.message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, requestOtp.message, Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this, "Server not responding", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun apiLogin() {
        Log.e("device token", "" + SharedPrefsManager.getInstance().getString("token"))
        // Sends the mobile number, the typed or auto-filled code, the platform name and the stored
        // token; the "" + turns a missing token into the text "null" rather than null.
        LogInViewModel.getInstance().userLogin(mobileNumber,findViewById<PinEntryEditText>(R.id.tvOtp).text.toString(),"Android","" + SharedPrefsManager.getInstance().getString("token")).observe(this) { loginModel: LoginModel? ->
            if (loginModel != null) {
                if (loginModel.status) {
                    // Stored only on a true status. access_token gets the "Bearer " prefix, and
                    // user_id becomes "null" when the answer has no user.
                    SharedPrefsManager.getInstance().setBoolean("is_userlogin", true)
                    SharedPrefsManager.getInstance().setString("access_token", "Bearer " + loginModel.access_token)
                    SharedPrefsManager.getInstance().setString("user_id", loginModel.user?.id.toString())
                    SharedPrefsManager.getInstance()
                        .setString("user_name", loginModel.user?.name)
                    SharedPrefsManager.getInstance()
                        .setString("user_mobile", loginModel.user?.mobile_number)

                    // access_token was just set with its prefix and so is never empty here; only a
                    // stored vendorId decides whether vendor details are fetched.
                    if (!SharedPrefsManager.getInstance().getString("vendorId")
                            .isNullOrEmpty() && !SharedPrefsManager.getInstance()
                            .getString("access_token").isNullOrEmpty()
                    ) {
                        checkFcm { if (it) {
                            if (NetworkCheck.isNetworkAvailable(this)) {
                                apiCallVendorDetails()
                            }
                        } else {
                            Toast.makeText(
                                this, getString(R.string.fcm_requires), Toast.LENGTH_LONG
                            ).show()
                        } }
                    }
                    // The next screen opens at once, without waiting for the token check or the
                    // vendor answer.
                    startActivity(Intent(this, AddMoreCrops::class.java))
                    finish()

                } else {
                    // A false status keeps the user on this screen and shows the server's message.
                    Toast.makeText(this, loginModel.message, Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this, "Server not responding", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onOTPReceived(message: String) {
        Log.e("OTP message", message)
        var otpText: String = message
        // Removing the prefix turns "Your code is: 482913 abc" into "482913 abc", whose first
        // token 482913 goes into the field; a message without the prefix is split as it stands.
        otpText = otpText.replace("Your code is: ", "")
        // The code is the first whitespace-separated token after the prefix
        val otpParts = otpText.split("\\s+".toRegex()).toTypedArray()
        findViewById<PinEntryEditText>(R.id.tvOtp).setText(otpParts[0])
        Log.e("OTP RECEIVED", otpParts[0])
        // Logs in as soon as the token is saved, without the network check the button makes; when
        // the token fetch fails, nothing is shown.
        checkFcm { if (it) {
            apiLogin()
        } }
    }

    override fun onOTPTimeOut() {
        Toast.makeText(this, "OTP Time out", Toast.LENGTH_LONG).show()
    }

    override fun onOTPReceivedError(error: String?) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (smsReceiver != null) {
            // Pairs with the registration in startSMSListener; the null check skips unregistering
            // when the receiver was never created.
            this.unregisterReceiver(smsReceiver)
        }
    }

    override fun onResume() {
        super.onResume()
        // myReceiver gets CONNECTIVITY_ACTION broadcasts only while the screen is resumed, because
        // onPause unregisters it.
        val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        registerReceiver(myReceiver, filter)
        // Any local broadcast with the action "anEvent" makes this screen call checkConection
        // while it is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(aLBReceiver, IntentFilter("anEvent"))
    }

    /**
     * Kept as a property so that the same instance is registered in onResume and unregistered in
     * onPause.
     */
    private val aLBReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            checkConection()
        }
    }
    override fun onPause() {
        super.onPause()
        // Releases both receivers that onResume registered. Unregistering a receiver that is not
        // registered throws, so these two methods must stay paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            aLBReceiver
        )
        unregisterReceiver(myReceiver)
    }

    /**
     * Branding and settings are stored only when status is true. The "" + concatenation stores
     * missing vendor fields as "null". Observed forever, as this screen finishes right after
     * login, before the answer comes.
     */
    private fun apiCallVendorDetails() {
        // The request is keyed by the stored "authvendorId" value.
        VendorViewModel.getInstance().getVendorData(SharedPrefsManager.getInstance()
            .getString("authvendorId")).observeForever { authenticateAndVendorsStateInfoModel: VendorData? ->
            if (authenticateAndVendorsStateInfoModel != null) {
                if (authenticateAndVendorsStateInfoModel.status) {
                    SharedPrefsManager.getInstance().setBoolean("is_verified", true)
                    SharedPrefsManager.getInstance().setString(
                            "logo",
                            authenticateAndVendorsStateInfoModel.vendor?.app_logo
                        )
                    SharedPrefsManager.getInstance().setString(
                            "splash",
                            authenticateAndVendorsStateInfoModel.vendor?.app_splash_screen
                        )
                    SharedPrefsManager.getInstance().setString(
                            "vendorAddress",
                            authenticateAndVendorsStateInfoModel.vendor?.app_address_image
                        )
                    SharedPrefsManager.getInstance().setString(
                            "vendorTitle",
                            authenticateAndVendorsStateInfoModel.vendor?.app_title
                        )
                    // This is the vendorId value that the guard in apiLogin reads on later logins.
                    SharedPrefsManager.getInstance().setString("vendorId", ""+authenticateAndVendorsStateInfoModel.vendor?.vendor_id)
                    SharedPrefsManager.getInstance().setString("vendor_notification", ""+authenticateAndVendorsStateInfoModel.vendor?.whats_new )
                    SharedPrefsManager.getInstance().setString("video", ""+authenticateAndVendorsStateInfoModel.vendor?.settings?.introduction_video)

                }
            }
        }
    }
}
