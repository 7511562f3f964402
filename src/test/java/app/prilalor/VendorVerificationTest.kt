/*
 * Drives the vendor verification screen under Robolectric. Each test launches it and enters a
 * code, either typed or returned through a faked scanner result. It then checks the toast shown,
 * the activity started next and the values left in prefs. Server answers arrive asynchronously, so
 * every check that depends on one first polls with waitUntil.
 */
package app.prilalor

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import app.prilalor.ui.activity.LoginActivity
import app.prilalor.ui.activity.VendorVerificationActivity
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A new user verifies the vendor by typing its code or scanning it, and moves on to login. */
class VendorVerificationTest : AppTest() {

    @Test
    fun typedCodeStoresTheVendorAndOpensLogin() {
        val screen = launch() as VendorVerificationActivity
        screen.findViewById<EditText>(R.id.etVendorId).setText(VENDOR_CODE)
        screen.findViewById<View>(R.id.btSubmit).performClick()

        // opened polls, so this check holds even though the login screen starts only after the
        // network answer.
        assertTrue(opened(screen) is LoginActivity)
        assertTrue(screen.isFinishing)
        assertTrue(prefs.getBoolean("is_verified"))
        assertEquals("7", prefs.getString("vendorId"))
        assertEquals("7", prefs.getString("authvendorId"))
        assertEquals("Kisan Seva Kendra", prefs.getString("vendorTitle"))
        // Only the text up to the port is compared, so the check does not depend on which port the
        // local server bound.
        for (key in listOf("logo", "splash", "vendorAddress", "video")) {
            assertTrue(key, prefs.getString(key).startsWith("http://127.0.0.1:"))
        }
        assertTrue(prefs.getString("vendor_notification").contains("Rabi seeds"))
        assertTrue(prefs.getString("term_condition").contains("mobile number"))
    }

    @Test
    fun scannedCodeFillsTheFieldAndVerifies() {
        val screen = launch()
        val scan = screen.findViewById<View>(R.id.btnscan)

        scan.performClick()
        // The first scan is answered with RESULT_CANCELED and no data, which must give the
        // "Cancelled" toast and leave the screen open.
        val cancelled = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, cancelled.intent.component?.className)
        // Robolectric also records a started-for-result intent as a plain start. Draining it here
        // keeps opened() from later finding the scanner intent instead of the login screen.
        assertEquals(cancelled.intent, shadowOf(screen).nextStartedActivity) // seen as started too
        shadowOf(screen).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())

        scan.performClick()
        val scanner = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(scanner, shadowOf(screen).nextStartedActivity)
        // The extras match what the zxing capture screen returns: the scanned text under RESULT
        // and its format.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, Intent(Intents.Scan.ACTION)
            .putExtra(Intents.Scan.RESULT, VENDOR_CODE).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"))

        // No submit click follows, so a scanned code must fill the field and start verification by
        // itself.
        assertEquals(VENDOR_CODE, screen.findViewById<EditText>(R.id.etVendorId).text.toString())
        assertTrue(opened(screen) is LoginActivity)
        assertEquals("7", prefs.getString("authvendorId"))
    }

    @Test
    fun emptyOrUnknownCodeShowsAMessageAndStays() {
        val screen = launch()
        val submit = screen.findViewById<View>(R.id.btSubmit)

        // With an empty field, the hint toast is shown before performClick returns, so no wait is
        // needed.
        submit.performClick()
        assertEquals(screen.getString(R.string.hint_enter_vendor_id), ShadowToast.getTextOfLatestToast())

        screen.findViewById<EditText>(R.id.etVendorId).setText("NOPE42")
        submit.performClick()
        // This text comes from the server's answer, so the test polls until the toast shows it.
        waitUntil("the server's message") { ShadowToast.getTextOfLatestToast() == "Invalid vendor code" }
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(prefs.getBoolean("is_verified"))
    }

    /**
     * Peeks rather than pops, so the start stays queued for next(from).
     */
    private fun opened(from: Activity): Activity {
        waitUntil("the next screen") { shadowOf(from).peekNextStartedActivity() != null }
        return next(from)
    }
}
