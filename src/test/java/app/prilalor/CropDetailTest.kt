/*
 * Drives the crop detail that a dashboard crop tile opens: a ViewPager2 with four tabs for general
 * information, kits and diseases, drip fertigation and deficiency symptoms. It also covers the
 * kit, disease and symptom lists, the image gallery they lead to and the full-screen image viewer.
 * openCrop signs in, launches the home activity and calls openTile, which taps the crop and
 * returns the current screen. tab taps a tab and waits for its page, found by the pager's
 * "f"+position tag, to be ready and current. Every wait goes through this file's waitFor, which
 * moves the looper's clock so that page scrolls and layout frames run. Some tests first change the
 * backend's seed with changeServerData.
 */
package app.prilalor

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.prilalor.ui.Utils.LinePagerIndicatorDecoration
import app.prilalor.ui.Utils.TouchImageView
import app.prilalor.ui.activity.HomeActivity
import app.prilalor.ui.fragments.BimariKitFragment
import app.prilalor.ui.fragments.CropDetailFragment
import app.prilalor.ui.fragments.CropSymptomsDetailFragment
import app.prilalor.ui.fragments.DiseasesDetailFragment
import app.prilalor.ui.fragments.DripNutrigationFragment
import app.prilalor.ui.fragments.ExpertAdviceFragment
import app.prilalor.ui.fragments.ImageViewFragment
import app.prilalor.ui.fragments.ImageViewListFragment
import app.prilalor.ui.fragments.KitDetailFragment
import app.prilalor.ui.fragments.LakeOfUrwarkFragment
import app.prilalor.ui.fragments.SamanayJankariFragment
import app.prilalor.ui.model.UserCrops
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The crop detail with its four tabs and the image viewer and gallery, from a dashboard crop tile. */
class CropDetailTest : AppTest() {

    /**
     * Set by openCrop and by the last test, and used for back presses and to find views in the
     * activity's window.
     */
    private lateinit var home: HomeActivity

    @Test
    fun cropTileOpensFourTitledTabsAndSupportOpensExpertAdvice() {
        // The Hindi language preference gives Hindi tab titles and the Hindi support icon.
        val detail = openCrop("टमाटर", language = "hi")
        val tabs = detail.requireView().findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("सामान्य जानकारी", "बीमारी और कीट", "ड्रिप फर्टिगेशन", "पोषक तत्वों की कमी"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val support = detail.requireView().findViewById<ImageView>(R.id.ivExpertAdvice)
        // The shadow records which resource the drawable came from, so the test can tell the Hindi
        // icon from the English one.
        assertEquals(R.drawable.ic_support, shadowOf(support.drawable).createdFromResId)

        support.performClick()
        val advice = screen<ExpertAdviceFragment>()
        // The support icon passes the crop's data to the advice screen under crops_data; the
        // seeded tomato has id 1.
        assertEquals(1, advice.requireArguments().getParcelable<UserCrops.Result>("crops_data")!!.id)
    }

    @Test
    fun englishShowsTheEnglishSupportIcon() {
        val detail = openCrop("Tomato")
        val support = detail.requireView().findViewById<ImageView>(R.id.ivExpertAdvice)
        assertEquals(R.drawable.ic_support_en, shadowOf(support.drawable).createdFromResId)
        assertEquals("General information", detail.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.text)
    }

    @Test
    fun generalInfoShowsTheChartAndComputesIncome() {
        openCrop("Tomato")
        // A page's views can be bound before its data arrives, so the page counts as ready only
        // once the crop name shows.
        val tab = tab<SamanayJankariFragment>(0) { text(it, R.id.tvCropName) == "Tomato" }.requireView()
        assertEquals("120 cm wide raised bed", text(tab, R.id.tvBedSize))
        assertEquals("25-30 tonnes per acre", text(tab, R.id.tvIdealProductionValue))
        assertEquals("15", text(tab, R.id.tvAverageCostTable))
        assertEquals("25000", text(tab, R.id.tvAverageProduction))
        assertEquals("60000", text(tab, R.id.tvAverageExpenditure))
        // 15 × 25000 = 375000.0, and 375000.0 less 60000 gives the net income of 315000.0.
        assertEquals("375000.0", text(tab, R.id.tvGrossIncomeTable))
        assertEquals("315000.0", text(tab, R.id.tvNetIncome))
        // line_pattern 2: the double-bed layout with its row distance.
        assertTrue(tab.findViewById<View>(R.id.lyDoublebed).isShown)
        assertEquals(View.GONE, tab.findViewById<View>(R.id.lySinglebed).visibility)
        assertEquals("60 cm", text(tab, R.id.tv_double_distance_between_rows))
        // The distance is shown with a space on each side.
        assertEquals(" 60 ", text(tab, R.id.tvDistanceBetweenRows))
        val info = tab.findViewById<WebView>(R.id.webview)
        assertTrue(info.isShown)
        // The info text goes in through loadDataWithBaseURL, which the WebView shadow records.
        assertTrue(shadowOf(info).lastLoadDataWithBaseURL.data.contains("Transplant 25-30 day old seedlings"))
    }

    @Test
    fun linePatternOneShowsTheSingleBedLayout() {
        openCrop("Wheat")
        val tab = tab<SamanayJankariFragment>(0) { text(it, R.id.tvCropName) == "Wheat" }.requireView()
        assertTrue(tab.findViewById<View>(R.id.lySinglebed).isShown)
        assertEquals(View.GONE, tab.findViewById<View>(R.id.lyDoublebed).visibility)
        // 24.5 × 1800 and that less 22000.
        assertEquals("44100.0", text(tab, R.id.tvGrossIncomeTable))
        assertEquals("22100.0", text(tab, R.id.tvNetIncome))
    }

    @Test
    fun kitOpensItsItemsAndTheirGallery() {
        openCrop("Tomato")
        // The kit list fills after the page shows, so the page counts as ready once it has rows.
        val tab = tab<BimariKitFragment>(1) { rows(it, R.id.recyclerViewKit).isNotEmpty() }.requireView()
        val kit = rows(tab, R.id.recyclerViewKit).single()
        assertEquals("Tomato nutrition kit", text(kit, R.id.tvCropName))
        // Taps the row's rvCropBimari view, the one that opens the kit's items.
        kit.findViewById<View>(R.id.rvCropBimari).performClick()

        val items = screen<KitDetailFragment>().requireView()
        assertEquals("Tomato", text(items, R.id.tvCropTitle))
        val rows = rows(items, R.id.recyclerViewKit)
        assertEquals(listOf("NPK 19:19:19", "Calcium nitrate"), rows.map { text(it, R.id.tvCropName) })
        rows[1].findViewById<View>(R.id.cardCrop).performClick()

        val gallery = galleryShows("Calcium nitrate", 1)
        // The gallery for an item also shows the item's description.
        assertTrue(text(gallery, R.id.tvDescription).contains("Prevents blossom-end rot"))
    }

    @Test
    fun diseaseOpensItsItemsAndTheirGallery() {
        openCrop("Tomato")
        val tab = tab<BimariKitFragment>(1) { rows(it, R.id.recyclerViewBimari).isNotEmpty() }.requireView()
        // Tomato has diseases as well as a kit, so neither not-found text shows.
        assertEquals(View.GONE, tab.findViewById<View>(R.id.tvNotFoundKeet).visibility)
        val disease = rows(tab, R.id.recyclerViewBimari).single()
        assertEquals("Early blight", text(disease, R.id.tvCropName))
        disease.findViewById<View>(R.id.rvCropBimari).performClick()

        // The disease's items use the same recyclerViewKit list id as a kit's items.
        val items = screen<DiseasesDetailFragment>().requireView()
        val item = rows(items, R.id.recyclerViewKit).single()
        assertEquals("Ring spots on leaves", text(item, R.id.tvCropName))
        item.findViewById<View>(R.id.cardCrop).performClick()

        galleryShows("Ring spots on leaves", 2)
    }

    @Test
    fun emptyDiseaseAndKitListsShowTheirNotFoundTexts() {
        openCrop("Wheat")
        tab<SamanayJankariFragment>(0) { text(it, R.id.tvCropName) == "Wheat" }
        // Wheat's page counts as ready when recyclerViewBimari has rows, yet tvNotFoundBimari
        // shows, and tvNotFoundKeet stays hidden.
        val wheat = tab<BimariKitFragment>(1) { rows(it, R.id.recyclerViewBimari).isNotEmpty() }.requireView()
        assertTrue(wheat.findViewById<View>(R.id.tvNotFoundBimari).isShown)
        assertEquals(View.GONE, wheat.findViewById<View>(R.id.tvNotFoundKeet).visibility)

        home.onBackPressed()
        // The left crop detail's pages went with it.
        assertTrue(home.supportFragmentManager.fragments.none { it is BimariKitFragment || it is SamanayJankariFragment })
        // The Soybean page counts as ready once tvNotFoundKeet shows. Then tvNotFoundBimari must
        // show too, so both lists are empty.
        openTile("Soybean")
        val soybean = tab<BimariKitFragment>(1) { it.findViewById<View>(R.id.tvNotFoundKeet).isShown }.requireView()
        assertTrue(soybean.findViewById<View>(R.id.tvNotFoundBimari).isShown)
    }

    @Test
    fun dripTabShowsAttributesScheduleAndNote() {
        openCrop("Tomato")
        // Ready only when both schedule rows are laid out, as the assertions read both.
        val tab = tab<DripNutrigationFragment>(2) { rows(it, R.id.recyclerViewDripNutrigation).size == 2 }.requireView()
        assertEquals("Tomato", text(tab, R.id.tvCropTitle))
        assertEquals(listOf("Nitrogen", "Phosphorus", "Potash"),
            rows(tab, R.id.rvDripNutrigationCropAttrib).map { text(it, R.id.tvCropTitle) })
        val first = rows(tab, R.id.recyclerViewDripNutrigation)[0]
        assertEquals("From 1 to 20 days after planting - Establishment", text(first, R.id.tvCropDuration))
        // Each schedule row holds a nested list of fertiliser and rate pairs.
        assertEquals(listOf("Urea" to "1 kg/day", "12:61:00" to "1.5 kg/day"),
            rows(first, R.id.rvDripNutrigationCropAttribList).map { text(it, R.id.tvTitle) to text(it, R.id.tvValue) })
        assertTrue(shadowOf(tab.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
            .contains("Quantities are per acre through drip"))
        assertEquals(View.GONE, tab.findViewById<View>(R.id.tvNodata).visibility)
    }

    @Test
    fun dripTabWithoutDataShowsNoData() {
        openCrop("Soybean")
        val tab = tab<DripNutrigationFragment>(2) { it.findViewById<View>(R.id.tvNodata).isShown }.requireView()
        // Without drip data the schedule list gets no adapter; only tvNodata shows.
        assertNull(tab.findViewById<RecyclerView>(R.id.recyclerViewDripNutrigation).adapter)
    }

    @Test
    fun symptomOpensItsDeficiencyAndGallery() {
        openCrop("Tomato")
        // The first tab is opened and waited on before tab 3 is selected.
        tab<SamanayJankariFragment>(0) { text(it, R.id.tvCropName) == "Tomato" }
        val tab = tab<LakeOfUrwarkFragment>(3) { rows(it, R.id.recyclerViewUrwark).isNotEmpty() }.requireView()
        val deficiency = rows(tab, R.id.recyclerViewUrwark).single()
        assertEquals("Nitrogen deficiency", text(deficiency, R.id.tvCropName))
        deficiency.findViewById<View>(R.id.cardCrop).performClick()

        val symptoms = screen<CropSymptomsDetailFragment>().requireView()
        assertEquals("Tomato", text(symptoms, R.id.tvCropTitle))
        val symptom = rows(symptoms, R.id.recyclerViewKit).single()
        assertEquals("Old leaves turn pale yellow", text(symptom, R.id.tvCropName))
        symptom.findViewById<View>(R.id.cardCrop).performClick()

        val gallery = galleryShows("Old leaves turn pale yellow", 2)
        assertTrue(text(gallery, R.id.tvDescription).contains("Apply urea 20 kg per acre"))
    }

    @Test
    fun roundCropImageOpensTheFullScreenViewer() {
        openCrop("Tomato")
        val tab = tab<SamanayJankariFragment>(0) { text(it, R.id.tvCropName) == "Tomato" }.requireView()
        // The round crop image on this page uses the ivExpertAdvice id, the same id as the support
        // icon on the detail.
        tab.findViewById<View>(R.id.ivExpertAdvice).performClick()

        val viewer = screen<ImageViewFragment>()
        // The viewer gets the image address as crops_img, formed from the backend URL with files/
        // in place of webservices/v1/.
        assertEquals(server.backendUrl.replace("webservices/v1/", "files/crop_tomato.png"),
            viewer.requireArguments().getString("crops_img"))
        val image = viewer.requireView().findViewById<ImageView>(R.id.ivBanner)
        assertTrue(image is TouchImageView)
        // The image loads in the background, so the drawable is polled for.
        waitFor("the image") { image.drawable != null }
        // The picture from the server, not the default_crop shown when the load fails.
        assertNotEquals(R.drawable.default_crop, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun bedDistancesShowUnderTheirOwnLabels() {
        // Sets distance_between_plants_cm to 30 in Tomato's first plantation_chart entry before
        // the app starts.
        changeServerData { it.getAsJsonArray("crop_info")[0].asJsonObject.getAsJsonArray("plantation_chart")[0]
            .asJsonObject.addProperty("distance_between_plants_cm", "30") }
        openCrop("Tomato")
        var tab = tab<SamanayJankariFragment>(0) { text(it, R.id.tvCropName) == "Tomato" }.requireView()
        // The double-bed layout shows the 45 cm column distance and the changed 30 cm plant
        // distance, each under its own label.
        assertEquals(listOf("45 cm", "30 cm"), listOf(R.id.tv_distance_between_columns, R.id.tv_distance_between_plants).map { text(tab, it) })
        home.onBackPressed()
        openTile("Wheat")
        tab = tab<SamanayJankariFragment>(0) { text(it, R.id.tvCropName) == "Wheat" }.requireView()
        // Wheat uses the single-bed layout, whose labels have their own ids.
        assertEquals(listOf("22 cm", "5 cm"),
            listOf(R.id.tv_single_distance_between_columns, R.id.tv_single_distance_between_plants).map { text(tab, it) })
    }

    @Test
    fun generalInfoShowsWithoutChartOrEconomicsAndWithADecimalProduction() {
        // Tomato gets an empty plantation chart and an average production of 25000.5, and Wheat
        // gets no economics entries.
        changeServerData {
            val tomato = it.getAsJsonArray("crop_info")[0].asJsonObject
            tomato.add("plantation_chart", JsonArray())
            tomato.getAsJsonArray("crop_economics")[0].asJsonObject.addProperty("average_production", "25000.5")
            it.getAsJsonArray("crop_info")[1].asJsonObject.add("crop_economics", JsonArray())
        }
        openCrop("Tomato")
        // The page is ready once the decimal production shows.
        var tab = tab<SamanayJankariFragment>(0) { text(it, R.id.tvAverageProduction) == "25000.5" }.requireView()
        // 15 × 25000.5 = 375007.5.
        assertEquals("375007.5", text(tab, R.id.tvGrossIncomeTable))
        // With an empty chart, the llPodhaRopanVidhi section is gone.
        assertEquals(View.GONE, tab.findViewById<View>(R.id.llPodhaRopanVidhi).visibility)
        home.onBackPressed()
        openTile("Wheat")
        tab = tab<SamanayJankariFragment>(0) { text(it, R.id.tvCropName) == "Wheat" }.requireView()
        // With no economics entries, the gross income stays empty.
        assertEquals("", text(tab, R.id.tvGrossIncomeTable))
    }

    @Test
    fun answersForPagesLeftBeforeTheyCameAreDropped() {
        openCrop("Tomato")
        tab<LakeOfUrwarkFragment>(3) { rows(it, R.id.recyclerViewUrwark).isNotEmpty() }
        // A slow network: the pager lets page 0, then page 3 go while their answers are on the way.
        synchronized(server.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(server)) {
            // A ready check of true only needs the page to have a view and to be the pager's
            // current item.
            tab<SamanayJankariFragment>(0) { true }
            tab<LakeOfUrwarkFragment>(3) { true }
            tab<SamanayJankariFragment>(0) { true }
        }
        // After the lock is released, page 0 still ends up showing Tomato's data.
        tab<SamanayJankariFragment>(0) { text(it, R.id.tvCropName) == "Tomato" }
    }

    @Test
    fun backFromTheAdviceOpenedFromHomeStaysOnTheCropDetail() {
        signIn()
        prefs.setString("language", "en")
        home = launch() as HomeActivity
        // Tapping the expert advice entry on home before choosing a crop makes the crop tile below
        // open the advice screen instead of the crop detail.
        home.findViewById<View>(R.id.relative_layout_expert_advice).performClick()
        idleFor(100)
        // The 100 ms idle lets the tap take effect. Then the test waits for the dashboard's crop
        // rows.
        waitFor("the crops") { rows(home.window.decorView, R.id.rvFavouriteCrops).isNotEmpty() }
        rows(home.window.decorView, R.id.rvFavouriteCrops)[0].findViewById<View>(R.id.ivCropImage).performClick()
        screen<ExpertAdviceFragment>()
        home.onBackPressed()
        // Back from that advice screen lands on the crop's detail, not on the dashboard.
        screen<CropDetailFragment>()
    }

    // ---------------------------------------------------------------------------------------

    /** Signs in, starts the app, and taps the dashboard tile of [crop]. */
    private fun openCrop(crop: String, language: String = "en"): CropDetailFragment {
        signIn()
        prefs.setString("language", language)
        // signIn stores crop_add as true, so launch lands on the home activity.
        home = launch() as HomeActivity
        return openTile(crop)
    }

    private fun openTile(crop: String): CropDetailFragment {
        var tile: View? = null
        waitFor("the $crop tile") {
            // Only tiles the list has laid out are searched, so the crop has to be among the
            // visible ones.
            tile = rows(home.window.decorView, R.id.rvFavouriteCrops).firstOrNull { text(it, R.id.tvCropName) == crop }
            tile != null
        }
        tile!!.findViewById<View>(R.id.ivCropImage).performClick()
        // The type the caller expects, CropDetailFragment, is what screen waits for.
        return screen()
    }

    /** Selects tab [position] as a tap on it would, and returns its page once [ready] holds. */
    private inline fun <reified T : Fragment> tab(position: Int, crossinline ready: (View) -> Boolean): T {
        val detail = screen<CropDetailFragment>()
        // Clicking the tab's own view acts as a user tap; the pager then scrolls to the page.
        detail.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!.view.performClick()
        var page: T? = null
        waitFor("tab $position") {
            // The pager tags its pages "f" plus the item id, which for these pages is the
            // position. The lookup returns null until the page exists.
            page = detail.childFragmentManager.findFragmentByTag("f$position") as? T
            // Also requires the pager to have settled on this position, so a page kept alive
            // nearby is not taken for the selected one.
            page?.view?.let { ready(it) } == true &&
                    detail.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem == position
        }
        return page!!
    }

    /** The nav host's current screen, once it is a [T] with its view. */
    private inline fun <reified T : Fragment> screen(): T {
        var current: Fragment? = null
        waitFor(T::class.java.simpleName) {
            val host = home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            // The nav host's primary navigation fragment is the destination on screen now.
            current = host.childFragmentManager.primaryNavigationFragment
            // The view check keeps callers from getting a destination whose view is not created
            // yet.
            current is T && current!!.view != null
        }
        return current as T
    }

    /** Checks the gallery screen: its title, and [count] images paged with the line indicator. */
    private fun galleryShows(title: String, count: Int): View {
        // Returns the gallery's root view for further checks.
        val gallery = screen<ImageViewListFragment>().requireView()
        assertEquals(title, text(gallery, R.id.tvTitle))
        val pager = gallery.findViewById<RecyclerView>(R.id.recyclerImageList)
        // count is what the adapter holds, not how many pages are laid out.
        assertEquals(count, pager.adapter!!.itemCount)
        // Only the first item decoration is checked.
        assertTrue(pager.getItemDecorationAt(0) is LinePagerIndicatorDecoration)
        waitFor("the gallery images") {
            // Waits until the first laid-out page's image has loaded a drawable.
            rows(gallery, R.id.recyclerImageList).firstOrNull()?.findViewById<TouchImageView>(R.id.imPager)?.drawable != null
        }
        return gallery
    }

    private fun rows(parent: View, list: Int): List<View> {
        // Returns an empty list when the parent has no view with that id, so callers can poll
        // before the list exists.
        val recycler = parent.findViewById<RecyclerView?>(list) ?: return emptyList()
        // Only the laid-out children are returned, not every item in the adapter.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun text(parent: View, id: Int) = parent.findViewById<TextView>(id).text.toString()

    /** Like waitUntil, but lets the main looper's clock run too, for layout frames and page scrolls. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Checks first, so a condition that already holds returns without idling.
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Each round moves the looper clock 50 ms and sleeps 10 ms of real time so the backend
            // can answer; it gives up after 15 seconds.
            idleFor(50)
            Thread.sleep(10)
        }
    }
}
