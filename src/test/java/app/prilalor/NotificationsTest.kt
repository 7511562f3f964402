/*
 * Drives the notification screen, reached from Home's toolbar menu, against the seeded backend and
 * checks what each tab, row and detail shows. Each test signs in through openNotifications, and
 * every list is read through row, which waits until the row has been bound before it is read. The
 * server's seed can be changed with changeServerData before the screen opens. The vendor test
 * stops the server to show the notice cached at start, then signs in again and expects the
 * server's newer notice and its image.
 */
package app.prilalor

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.prilalor.ui.activity.AdminNotificationDetail
import app.prilalor.ui.activity.NotificationActivity
import app.prilalor.ui.activity.VendorNotificationActivity
import app.prilalor.ui.fragments.ImageViewFragment
import com.bumptech.glide.request.Request
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The three notification lists and a notification's detail, and the vendor's "what's new". */
class NotificationsTest : AppTest() {

    @Test
    fun notificationTabsListTheServersNewsAndOpenTheDetail() {
        val screen = openNotifications()
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        // The expected labels are compared with the tab texts in tab order, so a missing, extra or
        // reordered tab fails here.
        assertEquals(listOf(screen.getString(R.string.agricultural_news), screen.getString(R.string.farm_training),
            screen.getString(R.string.weather_news)), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val news = screen.findViewById<RecyclerView>(R.id.recyclerViewAgriculture)
        assertEquals("Wheat MSP raised", titleOf(row(news, 0)))
        assertEquals("Drip irrigation subsidy", titleOf(row(news, 1)))
        // Tab 1 holds the training list. Its first row is read through row, which waits for the
        // list to bind after the switch.
        tabs.getTabAt(1)!!.view.performClick()
        assertEquals("Soil health training", titleOf(row(screen.findViewById(R.id.recyclerViewFarmer), 0)))
        tabs.getTabAt(2)!!.view.performClick()
        // The pager follows the selected tab, so index 2 is the weather page.
        assertEquals(2, screen.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val weather = row(screen.findViewById(R.id.recyclerViewWheather), 0)
        assertEquals("Cold wave expected", titleOf(weather))
        // The time is shown exactly as the server sends it, with no reformatting.
        assertEquals("2024-11-19 07:45:00", weather.findViewById<TextView>(R.id.tv_notification_time).text.toString())

        weather.performClick()
        // Tapping the weather row starts the admin detail screen, which is taken from the activity
        // started by the list screen.
        val detail = next(screen) as AdminNotificationDetail
        assertEquals("Cold wave expected", detail.findViewById<TextView>(R.id.textnotificationtitle).text.toString())
        // Trimmed, so whitespace around the rendered description does not affect the comparison.
        assertEquals("Light irrigation in the evening protects crops from frost.",
            detail.findViewById<TextView>(R.id.textnotificationdescription).text.toString().trim())
        assertEquals("2024-11-19 07:45:00", detail.findViewById<TextView>(R.id.textnotificationtime).text.toString())
        detail.findViewById<View>(R.id.shownotiimage).performClick()
        // The tap puts an ImageViewFragment into the rl container. Idling first lets that happen
        // before the fragment is looked up.
        idleFor(100)
        val image = detail.supportFragmentManager.findFragmentById(R.id.rl) as ImageViewFragment
        // Only the host prefix and the file path are checked, so the local test server's port can
        // change from run to run.
        assertTrue(image.cropImage!!.startsWith("http://127.0.0.1"))
        assertTrue(image.cropImage!!.endsWith("/files/weather_cold.png"))
    }

    @Test
    fun tabsLeftBeforeTheirListsArriveDropThem() {
        val screen = openNotifications()
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        // Clicks the tabs in the given order without waiting between clicks, so several list
        // requests are in flight at once.
        fun tap(vararg order: Int) {
            order.forEach { tabs.getTabAt(it)!!.view.performClick() }
            // Runs the main looper in 20 ms steps for one full second of wall time, so every late
            // answer has arrived before the assertions.
            val end = System.currentTimeMillis() + 1000
            waitUntil("the answers") { idleFor(20); System.currentTimeMillis() > end }
        }
        tap(1, 0) // the weather tab goes while its list is on its way
        // The agriculture list still shows its own first row, so an answer for a tab that was
        // already left did not overwrite it.
        assertEquals("Wheat MSP raised", titleOf(row(screen.findViewById(R.id.recyclerViewAgriculture), 0)))
        tap(1, 2, 1, 2) // now the agriculture tab does
        assertEquals("Cold wave expected", titleOf(row(screen.findViewById(R.id.recyclerViewWheather), 0)))
    }

    @Test
    fun emptyNotificationListsShowTheirNotFoundText() {
        // Every category under "notifications" gets an empty array, however many categories the
        // seed holds.
        changeServerData { seed ->
            seed.getAsJsonObject("notifications").entrySet().forEach { it.setValue(JsonArray()) }
        }
        val screen = openNotifications()
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        // Each pair's index is its tab position; the destructured pair gives that tab's list and
        // its not-found text.
        listOf(R.id.recyclerViewAgriculture to R.id.tvNotFoundAgricultureNotification,
            R.id.recyclerViewFarmer to R.id.tvNotFoundFarmerNotification,
            R.id.recyclerViewWheather to R.id.tvNotFoundWheatherNotification).forEachIndexed { tab, (list, notFound) ->
            tabs.getTabAt(tab)!!.view.performClick()
            waitUntil("not-found text of tab $tab") { idleFor(20); shown(screen.findViewById(notFound)) }
            // Once the not-found text shows, the empty list itself must be hidden.
            assertFalse(shown(screen.findViewById(list)))
        }
    }

    @Test
    fun whatsNewShowsTheCachedNoticeThenTheServersTextAndImage() {
        signIn()
        prefs.setString("language", "en")
        val home = launch()
        // The cached copy must exist before the server stops, or the offline step below would have
        // nothing to show.
        waitUntil("notice cached at start") { prefs.getString("vendor_notification")?.contains("Rabi seeds") == true }
        home.findViewById<View>(R.id.cardview_products_catalog).performClick()
        val catalogue = next(home)

        // While the backend cannot be reached, the notice cached at start is what shows.
        server.stop()
        catalogue.findViewById<View>(R.id.imageview_notification).performClick()
        val cached = next(catalogue) as VendorNotificationActivity
        // The WebView is filled with loadDataWithBaseURL, and htmlOf reads the data of the last
        // such call.
        assertTrue(htmlOf(cached).contains("Rabi seeds have arrived"))

        // Back online (a new session on the restarted backend), the vendor has posted a newer notice.
        changeServerData { seed ->
            seed.getAsJsonArray("vendors")[0].asJsonObject.add("whats_new", JsonParser.parseString(
                """{"en": "<p>Kharif seed booking is open</p>", "hi": "<p>खरीफ बीज बुकिंग शुरू</p>"}"""))
        }
        signIn()
        // Closing the cached screen makes the next tap start a new VendorNotificationActivity,
        // which fetches again.
        cached.findViewById<View>(R.id.ivback).performClick()
        catalogue.findViewById<View>(R.id.imageview_notification).performClick()
        val fresh = next(catalogue) as VendorNotificationActivity
        // The server's text replaces the cached one only after its request returns, so this is
        // polled rather than asserted at once.
        waitUntil("the server's notice") { htmlOf(fresh).contains("Kharif seed booking is open") }
        val image = fresh.findViewById<ImageView>(R.id.notificationimage)
        // Glide stores its Request in the view's tag under glide_custom_view_target_tag.
        // isComplete turns true once the load has finished.
        waitUntil("the server's image") {
            idleFor(20)
            (image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as Request?)?.isComplete == true
        }
    }

    /**
     * Selects the notifications menu item through onOptionsItemSelected instead of clicking the
     * toolbar, after idling 100 ms so Home has built its menu.
     */
    private fun openNotifications(): NotificationActivity {
        signIn()
        prefs.setString("language", "en")
        val home = launch()
        idleFor(100)
        val item = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.homes_notifications)
        home.onOptionsItemSelected(item)
        return next(home) as NotificationActivity
    }

    private fun row(list: RecyclerView, at: Int): View {
        // A view holder exists at the position only once the data has arrived and the row is laid
        // out. The second lookup below runs right after this check.
        waitUntil("row $at") { idleFor(20); list.findViewHolderForAdapterPosition(at) != null }
        return list.findViewHolderForAdapterPosition(at)!!.itemView
    }

    private fun titleOf(row: View) = row.findViewById<TextView>(R.id.tv_notification_title).text.toString()

    /**
     * Gives an empty string when nothing has been loaded, so contains checks fail instead of
     * throwing.
     */
    private fun htmlOf(screen: AppCompatActivity) =
        shadowOf(screen.findViewById<WebView>(R.id.webviewVendor)).lastLoadDataWithBaseURL?.data.orEmpty()

}
