/*
 * Collects a mobile number behind a fixed "+91" prefix, checks its length and asks LogInViewModel
 * to start OTP verification for the number without the prefix. The view model's shared loading
 * flag drives the progress layout. The result decides whether to move on to OtpVerification, show
 * the returned message, or redirect to SignUpActivity with the number. While resumed it holds
 * connectivity and local "anEvent" receivers, registered in onResume and released in onPause, and
 * on creation it offers to open app settings when notifications are disabled.
 */
package app.prilalor.ui.activity

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.reiever.MyReceiver
import app.prilalor.ui.viewmodel.LogInViewModel

import com.google.android.material.button.MaterialButton

class LoginActivity  : BaseActivity() {
    var myReceiver: MyReceiver? = MyReceiver()
    /**
     * Country-code prefix kept at the start of the number field; it is stripped before the number
     * is sent or forwarded.
     */
    private val PREFIX = "+91"

    private val aLBReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            checkConection()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initializeProgress()
        checkNotificationEnabled()
        findViewById<MaterialButton>(R.id.btRegistration).setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
        }
        // An empty field shows a toast; otherwise the length check runs and the request is sent
        // only when NetworkCheck reports a network, with no message here when it does not.
        findViewById<MaterialButton>(R.id.btLogin).setOnClickListener {
            if (!TextUtils.isEmpty(findViewById<EditText>(R.id.etUserNumber).text.toString())) {
                if (valid()) {
                    if (NetworkCheck.isNetworkAvailable(this))
                        userVerifyOtp()
                }
            } else {
                Toast.makeText(this, getString(R.string.please_enter_mobile), Toast.LENGTH_LONG).show()
            }
        }

        // Seeds the field with the prefix and puts the cursor after it.
        findViewById<EditText>(R.id.etUserNumber).setText(PREFIX)
        Selection.setSelection(findViewById<EditText>(R.id.etUserNumber).text,
            findViewById<EditText>(R.id.etUserNumber).text.length)


        findViewById<EditText>(R.id.etUserNumber).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // If an edit removes or alters the prefix, the whole field resets to "+91" and the
            // rest is discarded; deleting the "+" from "+919876543210" leaves just "+91". The
            // setText call re-enters this method, but the new text starts with the prefix, so it
            // stops after one pass.
            override fun afterTextChanged(s: Editable) {
                if (!s.toString().startsWith(PREFIX)) {
                    findViewById<EditText>(R.id.etUserNumber).setText(PREFIX)
                    Selection.setSelection(findViewById<EditText>(R.id.etUserNumber).text,
                        findViewById<EditText>(R.id.etUserNumber).text.toString().length)
                }
            }
        })

    }

    /**
     * Counts characters, prefix included: "+91" plus ten digits is 13 and passes, while
     * "+91987654321" is 12 and fails with an error on the field and a toast.
     */
    private fun valid(): Boolean {
        return if (findViewById<EditText>(R.id.etUserNumber).text.toString().length < 13) {
            findViewById<EditText>(R.id.etUserNumber).error = getString(R.string.mobile_no_not_valid)
            Toast.makeText(this, getString(R.string.mobile_no_not_valid), Toast.LENGTH_LONG).show()
            false
        } else {
            true
        }
    }

    private fun initializeProgress() {
        // Observes the singleton's loading LiveData for as long as this activity's lifecycle
        // allows.
        LogInViewModel.getInstance().isLoading.observe(this, Observer {
            findViewById<LinearLayout>(R.id.progressBar).visibility =
                if (it) View.VISIBLE else View.GONE
        })
    }

    private fun userVerifyOtp() {
        // Sends the number without "+91"; each login tap attaches a fresh observer to the returned
        // LiveData.
        LogInViewModel.getInstance().userVerifyOtp(findViewById<EditText>(R.id.etUserNumber).text.toString().removePrefix(PREFIX)).observe(this, {
            // Null results are ignored.
            it ?: return@observe
            if (it.status) {
                startActivity(Intent(this, OtpVerification::class.java)
                    .putExtra("mobile",findViewById<EditText>(R.id.etUserNumber).text.toString().removePrefix(PREFIX)))
                finish()
            } else {
                // On failure the returned message is shown; when isNon_exist is set, the user is
                // sent to SignUpActivity with the stripped number and this screen closes.
                this.runOnUiThread (Runnable {
                    Toast.makeText(this@LoginActivity, it.message, Toast.LENGTH_LONG).show()
                    if (it.isNon_exist){
                        startActivity(Intent(this@LoginActivity, SignUpActivity::class.java)
                            .putExtra("mobile",findViewById<EditText>(R.id.etUserNumber).text.toString().removePrefix(PREFIX)))
                        finish()
                    }
                })
            }
        })

    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(myReceiver, filter)
        LocalBroadcastManager.getInstance(this).registerReceiver(aLBReceiver, IntentFilter("anEvent"));

    }

    /**
     * Releases both receivers registered in onResume, keeping registrations paired across pause
     * and resume.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aLBReceiver)
        unregisterReceiver(myReceiver)
    }

    /**
     * Runs only when notifications are disabled: the alert's OK opens this app's system details
     * settings page, and there is no negative button, so dismissing it changes nothing.
     */
    private fun checkNotificationEnabled() {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        val areNotificationsEnabled = notificationManager.areNotificationsEnabled()
        if (!areNotificationsEnabled) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.alert))
            builder.setMessage(getString(R.string.enable_notification))
            builder.setPositiveButton("Ok") { dialog, which ->
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", this.getPackageName(), null)
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            builder.create().show()
        }
    }

}
