/*
 * Checks two update paths. One is the Play in-app update check run on each resume, through the
 * FakeAppUpdateManager the factory returns. The other is the prompt driven by the vendor's
 * app_version from the backend. prompt edits that value, starts from the splash so the vendor
 * refresh answers first, and returns the one siren-titled dialog shown on Home, if any. The
 * installed build is versionName 1.23.0 and versionCode 1, and each JSON value is read against
 * those.
 */
package app.prilalor

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.prilalor.ui.activity.HomeActivity
import app.prilalor.ui.activity.NotificationActivity
import app.prilalor.ui.activity.SplashActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The Play in-app update check on every resume, and the server-driven update prompt. */
class UpdateCheckTest : AppTest() {

    @Test
    fun playUpdateCheckRunsOnEveryResumeAndStartsNoFlowWithoutAnUpdate() {
        signIn()
        // The cast throws a ClassCastException if the factory returns anything other than the
        // fake.
        val store = AppUpdateManagerFactory.create(app) as FakeAppUpdateManager
        val home = launch()
        val item = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.homes_notifications)
        home.onOptionsItemSelected(item)
        val notifications = next(home) as NotificationActivity
        idleFor(1000)
        // One check each time a screen came to the front (Home, then Notifications), and no update flow.
        assertEquals(2, ShadowLog.getLogsForTag("TAG").count { it.msg == "Checking for updates" })
        assertFalse(store.isImmediateFlowVisible)
        assertNull(shadowOf(notifications).nextStartedActivity)
        assertFalse(home.isFinishing || notifications.isFinishing)
    }

    @Test
    fun anUpdateInTheStoreStartsTheImmediateFlow() {
        signIn()
        val store = AppUpdateManagerFactory.create(app) as FakeAppUpdateManager
        // Version code 2 is above the installed 1, so an update is available for the check to
        // start.
        store.setUpdateAvailable(2)
        launch()
        idleFor(100)
        assertTrue(store.isImmediateFlowVisible)
    }

    @Test
    fun newerVersionShowsTheAlertOfItsKind() {
        // Installed: versionName 1.23.0, versionCode 1.
        val forced = prompt("""{"enable": true, "force": true, "minVersionName": "2.0.0"}""")!!
        // A forced prompt cannot be cancelled and hides its negative button. The positive button
        // opens the store page and leaves the dialog showing.
        assertFalse(shadowOf(forced).isCancelable)
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("market://details?id=app.prilalor", shadowOf(home).nextStartedActivity.dataString)
        assertTrue(forced.isShowing)

        // 1.24.0 is a minor step above 1.23.0. This prompt can be declined but offers no skip, and
        // declining stores the verification date.
        val optional = prompt("""{"enable": true, "force": false, "minVersionName": "1.24.0"}""")!!
        assertEquals(View.GONE, optional.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleFor(100)
        assertFalse(optional.isShowing)
        assertNotNull(prefs.getString("siren_last_verification_date"))

        // The same versionName with a higher versionCode (2 over 1) shows both the skip and the
        // decline buttons.
        val skippable = prompt("""{"enable": true, "force": false, "minVersionName": "1.23.0", "minVersionCode": 2}""")!!
        assertEquals(View.VISIBLE, skippable.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        assertEquals(View.VISIBLE, skippable.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        // A patch step to 1.23.1 shows no dialog; it is only logged with the new version.
        assertNull(prompt("""{"enable": true, "force": false, "minVersionName": "1.23.1"}"""))
        assertTrue(ShadowLog.getLogsForTag("BaseActivity").any { it.msg.startsWith("onDetectNewVersionWithoutAlert") && it.msg.contains("1.23.1") })
    }

    @Test
    fun sameVersionShowsNothing() {
        // Equal to the installed 1.23.0, so there is no dialog and no log entry.
        assertNull(prompt("""{"enable": true, "force": false, "minVersionName": "1.23.0"}"""))
        assertTrue(ShadowLog.getLogsForTag("BaseActivity").none { it.msg.startsWith("onDetectNewVersionWithoutAlert") })
    }

    /**
     * Set by prompt, so a test can read the intents Home started after a dialog button was
     * clicked.
     */
    private var home: Activity? = null

    /**
     * The backend sends [appVersion] as the vendor's settings.app_version; the app is started and
     * the update dialog it shows on Home, if any, is returned.
     */
    private fun prompt(appVersion: String): AlertDialog? {
        // Replaces the first vendor's app_version on the test backend with the parsed JSON object.
        changeServerData { it.getAsJsonArray("vendors")[0].asJsonObject.add("app_version", JsonParser.parseString(appVersion)) }
        signIn()
        // Cleared so the wait below ends only on the answer to this launch's refresh.
        prefs.setString("update_response", null)
        // Dialogs shown before this launch, such as those from earlier prompt calls in the same
        // test, are skipped using this count.
        val before = ShadowDialog.getShownDialogs().size
        // As on a device, the vendor refresh answers while the splash screen shows.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil("vendor refresh") { prefs.getString("update_response") != null }
        // The idle lets the splash finish and start Home, which next then builds.
        idleFor(2600)
        home = next(splash) as HomeActivity
        // Keeps only dialogs from this launch titled siren_title; more than one such dialog fails
        // the test.
        return ShadowDialog.getShownDialogs().drop(before).filterIsInstance<AlertDialog>()
            .filter { shadowOf(it).title.toString() == home!!.getString(R.string.siren_title) }
            .also { assertTrue(it.size <= 1) }.firstOrNull()
    }

}
