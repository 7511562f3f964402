/*
 * Opens screens and classes that no navigation in the app reaches, each by hand. Fragments are
 * opened by navigating the home graph with open, activities are built directly by Robolectric, and
 * VolleyRequest is built by its constructor. The fragment tests share home, open and current:
 * these sign in, launch Home in English, and read the fragment the NavHostFragment shows as
 * primary after a short idle. Data comes from the test backend, so tests wait on visible text
 * before asserting. The two VolleyRequest tests recompute the OAuth 1.0 HMAC-SHA1 signature from
 * the request's own header values and compare it with the one the request sent.
 */
package app.prilalor

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.prilalor.ui.activity.AdminNotificationActivity
import app.prilalor.ui.activity.HomeActivity
import app.prilalor.ui.activity.NotificationImageviewActvity
import app.prilalor.ui.adapter.MasterListAdapter
import app.prilalor.ui.adapter.NotificationListAdapter
import app.prilalor.ui.fragments.CropDetailFragment
import app.prilalor.ui.fragments.CropListFragment
import app.prilalor.ui.fragments.CropTypesFragment
import app.prilalor.ui.fragments.HomeCropsFragment
import app.prilalor.ui.fragments.NotificationsFragment
import app.prilalor.ui.model.MasterData
import app.prilalor.ui.repository.wheather.VolleyRequest
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The parts no screen opens yet, each opened directly: the fragments as
 * destinations of the home graph, the activities by their manifest entries, VolleyRequest as built.
 */
class UnreachedPartsTest : AppTest() {

    @Test
    fun cropTypesLeadToTheirCropsAndTheCropDetail() {
        val home = home()
        val types = open(home, R.id.navigation_crop_types) as CropTypesFragment
        val root = types.requireView()
        val titles = listOf(R.id.tvFirstCropType, R.id.tvSecondCropType, R.id.tvThirdCropType, R.id.tvFourthCropType)
        // The wait ends once the last of the four titles reads Fruits, and all four are then
        // checked together.
        waitUntil("crop types") { root.findViewById<TextView>(R.id.tvFourthCropType).text == "Fruits" }
        assertEquals(listOf("Vegetables", "Cereals", "Oilseeds and pulses", "Fruits"),
            titles.map { root.findViewById<TextView>(it).text.toString() })

        // The first card opens the first type's crop list, whose cropTypeId is "1".
        root.findViewById<View>(R.id.cardCropFirst).performClick()
        val list = current(home) as CropListFragment
        assertEquals("1", list.cropTypeId)
        val crops = list.requireView().findViewById<RecyclerView>(R.id.recyclerViewCropList)
        // Rows bind only after the list loads, so a holder at position 0 marks the load as done.
        waitUntil("crops") { crops.findViewHolderForAdapterPosition(0) != null }
        val tomato = crops.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Tomato", tomato.findViewById<TextView>(R.id.tvCropName).text.toString())

        tomato.findViewById<View>(R.id.cardCrop).performClick()
        val detail = current(home) as CropDetailFragment
        // The detail fragment receives the tapped crop's data: id 1 and name Tomato.
        assertEquals(1, detail.cropData!!.id)
        assertEquals("Tomato", detail.cropName)
        val general = detail.requireView()
        waitUntil("general information") { general.findViewById<TextView>(R.id.tvCropName)?.text == "Tomato" }
        val tabs = general.findViewById<TabLayout>(R.id.tabs)
        assertEquals(home.getString(R.string.samanya_jankari), tabs.getTabAt(0)!!.text)
        // Four tabs, the first titled with samanya_jankari in English.
        assertEquals(4, tabs.tabCount)
    }

    @Test
    fun cropTypeCardsDoNothingBeforeTheirTypesLoad() {
        val home = home()
        // With no active network, the click comes before any types are loaded, and the graph stays
        // on CropTypesFragment.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val types = open(home, R.id.navigation_crop_types) as CropTypesFragment
        types.requireView().findViewById<View>(R.id.cardCropFirst).performClick()
        assertTrue(current(home) is CropTypesFragment)
    }

    @Test
    fun homeCropsPickerShowsTheSelectionOnNext() {
        val home = home()
        val picker = open(home, R.id.navigation_home_crops) as HomeCropsFragment
        val grid = picker.requireView().findViewById<RecyclerView>(R.id.rvHomeCropsList)
        waitUntil("crops") { grid.findViewHolderForAdapterPosition(0) != null }
        // Twelve crops come back from the backend for the grid.
        assertEquals(12, grid.adapter!!.itemCount)
        val next = picker.requireView().findViewById<View>(R.id.btNext)

        next.performClick()
        // dialogText dismisses each dialog after reading it, so the next Next click is read from a
        // new dialog.
        assertEquals(home.getString(R.string.select_minimum_crops), dialogText())

        // The farmer's crops are 1, 5 and 7; tapping Tomato (1) takes it out.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rvCropBackground).performClick()
        next.performClick()
        // After Tomato is removed, the dialog lists the remaining ids as an array.
        assertEquals("[5,7]", dialogText())
    }

    @Test
    fun notificationsOpenWithAnEmptyListAndTheirAdaptersShowARowPerEntry() {
        val home = home()
        val notifications = open(home, R.id.navigation_notifications) as NotificationsFragment
        val list = notifications.requireView().findViewById<RecyclerView>(R.id.recyclerViewList)
        // The fragment sets no adapter here, so the test attaches each adapter in turn.
        assertNull(list.adapter)
        val two = listOf(MasterData.Response(), MasterData.Response())

        // Built on the fragment's own masterList, which is empty at this point, so no rows bind.
        list.adapter = NotificationListAdapter(home, notifications.masterList, notifications)
        idleFor(100)
        assertEquals(0, list.adapter!!.itemCount)
        list.adapter = NotificationListAdapter(home, two, notifications)
        idleFor(100)
        assertEquals(2, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0) as NotificationListAdapter.ViewHolder
        // Both views are found in the bound row, so neither field is null.
        assertTrue(row.tvUserName != null && row.cardOfficeServices != null)

        // The click callback does nothing; only the row count and the holder type are checked.
        val profiles = object : MasterListAdapter.EducationInterface {
            override fun onClickViewProfile(jobsData: MasterData.Response) {}
        }
        list.adapter = MasterListAdapter(home, notifications.masterList, profiles)
        idleFor(100)
        assertEquals(0, list.adapter!!.itemCount)
        list.adapter = MasterListAdapter(home, two, profiles)
        idleFor(100)
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(list.findViewHolderForAdapterPosition(0) is MasterListAdapter.ViewHolder)
    }

    @Test
    fun adminNotificationsShowTheThreeHtmlTabs() {
        prefs.setString("language", "en")
        signIn()
        val activity = Robolectric.buildActivity(AdminNotificationActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager_welcome)
        // The pager's adapter appears once the notifications have loaded.
        waitUntil("notifications") { pager.adapter != null }
        idleFor(100)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf(R.string.agricultural_news, R.string.farm_training, R.string.weather_news).map { activity.getString(it) },
            (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(activity.getString(R.string.Notification), activity.findViewById<TextView>(R.id.tv1).text.toString())

        fun html(page: Int): String {
            // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
            // this finds a page without going through the adapter.
            val fragment = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager_welcome}:$page")!!
            val web = fragment.requireView().findViewById<WebView>(R.id.webview_admin_notification)
            // Each page loads its HTML into the WebView with loadDataWithBaseURL, and the shadow
            // keeps the data of the last such call.
            return shadowOf(web).lastLoadDataWithBaseURL.data
        }
        assertTrue(html(0).contains("Wheat MSP raised") && html(0).contains("Drip irrigation subsidy"))
        assertTrue(html(1).contains("Soil health training"))
        // ViewPager keeps one page on either side of the current one by default, so page 2 exists
        // only after its tab is selected.
        tabs.getTabAt(2)!!.select()
        idleFor(100)
        assertEquals(2, pager.currentItem)
        assertTrue(html(2).contains("Cold wave expected"))
    }

    @Test
    fun adminNotificationsComeBackAfterTheProcessIsKilled() {
        prefs.setString("language", "en")
        signIn()
        val first = Robolectric.buildActivity(AdminNotificationActivity::class.java).setup()
        waitUntil("notifications") { first.get().findViewById<ViewPager>(R.id.view_pager_welcome).adapter != null }
        idleFor(100)
        // Away in the background the screen saves its state; the system kills the process and
        // later brings the screen back from that state.
        val saved = Bundle()
        // saveInstanceState writes what the system keeps across a process kill. The second
        // activity is then set up from that Bundle alone.
        first.pause().stop().saveInstanceState(saved)
        val again = Robolectric.buildActivity(AdminNotificationActivity::class.java).setup(saved).get()
        waitUntil("notifications") { again.findViewById<ViewPager>(R.id.view_pager_welcome).adapter != null }
        idleFor(100)
        // The restored screen loads again, and page 0 shows the same HTML as before.
        val page = again.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager_welcome}:0")!!
        val web = page.requireView().findViewById<WebView>(R.id.webview_admin_notification)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Wheat MSP raised"))
    }

    @Test
    fun notificationImageViewerShowsTheImage() {
        verifyVendor()
        // The URL that verifyVendor stored under vendorAddress is reused as the image to load.
        val url = prefs.getString("vendorAddress")
        val viewer = Robolectric.buildActivity(NotificationImageviewActvity::class.java,
            Intent(app, NotificationImageviewActvity::class.java).putExtra("crops_img", url)).setup().get()
        assertEquals(url, viewer.cropImage)
        val image = viewer.findViewById<android.widget.ImageView>(R.id.ivBanner)
        waitUntil("image") { image.drawable is BitmapDrawable }
        // The drawable must come from the downloaded image, not from the default_crop resource.
        assertNotEquals(R.drawable.default_crop, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun volleyRequestSignsItsCityUrlWithOAuthHmacSha1() = assertSignedCityUrl("Indore", "Indore")

    @Test
    fun volleyRequestEncodesTheCityItSigns() = assertSignedCityUrl("Daman & Diu", "Daman+%26+Diu")

    private fun assertSignedCityUrl(city: String, inUrl: String) {
        // Only the city and the listener are given; the URL and headers are derived from the city.
        val request = VolleyRequest<String>(city, Request.Method.GET, null, null, Response.Listener { }, null)
        val base = "https://weather-ydn-yql.media.yahoo.com/forecastrss"
        // The city is form-encoded in the URL, so "Daman & Diu" becomes "Daman+%26+Diu", and ",cn"
        // follows it.
        assertEquals("$base?location=$inUrl,cn&format=json&u=c", request.url)

        val headers = request.headers
        assertEquals("YOUR_APP_ID", headers["X-Yahoo-App-Id"])
        val authorization = headers["Authorization"]!!
        assertTrue(authorization.startsWith("OAuth "))
        // Authorization reads OAuth name="value", name="value" and so on. Each pair is split at
        // its first "=", and its value is unquoted and percent-decoded back to the raw parameter.
        val oauth = authorization.removePrefix("OAuth").split(",").associate {
            val (name, value) = it.trim().split("=", limit = 2)
            name to URLDecoder.decode(value.removeSurrounding("\""), "UTF-8")
        }
        assertEquals("YOUR_CONSUMER_KEY", oauth["oauth_consumer_key"])
        assertEquals("HMAC-SHA1", oauth["oauth_signature_method"])

        // The signature over GET, the URL and its query with the city, as OAuth 1.0 defines it.
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
        // The signed parameters are every oauth parameter except the signature, plus the three
        // query parameters with the raw city. So "Daman & Diu,cn" is signed, while the URL carries
        // the form-encoded city.
        val params = (oauth - "oauth_signature") + mapOf("location" to "$city,cn", "format" to "json", "u" to "c")
        // Names and values are encoded with enc, where a space becomes %20 rather than +, then
        // sorted by encoded name and then value. For example, "Daman & Diu,cn" enters as
        // "Daman%20%26%20Diu%2Ccn".
        val normalized = params.map { enc(it.key) to enc(it.value) }.sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { "${it.first}=${it.second}" }
        val mac = Mac.getInstance("HmacSHA1")
        // The key is the encoded consumer secret followed by "&", the OAuth 1.0 form when there is
        // no token secret.
        mac.init(SecretKeySpec((enc("YOUR_CONSUMER_SECRET") + "&").toByteArray(), "HmacSHA1"))
        // The base string encodes the URL and the joined parameters once more, so each "%" already
        // in them becomes "%25".
        val expected = Base64.getEncoder().encodeToString(mac.doFinal("GET&${enc(base)}&${enc(normalized)}".toByteArray()))
        assertEquals(expected, oauth["oauth_signature"])
    }

    /** A signed-in farmer with crops, in English, on the home screen. */
    private fun home(): HomeActivity {
        // English, so the tabs, titles and dialog texts match the English strings and literals the
        // tests compare them with.
        prefs.setString("language", "en")
        signIn()
        return launch() as HomeActivity
    }

    /** Navigates the home graph to [destination] and returns the fragment it shows. */
    private fun open(home: HomeActivity, destination: Int): Fragment {
        home.findNavController(R.id.nav_host_fragment).navigate(destination)
        return current(home)
    }

    private fun current(home: HomeActivity): Fragment {
        // The idle lets the navigation's fragment transaction commit before the primary fragment
        // is read.
        idleFor(100)
        val host = home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Navigation marks the destination's fragment as primary on the host's child manager; the
        // non-null assertion fails if no destination has been committed yet.
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    private fun dialogText(): String {
        idleFor(100)
        // The newest dialog is the one the last click opened; it is dismissed after reading so it
        // leaves the screen before the next click.
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<TextView>(R.id.dialogNameEt).text.toString()
        dialog.dismiss()
        return text
    }
}
