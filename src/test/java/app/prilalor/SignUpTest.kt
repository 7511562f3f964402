/*
 * Walks a new farmer from the login screen through SignUpActivity to OTP login. Robolectric
 * shadows stand in for the permission prompt, the device's last location, the geocoder's answers
 * and toasts. Each test opens the screen with signUpScreen and fills it with register. It then
 * reads the request the backend received through server.farmer, and what the screen stored in
 * prefs. The location tests differ only in what is prepared before the screen opens: no fix, a fix
 * with an address, a fix with none, or a location already in prefs.
 */
package app.prilalor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.prilalor.ui.activity.AddMoreCrops
import app.prilalor.ui.activity.OtpVerification
import app.prilalor.ui.activity.SignUpActivity
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** A new farmer signs up from the login screen, reads the terms, gets an OTP and logs in. */
class SignUpTest : AppTest() {

    @Test
    fun newFarmerSignsUpWithTheDefaultLocationAndLogsIn() {
        // The permission is denied before the screen opens, so the screen has to ask for it. No
        // fix is set, so even after the grant the server gets the default location checked below.
        val signUp = signUpScreen(locationGranted = false)
        // Dexter asks for the location.
        assertEquals(DexterActivity::class.java.name, started(signUp).component?.className)
        val dexter = next(signUp)
        val asked = shadowOf(dexter).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // The system's permission prompt; the user allows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(dexter).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Answers Dexter's request as the system would, with the same request code and a granted
        // result for the one permission; Dexter then finishes.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(dexter.isFinishing)

        // The terms come from the vendor data fetched in the background, and the dialog is
        // compared with this stored text, so the test waits until it is there.
        waitUntil("the vendor's terms") { prefs.getString("term_condition") != null }
        signUp.findViewById<View>(R.id.tvTermService).performClick()
        val terms = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog shows the stored terms rendered as compact HTML, so the expected text is the
        // same rendering turned into plain text.
        assertEquals(Html.fromHtml(prefs.getString("term_condition"), Html.FROM_HTML_MODE_COMPACT).toString(),
            terms.findViewById<TextView>(R.id.tvTermService)!!.text.toString())
        terms.findViewById<Button>(R.id.btOkay)!!.performClick()
        assertFalse(terms.isShowing)

        // The number is typed with its +91 prefix; the OTP screen shows it with a space after the
        // code, as checked below.
        register(signUp, "Mohan Lal", "+91$NEWCOMER")
        // Only waits for the intent to be queued; next then opens the screen it names.
        started(signUp)
        val otp = next(signUp).also { assertTrue(it is OtpVerification) }
        assertEquals("+91 $NEWCOMER", otp.findViewById<TextView>(R.id.tvUserNumber).text.toString())
        // The backend's record of this registration; the non-null assertion fails if the request
        // never reached it.
        val farmer = server.farmer(NEWCOMER)!!
        assertEquals(listOf("Indore", "india", "453331", "22.705243", "75.864121", "indian"),
            listOf(farmer.city, farmer.country, farmer.zipcode, farmer.latitude, farmer.longitude, farmer.locality))
        assertEquals("Example Office, 12 Sample Street, Example City", farmer.address)

        // The OTP the backend issued for this number is typed back; the login then stores the name
        // and the logged-in flag and opens AddMoreCrops.
        otp.findViewById<EditText>(R.id.tvOtp).setText(server.otpFor(NEWCOMER))
        otp.findViewById<View>(R.id.btLogin).performClick()
        assertEquals(AddMoreCrops::class.java.name, started(otp).component?.className)
        assertEquals("Mohan Lal", prefs.getString("user_name"))
        assertTrue(prefs.getBoolean("is_userlogin"))
    }

    @Test
    fun theDevicesFixIsGeocodedStoredAndSent() {
        // The fix is set and an address queued before the screen opens, so the screen's lookup
        // finds both.
        deviceFix()
        Geocoding.addresses.add(Address(Locale.getDefault()).apply {
            setAddressLine(0, "Freeganj, Ujjain"); locality = "Ujjain"; adminArea = "Madhya Pradesh"
            countryName = "India"; postalCode = "456010"
        })
        val signUp = signUpScreen()
        // Registers only after lat is stored, so the request is checked against a lookup that has
        // finished.
        waitUntil("the address") { prefs.getString("lat") != null }
        register(signUp, "Mohan Lal", "+91$NEWCOMER")

        assertEquals(OtpVerification::class.java.name, started(signUp).component?.className)
        val farmer = server.farmer(NEWCOMER)!!
        val located = listOf("Ujjain", "Freeganj, Ujjain", "23.1765", "75.7885")
        assertEquals(located, listOf(farmer.city, farmer.address, farmer.latitude, farmer.longitude))
        // The same four values land in prefs under city, address, lat and long. lat and long are
        // the fix's coordinates written as text, so 23.1765 becomes "23.1765".
        assertEquals(located, listOf("city", "address", "lat", "long").map { prefs.getString(it) })
    }

    @Test
    fun aFixTheGeocoderFindsNothingForShowsTheErrorAndSendsTheDefaults() {
        deviceFix()
        val signUp = signUpScreen()
        // No address is queued, so the geocoder has nothing to return and the toast carries the
        // exception's text; the test waits for it before registering.
        waitUntil("the error") { ShadowToast.getTextOfLatestToast()?.startsWith("java.lang.IndexOutOfBoundsException") == true }
        register(signUp, "Mohan Lal", "+91$NEWCOMER")

        assertEquals(OtpVerification::class.java.name, started(signUp).component?.className)
        val farmer = server.farmer(NEWCOMER)!!
        assertEquals(listOf("Indore", "Example Office, 12 Sample Street, Example City", "22.705243", "75.864121"),
            listOf(farmer.city, farmer.address, farmer.latitude, farmer.longitude))
        // After the empty lookup nothing is stored in prefs, yet the request still goes out with
        // the defaults.
        assertNull(prefs.getString("lat"))
    }

    @Test
    fun storedLocationIsSentWithoutAskingAgain() {
        // A complete stored location, under the keys the screen reads, after which the permission
        // is denied.
        mapOf("lat" to "22.9734", "long" to "76.3467", "city" to "Dewas", "state" to "M.P", "country" to "India",
            "zipcode" to "455118", "address" to "Ward 4, Sonkatch").forEach { (key, value) -> prefs.setString(key, value) }
        val signUp = signUpScreen(locationGranted = false)
        register(signUp, "Mohan Lal", "+91$NEWCOMER")

        // The next screen is the OTP one, not Dexter, so no permission was asked for, and the
        // stored values are what the server records.
        assertEquals(OtpVerification::class.java.name, started(signUp).component?.className)
        val farmer = server.farmer(NEWCOMER)!!
        assertEquals(listOf("Dewas", "India", "455118", "22.9734", "76.3467", "Ward 4, Sonkatch"),
            listOf(farmer.city, farmer.country, farmer.zipcode, farmer.latitude, farmer.longitude, farmer.address))
    }

    @Test
    fun choosingEnglishStoresItAndRestartsTheScreen() {
        val signUp = signUpScreen()
        idleFor(100)
        // Position 1 of the language spinner selects English, which is stored as en.
        signUp.findViewById<Spinner>(R.id.spinnerLanguage).setSelection(1)
        idleFor(100)

        assertEquals("en", prefs.getString("language"))
        assertTrue(signUp.isFinishing)
        assertEquals(SignUpActivity::class.java.name, started(signUp).component?.className)
        // The restarted screen is in English, so its button reads Register.
        assertEquals("Register", next(signUp).findViewById<Button>(R.id.btRegister).text.toString())
    }

    @Test
    fun validateNamesWhatIsMissing() {
        val signUp = signUpScreen()
        val name = signUp.findViewById<EditText>(R.id.etName)
        val mobile = signUp.findViewById<EditText>(R.id.etMobileNo)
        val submit = signUp.findViewById<View>(R.id.btRegister)
        // Each click is checked against the newest toast, so the checks must follow the order the
        // screen validates in: name, then mobile, then terms.
        fun refused(message: Int) {
            submit.performClick()
            idleFor(100)
            assertEquals(signUp.getString(message), ShadowToast.getTextOfLatestToast())
        }

        refused(R.string.please_enter_name)
        assertEquals(signUp.getString(R.string.please_enter_name), name.error.toString())
        name.setText("Mohan Lal")
        // An emptied field gets its "+91" back, so please_enter_mobile never shows; a short one is refused.
        mobile.setText("")
        assertEquals("+91", mobile.text.toString())
        refused(R.string.mobile_no_not_valid)
        assertEquals(signUp.getString(R.string.mobile_no_not_valid), mobile.error.toString())
        mobile.setText("+91$NEWCOMER")
        refused(R.string.please_check_term_condition)
        // A second of idling gives any late navigation or request time to appear; neither does.
        idleFor(1_000)
        assertNull(shadowOf(signUp).nextStartedActivity)
        assertNull(server.farmer(NEWCOMER))
    }

    /**
     * With the LoginTest.NoDeviceToken shadow in place, registration stops at the fcm_requires
     * toast and the backend never records the farmer.
     */
    @Test
    @Config(shadows = [LoginTest.NoDeviceToken::class])
    fun aFailedDeviceTokenIsReportedAndNothingIsSent() {
        val signUp = signUpScreen()
        register(signUp, "Mohan Lal", "+91$NEWCOMER")
        waitUntil("the warning") { ShadowToast.getTextOfLatestToast() == signUp.getString(R.string.fcm_requires) }
        idleFor(1_000)
        assertNull(server.farmer(NEWCOMER))
    }

    /**
     * The permission is denied only when locationGranted is false, and before the sign-up screen
     * opens. A verified vendor with no session makes launch land on the login screen, whose
     * registration button opens sign-up.
     */
    private fun signUpScreen(locationGranted: Boolean = true): Activity {
        verifyVendor()
        val login = launch()
        if (!locationGranted) shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        login.findViewById<View>(R.id.btRegistration).performClick()
        return next(login).also { assertTrue(it is SignUpActivity) }
    }

    /** The device's last known fix, in Ujjain. */
    private fun deviceFix() {
        // A GPS fix stamped with the current time, with the coordinates the geocoding test expects
        // back in the request.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.1765; longitude = 75.7885; time = System.currentTimeMillis() })
    }

    /**
     * The checkbox is toggled by a click, so this assumes a fresh screen where it starts
     * unchecked.
     */
    private fun register(signUp: Activity, name: String, mobile: String) {
        signUp.findViewById<EditText>(R.id.etName).setText(name)
        signUp.findViewById<EditText>(R.id.etMobileNo).setText(mobile)
        signUp.findViewById<CheckBox>(R.id.cbTermCondition).performClick()
        signUp.findViewById<View>(R.id.btRegister).performClick()
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so a later next(from) or
     * nextStartedActivity still sees it.
     */
    private fun started(from: Activity): Intent {
        waitUntil("the next screen") { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).peekNextStartedActivity()
    }

    companion object {
        /**
         * No farmer has this number before a test registers it, which the null check in
         * validateNamesWhatIsMissing relies on.
         */
        const val NEWCOMER = "9000000002"
    }
}
