/*
 * Checks the offline warning by changing the shadow ConnectivityManager's active network and
 * broadcasting CONNECTIVITY_ACTION to the launched screen. The original network info is kept so it
 * can be restored. The main looper is idled after every broadcast and click, so the dialog changes
 * have run before ShadowDialog is queried.
 */
package app.prilalor

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A connectivity change reaches the open screen, which warns while offline and clears once online. */
class OfflineDialogTest : AppTest() {

    @Test
    fun offlineOpensTheDialogOkChecksAgainAndOnlineClosesIt() {
        val screen = launch()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Saved before it is nulled, so the same object can be restored to go back online.
        @Suppress("DEPRECATION") val online = connectivity.activeNetworkInfo

        shadowOf(connectivity).setActiveNetworkInfo(null)
        connectivityChanged()
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(warning.isShowing)
        assertEquals(screen.getString(R.string.internet_conection),
            warning.findViewById<TextView>(R.id.dialogNameEt)!!.text.toString())

        // Still offline, OK closes the warning and shows a new dialog; assertNotSame proves it is
        // a new instance.
        warning.findViewById<View>(R.id.dialOkayBtn)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = ShadowDialog.getLatestDialog()
        assertFalse(warning.isShowing)
        assertNotSame(warning, again)
        assertTrue(again.isShowing)

        shadowOf(connectivity).setActiveNetworkInfo(online)
        connectivityChanged()
        // The online broadcast dismisses the dialog that is showing.
        assertFalse(again.isShowing)
    }

    /** The system's broadcast on a connectivity change. */
    @Suppress("DEPRECATION")
    private fun connectivityChanged() {
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
