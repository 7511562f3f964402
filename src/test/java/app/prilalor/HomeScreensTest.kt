/*
 * Exercises HomeActivity under Robolectric: its header, toolbar menu, bottom navigation, dashboard
 * cards, weather screen, share action, language dialog, back-button exit and vendor address card.
 * Each test signs in and launches through home(), then clicks views or calls
 * onOptionsItemSelected. It checks the fragment the nav host shows and the texts bound from the
 * backend and weather fixtures. Without a stored language, screens show Hindi texts, while English
 * ones appear after the language switch. The helpers idle the main thread for fixed spans or until
 * a condition holds, because network answers and fragment transactions arrive asynchronously.
 */
package app.prilalor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.ui.activity.HomeActivity
import app.prilalor.ui.activity.ProductCatalogActivity
import app.prilalor.ui.fragments.AddMoreCropFragment
import app.prilalor.ui.fragments.DashboardFragment
import app.prilalor.ui.fragments.FavCropFragment
import app.prilalor.ui.fragments.ImageViewFragment
import app.prilalor.ui.fragments.VideoPlayFragment
import app.prilalor.ui.fragments.WheatherFragment
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** HomeActivity and what it opens: dashboard, weather, share, language, address card. */
class HomeScreensTest : AppTest() {

    @Test
    fun homeHasTheVendorHeaderMenuNavigationAndCatalogue() {
        val home = home()
        // The title may be in either language, so it is matched against both forms in
        // VENDOR_TITLES.
        assertTrue(home.findViewById<TextView>(R.id.tvHeaderTitle).text.toString() in VENDOR_TITLES)
        val menu = home.findViewById<Toolbar>(R.id.toolbar).menu
        // The toolbar must hold exactly these four items, in this order.
        assertEquals(listOf(R.id.homes_menu, R.id.weather_menu, R.id.home_language, R.id.homes_notifications),
            (0 until menu.size()).map { menu.getItem(it).itemId })

        val destinations = listOf(R.id.nav_price, R.id.navigation_soil_test, R.id.navigation_expert_advice_list,
            R.id.navigation_dashboard)
        // Each bottom button's view id is also its navigation destination id, checked after 300 ms
        // let the transaction finish.
        for (id in destinations) {
            home.findViewById<View>(id).performClick()
            idleFor(300)
            assertEquals(id, nav(home).currentDestination!!.id)
        }
        home.onOptionsItemSelected(menu.findItem(R.id.weather_menu))
        assertTrue(screen(home) is WheatherFragment)
        home.onOptionsItemSelected(menu.findItem(R.id.homes_menu))
        assertTrue(screen(home) is DashboardFragment)

        home.findViewById<View>(R.id.cardview_products_catalog).performClick()
        // started removes the intent it returns, so the second click is checked against its own
        // intent.
        assertEquals(ProductCatalogActivity::class.java.name, started(home).component!!.className)
        home.findViewById<View>(R.id.floatingactionbutton_products_catalog).performClick()
        assertEquals(ProductCatalogActivity::class.java.name, started(home).component!!.className)
    }

    @Test
    fun dashboardShowsWeatherCropsAndMandiRates() {
        val home = home()
        val city = home.findViewById<TextView>(R.id.tvCityName)
        waitUntil("the weather") { city.text.startsWith("Indore") }
        assertEquals("Indore | " + home.getString(R.string.current_weather), city.text.toString())
        // Without a stored language, the weather description arrives in Hindi; after the language
        // switch the same reading appears with haze.
        assertEquals("24.5 ℃   धुंध", home.findViewById<TextView>(R.id.tvTemprature).text.toString())

        val crops = home.findViewById<RecyclerView>(R.id.rvFavouriteCrops)
        val mandi = home.findViewById<RecyclerView>(R.id.rvMandiRate)
        waitUntil("the crops") { crops.adapter?.itemCount == 3 && mandi.adapter?.itemCount == 3 }
        idleFor(200)
        // The crop rows follow the backend's order, and mandi row 0 is the same first crop with
        // its date and its minimum and maximum prices.
        assertEquals(listOf("टमाटर", "गेहूँ", "सोयाबीन"), (0..2).map { text(crops, it, R.id.tvCropName) })
        assertEquals(listOf("टमाटर", "2024/11/20", "900", "1800"),
            listOf(R.id.tvCropName, R.id.tvDate, R.id.tvCropMinPrice, R.id.tvCropMaxPrice).map { text(mandi, 0, it) })
        assertTrue(shown(mandi))
        assertFalse(shown(home.findViewById(R.id.tvNotFoundMandiRate)))
    }

    @Test
    fun dashboardLinksOpenTheirScreens() {
        val home = home()
        // Each back press returns to the dashboard before the next link is tried.
        fun back() { home.onBackPressed(); idleFor(300) }
        home.findViewById<View>(R.id.tvMoreWeatherInfo).performClick()
        assertTrue(screen(home) is WheatherFragment)
        back()
        home.findViewById<View>(R.id.tvMoreMandiCrops).performClick()
        assertTrue(screen(home) is AddMoreCropFragment)
        waitUntil("the mandi list") { home.findViewById<RecyclerView>(R.id.rvMandiRate1).adapter != null }
        settle(1500) // its spinners' first selections reload the list
        back()
        home.findViewById<View>(R.id.rvViedoView).performClick()
        assertTrue(screen(home) is VideoPlayFragment)
        back()
        assertTrue(screen(home) is DashboardFragment)
        home.findViewById<View>(R.id.floatingactionbutton_support).performClick()
        idleFor(300)
        // The support button shows the crop list inside the nav host.
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.any { it is FavCropFragment })
    }

    /**
     * After recreation the nav host must hold one crop list, not two, and it keeps the page value
     * it was opened with.
     */
    @Test
    fun theCropListOpenedFromHomeIsMadeAgainWithItsPage() {
        signIn()
        prefs.setString("language", "en")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.get().findViewById<View>(R.id.relative_layout_expert_advice).performClick()
        idleFor(300)
        home.recreate() // e.g. the screen turns
        val crops = home.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.single { it is FavCropFragment } as FavCropFragment
        assertEquals("come_from_home", crops.page)
    }

    @Test
    fun aLocationStillRefusedInTheAppSettingsIsNotRead() {
        val home = home()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The device knows a Bhopal location that geocodes to Bhopal, so any read of it would
        // replace the Indore city name.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.25; longitude = 77.41; time = System.currentTimeMillis() })
        Geocoding.addresses.add(Address(Locale.ENGLISH).apply { setAddressLine(0, "Bhopal"); locality = "Bhopal" })
        // Back on the dashboard Dexter asks; the farmer refuses for good, opens the app's settings
        // and comes back without allowing it.
        home.findViewById<View>(R.id.nav_price).performClick()
        idleFor(300)
        home.findViewById<View>(R.id.navigation_dashboard).performClick()
        idleFor(300)
        val city = home.findViewById<TextView>(R.id.tvCityName)
        waitUntil("the weather") { city.text.startsWith("Indore") }
        // Skips other started activities until Dexter's; first throws if the sequence ends at null
        // without one.
        val asking = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component?.className == DexterActivity::class.java.name }
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, asking).setup().get()
        val asked = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After the permanent refusal, the dialog's OK opens the settings for a result. The result
        // comes back cancelled, and the permission is still denied.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialOkayBtn).performClick()
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        settle(1000)
        assertTrue(city.text.startsWith("Indore"))
    }

    @Test
    fun doubleBackLeavesTheApp() {
        val home = home()
        idleFor(300)
        pressBack(home)
        // One press only warns; the activity stays open.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        idleFor(2500) // too slow: the first press is forgotten
        pressBack(home)
        assertFalse(home.isFinishing)
        // A second press right after the first finishes the activity.
        pressBack(home)
        assertTrue(home.isFinishing)
    }

    @Test
    fun weatherShowsTheCityAndItsForecastAndSearchesAnother() {
        val home = home()
        home.onOptionsItemSelected(home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.weather_menu))
        val weather = screen(home).requireView()
        val address = weather.findViewById<TextView>(R.id.address)
        val forecast = weather.findViewById<RecyclerView>(R.id.foreCastRecyclerView)
        waitUntil("the weather") { address.text.toString() == "Indore, IN" && forecast.adapter?.itemCount == 5 }
        assertEquals("48%", text(weather, R.id.humidity))
        assertEquals("24.5 ℃", text(weather, R.id.temp))
        assertEquals("3.1m/s", text(weather, R.id.wind))
        assertEquals("1014.0 mb", text(weather, R.id.pressure))
        val clock = SimpleDateFormat("hh:mm a", Locale.getDefault())
        // Sunrise 06:48 and sunset 17:38 are Indore times. They are shown by the device clock in
        // its default zone, so they are compared in that format.
        assertEquals(clock.format(Date(indoreToday(6, 48) * 1000)), text(weather, R.id.sunrise))
        assertEquals(clock.format(Date(indoreToday(17, 38) * 1000)), text(weather, R.id.sunset))
        val updated = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.getDefault()).parse(text(weather, R.id.updatedAt))!!
        // updatedAt is stamped when the page loads, so it must be within two minutes of now.
        assertTrue(abs(updated.time - System.currentTimeMillis()) < 120_000)
        idleFor(200)
        assertEquals("25.1 ℃", text(forecast, 0, R.id.tvForecastTemp))
        assertEquals("साफ आसमान", text(forecast, 0, R.id.tvForecastDescription))
        // Forecast rows show a date and an hour at the top of the hour.
        assertTrue(text(forecast, 0, R.id.tvForecastDate).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:00:00")))

        weather.findViewById<EditText>(R.id.editcityName).setText("Bhopal")
        weather.findViewById<View>(R.id.checkWeather).performClick()
        waitUntil("Bhopal") { address.text.toString() == "Bhopal, IN" }
        waitUntil("Bhopal's forecast") { text(forecast, 0, R.id.tvForecastTemp) == "23.9 ℃" }
    }

    @Test
    fun weatherRefusesABlankCityAndSurvivesAnUnknownOne() {
        val home = home()
        home.findViewById<View>(R.id.tvMoreWeatherInfo).performClick()
        val weather = screen(home).requireView()
        val address = weather.findViewById<TextView>(R.id.address)
        waitUntil("the weather") { address.text.toString() == "Indore, IN" }
        val city = weather.findViewById<EditText>(R.id.editcityName)

        city.setText("")
        weather.findViewById<View>(R.id.checkWeather).performClick()
        // A blank city gets both a field error and a toast with the same text.
        assertEquals("कृपया शहर का नाम लिखें", city.error.toString())
        assertEquals("कृपया शहर का नाम लिखें", ShadowToast.getTextOfLatestToast())

        city.setText("Atlantis")
        weather.findViewById<View>(R.id.checkWeather).performClick()
        // With nothing posted, the address and the screen stay as they were.
        settle(2000) // the service answers 404: nothing is posted
        assertEquals("Indore, IN", address.text.toString())
        assertTrue(shown(weather))
    }

    @Test
    fun shareSendsTheAppLink() {
        val home = home()
        home.findViewById<View>(R.id.nav_share).performClick()
        val share = started(home)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // The shared text carries the Play Store link for the app's package.
        assertEquals("I suggest this app for you : https://play.google.com/store/apps/details?id=app.prilalor",
            share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun languageChoiceRestartsHomeInIt() {
        val home = home()
        val crops = home.findViewById<RecyclerView>(R.id.rvFavouriteCrops)
        waitUntil("the crops") { crops.adapter?.itemCount == 3 }
        idleFor(200)
        assertEquals("टमाटर", text(crops, 0, R.id.tvCropName))

        home.onOptionsItemSelected(home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.home_language))
        val dialog = ShadowDialog.getLatestDialog()
        // With no stored language, the dialog opens with Hindi checked.
        assertTrue(dialog.findViewById<RadioButton>(R.id.rbHindi).isChecked)
        dialog.findViewById<View>(R.id.rbEnglish).performClick()
        dialog.findViewById<View>(R.id.dialOkayBtn).performClick()
        idleFor(100)
        assertEquals("en", prefs.getString("language"))
        // Choosing English stores "en" and finishes this activity; the activity started to replace
        // it shows English texts.
        assertTrue(home.isFinishing)

        val english = next(home) as HomeActivity
        assertEquals("Your favourite crops", english.findViewById<TextView>(R.id.tvCropsTitle).text.toString())
        assertEquals("Weather", english.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.weather_menu).title)
        val englishCrops = english.findViewById<RecyclerView>(R.id.rvFavouriteCrops)
        waitUntil("the crops in English") { englishCrops.adapter?.itemCount == 3 }
        idleFor(200)
        assertEquals("Tomato", text(englishCrops, 0, R.id.tvCropName))
        val temperature = english.findViewById<TextView>(R.id.tvTemprature)
        waitUntil("the weather in English") { temperature.text.toString() == "24.5 ℃   haze" }
    }

    @Test
    fun headerTitleOpensTheVendorAddressCard() {
        val home = home()
        home.findViewById<View>(R.id.tvHeaderTitle).performClick()
        val card = screen(home)
        assertTrue(card is ImageViewFragment)
        // The card receives the stored vendorAddress as its crops_img argument, which points at a
        // file saved under files.
        assertEquals(prefs.getString("vendorAddress"), card.requireArguments().getString("crops_img"))
        assertTrue(prefs.getString("vendorAddress").endsWith("/files/vendor_7_address.png"))
        assertTrue(shown(card.requireView().findViewById<ImageView>(R.id.ivBanner)))
    }

    private fun home(): HomeActivity {
        signIn()
        return launch() as HomeActivity
    }

    private fun nav(home: HomeActivity) = home.findNavController(R.id.nav_host_fragment)

    /** The fragment the navigation host shows now. */
    private fun screen(home: HomeActivity): Fragment {
        idleFor(300)
        return home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment!!
    }

    private fun pressBack(home: HomeActivity) {
        // A key down followed by a key up make one back press.
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idleFor(10)
    }

    /**
     * Removes and returns the next started intent; the !! fails when nothing was started.
     */
    private fun started(home: HomeActivity): Intent = shadowOf(home).nextStartedActivity!!

    /** Lets the main thread run, and the backend answer, for [millis] of real time. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // The condition depends only on the wall clock, so waitUntil keeps going for the whole
        // span.
        waitUntil { System.currentTimeMillis() > end }
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun text(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    /** Epoch seconds of today's [hour]:[minute] in Indore (UTC+05:30), as the weather service sends sunrise/sunset. */
    private fun indoreToday(hour: Int, minute: Int): Long {
        val zone = ZoneOffset.ofHoursMinutes(5, 30)
        return LocalDate.now(zone).atTime(hour, minute).toEpochSecond(zone)
    }

    companion object {
        /**
         * The header title in English and in Hindi, since the test accepts either.
         */
        val VENDOR_TITLES = setOf("Kisan Seva Kendra", "किसान सेवा केंद्र")
    }
}
