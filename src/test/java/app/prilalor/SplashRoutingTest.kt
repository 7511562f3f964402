/*
 * Starts the app from a chosen stored state and checks which screen the launcher opens. The states
 * are nothing stored, a verified vendor only, a session without crops, and a session with crops.
 * The last case also clears two vendor fields so the refresh can be seen writing them back.
 * Another test backs out of the splash and checks that nothing opens.
 */
package app.prilalor

import app.prilalor.ui.activity.AddMoreCrops
import app.prilalor.ui.activity.HomeActivity
import app.prilalor.ui.activity.LoginActivity
import app.prilalor.ui.activity.VendorVerificationActivity
import app.prilalor.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The launcher routes by the stored flags and, with a session, refreshes the vendor. */
class SplashRoutingTest : AppTest() {

    @Test
    fun firstLaunchAsksForTheVendor() {
        assertTrue(launch() is VendorVerificationActivity)
    }

    @Test
    fun verifiedVendorWithoutLoginAsksToLogIn() {
        verifyVendor()
        assertTrue(launch() is LoginActivity)
    }

    @Test
    fun loggedInWithoutCropsAsksForCrops() {
        signIn(cropsChosen = false)
        assertTrue(launch() is AddMoreCrops)
    }

    @Test
    fun backDuringTheSplashOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash.get().onBackPressed()
        // The splash is torn down after back. Three seconds of idling then let any pending start
        // run before the test checks that none came.
        splash.pause().stop().destroy()
        idleFor(3_000)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun loggedInWithCropsOpensHomeAndRefreshesTheVendor() {
        signIn()
        // Cleared so that only the refresh can make these fields non-null again.
        prefs.setString("logo", null)
        prefs.setString("term_condition", null)
        assertTrue(launch() is HomeActivity)
        waitUntil("vendor refresh") { prefs.getString("logo") != null && prefs.getString("term_condition") != null }
        assertTrue(prefs.getString("logo").startsWith("http://127.0.0.1"))
        assertEquals(true, prefs.getString("update_response").contains("minVersionName"))
    }
}
