/*
 * Drives the Firebase messaging service directly, built by Robolectric, and checks what reaches
 * the system notification manager and the app's prefs. The first test stores a new token and feeds
 * two data messages. It then follows the posted notification's tap back through the splash screen
 * to Home. The second test feeds messages that lack a key and expects nothing posted or counted.
 * Both start from a signed-in session, so the tapped intent can route to Home.
 */
package app.prilalor

import android.app.Notification
import android.app.NotificationManager
import app.prilalor.firebase.MyFirebaseMessagingService
import app.prilalor.ui.activity.HomeActivity
import app.prilalor.ui.activity.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A push message from Firebase Cloud Messaging. */
class PushMessageTest : AppTest() {

    /**
     * A getter, not a stored value, so each read takes a fresh shadow of the notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun messaging() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /** The message as Firebase hands it to the service: its data keys and the sender. */
    private fun message(id: String, vararg data: Pair<String, String>) =
        RemoteMessage.Builder("123456789012@fcm.googleapis.com").setMessageId(id)
            .apply { data.forEach { addData(it.first, it.second) } }.build()

    @Test
    fun dataMessagePostsACountedNotificationThatOpensTheApp() {
        signIn()
        assertTrue(launch() is HomeActivity)
        val service = messaging()
        service.onNewToken("token-from-firebase")
        assertEquals("token-from-firebase", prefs.getString("token"))

        service.onMessageReceived(message("m1", "alert" to "Mandi rates updated", "message" to "Wheat is up by Rs 40"))
        service.onMessageReceived(message("m2", "alert" to "Training tomorrow", "message" to "Soil health, 11 am"))
        // single() fails on zero or two notifications. The second message replaces the first under
        // one notification, which has the newer title and text and a number holding the running
        // count.
        val posted = notifications.allNotifications.single()
        assertEquals("FARMSIGMA", posted.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("FARMSIGMA"))
        assertEquals("Training tomorrow", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Soil health, 11 am", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(2, posted.number)
        // The same count of 2 is kept in prefs under notif_count.
        assertEquals(2, prefs.getInt("notif_count"))

        posted.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
        // Lets the splash's queued work run so that next() can read where it routed.
        idleFor(2600)
        assertTrue(next(splash) is HomeActivity)
    }

    @Test
    fun dataMessageWithoutAlertAndMessagePostsNothing() {
        signIn()
        launch()
        val service = messaging()
        service.onMessageReceived(message("m3", "title" to "Mandi rates updated"))
        // m3 has neither alert nor message, and m4 has alert alone, so both keys are needed before
        // anything is posted.
        service.onMessageReceived(message("m4", "alert" to "Mandi rates updated"))
        assertTrue(notifications.allNotifications.isEmpty())
        // -1 is what notif_count reads when no message was counted.
        assertEquals(-1, prefs.getInt("notif_count"))
    }
}
