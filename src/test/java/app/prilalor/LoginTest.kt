/*
 * Drives the login flow through the real screens under Robolectric against the test backend
 * `server`. A number typed on the login screen leads to the OTP screen. The OTP, typed or
 * delivered as an SMS Retriever broadcast, then leads to the crop choice screen. Each test gets
 * there through loginScreen and otpScreen, then checks the session stored in prefs, the server's
 * records, toasts and which activity was started. Asynchronous answers are awaited with waitUntil
 * and the app's clock is moved with idleFor.
 */
package app.prilalor

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.prilalor.ui.activity.AddMoreCrops
import app.prilalor.ui.activity.LoginActivity
import app.prilalor.ui.activity.OtpVerification
import app.prilalor.ui.activity.SignUpActivity
import app.prilalor.ui.reiever.AppSignatureHashHelper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.IOException

/** A registered farmer logs in with the mobile number and the OTP, typed or read from the SMS. */
class LoginTest : AppTest() {

    @Test
    fun typedOtpLogsInAndOpensTheCropChoice() {
        val otp = otpScreen()
        // The OTP screen shows the number with the +91 code and a space, while the stored
        // user_mobile checked below holds the bare ten digits.
        assertEquals("+91 $FARMER", otp.findViewById<TextView>(R.id.tvUserNumber).text.toString())
        otp.findViewById<EditText>(R.id.tvOtp).setText(server.otpFor(FARMER))
        otp.findViewById<View>(R.id.btLogin).performClick()

        assertEquals(AddMoreCrops::class.java.name, started(otp).component?.className)
        assertTrue(prefs.getBoolean("is_userlogin"))
        // The stored access token carries the "Bearer " scheme ahead of the token itself, ready to
        // be sent as a header value.
        assertTrue(prefs.getString("access_token").startsWith("Bearer "))
        assertEquals("Ramesh Patel", prefs.getString("user_name"))
        assertEquals(FARMER, prefs.getString("user_mobile"))
        // The vendor refresh answers only to the new token, and sends the device's push token.
        waitUntil("vendor refresh") { prefs.getString("logo") != null }
        assertEquals(FirebaseMessaging.getInstance().token.result, server.farmer(FARMER)!!.deviceToken)
    }

    @Test
    fun smsRetrieverMessageFillsTheOtpAndLogsIn() {
        val otp = otpScreen()
        val code = server.otpFor(FARMER)!!
        // The message's last line is the app's own signature hash, the first entry of
        // AppSignatureHashHelper's list, as SMS Retriever messages end with it.
        val hash = AppSignatureHashHelper(app).appSignatures[0]
        // setPackage makes the broadcast explicit to this app; the SUCCESS status and the message
        // extra are what the SMS Retriever API delivers.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.packageName)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is: $code\n$hash"))

        assertEquals(AddMoreCrops::class.java.name, started(otp).component?.className)
        // Nothing was typed here: the code in the field was taken out of the SMS text.
        assertEquals(code, otp.findViewById<EditText>(R.id.tvOtp).text.toString())
        assertTrue(prefs.getBoolean("is_userlogin"))
    }

    @Test
    fun resendShowsAfterTheCountdownAndAsksForANewOtp() {
        val otp = otpScreen()
        val resend = otp.findViewById<View>(R.id.btResend)
        // Ten seconds in, the countdown still hides resend; by 31 seconds in total the button has
        // been shown.
        idleFor(10_000)
        assertEquals(View.GONE, resend.visibility)
        idleFor(21_000)
        assertEquals(View.VISIBLE, resend.visibility)

        resend.performClick()
        waitUntil("the server's answer") { ShadowToast.getTextOfLatestToast() == "OTP sent to $FARMER" }
        // A second after the server's answer, the new request has hidden resend again.
        idleFor(1_000)
        assertEquals(View.GONE, resend.visibility)
    }

    @Test
    fun shortNumberIsRefusedAndThePrefixStays() {
        val login = loginScreen()
        val number = login.findViewById<EditText>(R.id.etUserNumber)
        assertEquals("+91", number.text.toString())
        // Text that drops the +91 prefix is put back to the bare prefix, as the next assertion
        // shows.
        number.setText("98765")
        assertEquals("+91", number.text.toString())

        // Here the prefix is kept but only five digits follow, so the click is refused with both a
        // toast and a field error, and no screen starts.
        number.setText("+9198765")
        login.findViewById<View>(R.id.btLogin).performClick()
        assertEquals(login.getString(R.string.mobile_no_not_valid), ShadowToast.getTextOfLatestToast())
        assertEquals(login.getString(R.string.mobile_no_not_valid), number.error.toString())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun unregisteredNumberOpensSignUpWithTheNumber() {
        val login = loginScreen()
        login.findViewById<EditText>(R.id.etUserNumber).setText("+91$NEWCOMER")
        login.findViewById<View>(R.id.btLogin).performClick()

        assertEquals(SignUpActivity::class.java.name, started(login).component?.className)
        assertEquals("This mobile number is not registered. Please sign up.", ShadowToast.getTextOfLatestToast())
        // After starting sign-up, the login screen finishes itself.
        assertTrue(login.isFinishing)
        val signUp = next(login)
        // Sign-up opens with the number, prefix included, already filled in.
        assertEquals("+91$NEWCOMER", signUp.findViewById<EditText>(R.id.etMobileNo).text.toString())
    }

    @Test
    fun emptyOrWrongOtpIsRefused() {
        val otp = otpScreen()
        val verify = otp.findViewById<View>(R.id.btLogin)
        verify.performClick()
        // With the field empty, the toast is read after only 100 ms of app time, with no wait for
        // a server answer.
        idleFor(100)
        assertEquals(otp.getString(R.string.please_enter_otp), ShadowToast.getTextOfLatestToast())

        // Picks a code sure to differ from the real one: a real "0000" gets "1111", any other real
        // code gets "0000".
        otp.findViewById<EditText>(R.id.tvOtp).setText(if (server.otpFor(FARMER) == "0000") "1111" else "0000")
        verify.performClick()
        waitUntil("the server's answer") { ShadowToast.getTextOfLatestToast() == "Invalid OTP" }
        assertNull(shadowOf(otp).nextStartedActivity)
        assertFalse(prefs.getBoolean("is_userlogin"))
    }

    @Test
    @Config(shadows = [NoDeviceToken::class])
    fun aFailedDeviceTokenIsReportedAndNoLoginIsSent() {
        val otp = otpScreen()
        otp.findViewById<EditText>(R.id.tvOtp).setText(server.otpFor(FARMER))
        otp.findViewById<View>(R.id.btLogin).performClick()
        // NoDeviceToken makes the push token task fail, so the app shows the fcm_requires warning;
        // a second later still no screen is started and no login is stored.
        waitUntil("the warning") { ShadowToast.getTextOfLatestToast() == otp.getString(R.string.fcm_requires) }
        idleFor(1_000)
        assertNull(shadowOf(otp).nextStartedActivity)
        assertFalse(prefs.getBoolean("is_userlogin"))
    }

    @Test
    fun theVendorRefreshIsStoredAfterTheOtpScreenHasClosed() {
        val login = loginScreen()
        login.findViewById<EditText>(R.id.etUserNumber).setText("+91$FARMER")
        login.findViewById<View>(R.id.btLogin).performClick()
        // started only peeks, so the OTP intent stays queued for nextStartedActivity on the next
        // line to take.
        started(login)
        // Taken from the started list, so that the next one waited for is the OTP screen's.
        val screen = Robolectric.buildActivity(OtpVerification::class.java, shadowOf(login).nextStartedActivity).setup()
        val otp = screen.get()
        otp.findViewById<EditText>(R.id.tvOtp).setText(server.otpFor(FARMER))
        otp.findViewById<View>(R.id.btLogin).performClick()
        started(otp)
        // The system closes the finished screen.
        screen.pause().stop().destroy()
        // The refresh answer is still written to prefs after the screen that asked for it has been
        // destroyed.
        waitUntil("vendor refresh") { prefs.getString("logo") != null }
    }

    private fun loginScreen(): Activity {
        verifyVendor()
        // launch runs after verifyVendor and must land on LoginActivity, which the also block
        // asserts.
        return launch().also { assertTrue(it is LoginActivity) }
    }

    private fun otpScreen(): Activity {
        val login = loginScreen()
        login.findViewById<EditText>(R.id.etUserNumber).setText("+91$FARMER")
        login.findViewById<View>(R.id.btLogin).performClick()
        started(login)
        return next(login).also { assertTrue(it is OtpVerification) }
    }

    private fun started(from: Activity): Intent {
        // Polls until some intent is queued; peekNextStartedActivity leaves it there, unlike
        // nextStartedActivity, so callers can still take it afterwards.
        waitUntil("the next screen") { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).peekNextStartedActivity()
    }

    /** A device whose push registration fails (no Play services connection). */
    @Implements(FirebaseMessaging::class)
    class NoDeviceToken {
        @Implementation
        fun getToken(): Task<String> = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
    }

    companion object {
        /**
         * Ten digits with no farmer on the test server, which is what sends this login to sign-up.
         */
        const val NEWCOMER = "9000000001"
    }
}
