/*
 * A caller registers a listener with setOTPListener; onReceive then reads the Status extra and
 * makes one listener call per matching broadcast, reporting a missing status or SMS text as an
 * error.
 */
package app.prilalor.ui.reiever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives SmsRetriever's SMS_RETRIEVED_ACTION broadcast and passes the outcome to the listener:
 * the SMS text on success, a time-out, or an error.
 */
class SMSReceiver : BroadcastReceiver() {

    interface OTPReceiveListener {
        fun onOTPReceived(message: String)
        fun onOTPTimeOut()
        fun onOTPReceivedError(error: String?)
    }

    /**
     * Only the latest listener is kept; without one, broadcasts are dropped.
     */
    private var otpListener: OTPReceiveListener? = null

    fun setOTPListener(listener: OTPReceiveListener) {
        otpListener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) {
            return
        }
        val listener = otpListener ?: return
        val extras: Bundle? = intent.extras
        // The untyped getParcelable is deprecated on newer platforms.
        @Suppress("DEPRECATION")
        val status = extras?.getParcelable<Status>(SmsRetriever.EXTRA_STATUS)
        if (status == null) {
            listener.onOTPReceivedError("SMS retriever status missing")
            return
        }
        // Codes other than success and time-out report the status message, or the code's name when
        // the message is null.
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE)
                if (message != null) {
                    listener.onOTPReceived(message)
                } else {
                    listener.onOTPReceivedError("SMS message missing")
                }
            }
            // Time-outs get their own callback so callers can tell them from errors.
            CommonStatusCodes.TIMEOUT -> listener.onOTPTimeOut()
            else -> listener.onOTPReceivedError(
                status.statusMessage ?: CommonStatusCodes.getStatusCodeString(status.statusCode)
            )
        }
    }
}
