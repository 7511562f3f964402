/*
 * Walks the product catalogue opened from Home, checking categories, product lists, the detail
 * pager, wishlist hearts and call intents against the seeded backend. openCatalog stores the
 * screen in catalog. Every helper then reads the views of whichever fragment sits in
 * nav_products_catalog, through current and view. titles and row scroll the lists the way a user
 * would, so rows off screen are found. settle polls a condition while driving the main thread, so
 * each check on loaded data waits rather than reading at one instant. Product names are the
 * companion's constants.
 */
package app.prilalor

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.ui.activity.ProductCatalogActivity
import app.prilalor.ui.activity.VendorNotificationActivity
import app.prilalor.ui.fragments.PriceFragment
import app.prilalor.ui.fragments.ProductCategoryFragment
import app.prilalor.ui.fragments.ProductDetailFragment
import app.prilalor.ui.fragments.ProductFavFragment
import app.prilalor.ui.fragments.ProductListFragment
import app.prilalor.ui.fragments.TestDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The vendor's product catalogue, the wishlist and calling the vendor: from Home's
 * catalogue card, as the seeded farmer (wishlist: DAP) reading the app in English.
 */
class ProductCatalogTest : AppTest() {

    /**
     * Set by openCatalog; every test calls it before any helper, or reading this lateinit throws.
     */
    private lateinit var catalog: ProductCatalogActivity

    @Test
    fun catalogueBrowsesCategoriesProductsAndThePager() {
        openCatalog()
        assertEquals("12, Mandi Road, Sanwer Indore 453551", text(catalog.findViewById(R.id.tv2)))
        assertEquals("+91-9425012345", text(catalog.findViewById(R.id.tv3)))
        val icon = (catalog.getDrawable(R.mipmap.ic_launcher) as BitmapDrawable).bitmap
        // Waits until the image view no longer shows the launcher icon's bitmap, meaning another
        // image has replaced it.
        settle("the logo") { !(logo() as BitmapDrawable).bitmap.sameAs(icon) }
        // Categories are expected in this exact order, all of them, including any reached only by
        // scrolling.
        settle("categories") { titles(R.id.rvProductCategory) == listOf("Seeds", "Fertilizers", "Crop protection", "Farm tools") }

        row(R.id.rvProductCategory, "Fertilizers").performClick()
        settle("fertilizers") { current() is ProductListFragment && products() == listOf(VERMICOMPOST, DAP) }
        // The chip strip in rvProduct_category marks the chosen category with a background; the
        // others have none.
        assertNotNull(chip("Fertilizers").background)
        row(R.id.rvProduct_category, "Seeds").performClick()
        settle("seeds") { products() == listOf(TOMATO, WHEAT, ONION) }
        assertNotNull(chip("Seeds").background)
        assertNull(chip("Fertilizers").background)
        val spinner = view<Spinner>(R.id.spinner_sub_category)
        // "All" comes first, so position 1 is vegetable seeds and position 2 is cereal seeds.
        assertEquals(listOf("All", "Vegetable seeds", "Cereal seeds"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        spinner.setSelection(1)
        settle("vegetable seeds") { products() == listOf(TOMATO, ONION) }

        // The pager is built from the filtered list (tomato, onion), so previous from onion leads
        // to tomato.
        row(R.id.rvProductList, ONION).performClick()
        settle("the pager") { current() is TestDetailFragment && page() == ONION }
        view<View>(R.id.btnprevious).performClick()
        settle("previous") { page() == TOMATO }
        view<View>(R.id.btnforward).performClick()
        settle("next") { page() == ONION }

        pressBack()
        settle("back to the list") { current() is ProductListFragment && products() == listOf(TOMATO, ONION) }
        // Going back keeps both the subcategory choice and the chosen chip.
        assertEquals(1, view<Spinner>(R.id.spinner_sub_category).selectedItemPosition)
        assertNotNull(chip("Seeds").background)
        pressBack()
        settle("back to the categories") { current() is ProductCategoryFragment && titles(R.id.rvProductCategory).isNotEmpty() }

        tab(R.id.nav_price)
        settle("payments") { current() is PriceFragment }
        tab(R.id.navigation_product_category)
        settle("categories again") { current() is ProductCategoryFragment }
        catalog.findViewById<View>(R.id.imageview_notification).performClick()
        // The intent's class name is checked without launching the started screen.
        assertEquals(VendorNotificationActivity::class.java.name, shadowOf(catalog).nextStartedActivity.component!!.className)
    }

    @Test
    fun categoryWithoutProductsShowsNoData() {
        openCatalog()
        settle("categories") { titles(R.id.rvProductCategory).contains("Farm tools") }
        row(R.id.rvProductCategory, "Farm tools").performClick()
        // Farm tools has no products, so the no-data layout shows, the spinner is hidden and the
        // list has no rows.
        settle("no data") { current() is ProductListFragment && shown(view(R.id.relativelayout_no_data)) }
        assertFalse(view<Spinner>(R.id.spinner_sub_category).isShown)
        assertEquals(0, view<RecyclerView>(R.id.rvProductList).childCount)
    }

    @Test
    fun heartsFollowTheWishlistAndFavouritesOpenTheDetail() {
        openCatalog()
        openCategory("Seeds")
        settle("seeds") { products() == listOf(TOMATO, WHEAT, ONION) }
        // Tomato is not in the seeded wishlist, whose only item is DAP.
        assertFalse(liked(heart(row(R.id.rvProductList, TOMATO))))
        heart(row(R.id.rvProductList, TOMATO)).performClick()
        // The row is looked up again on each poll, because its views may be rebound when the heart
        // changes.
        settle("added in the list") { liked(heart(row(R.id.rvProductList, TOMATO))) }

        row(R.id.rvProductList, TOMATO).performClick()
        settle("the pager") { current() is TestDetailFragment && page() == TOMATO }
        // The pager shows the heart state set in the list.
        assertTrue(liked(heart(pageRow())))
        heart(pageRow()).performClick()
        settle("removed in the pager") { !liked(heart(pageRow())) }
        heart(pageRow()).performClick()
        settle("added in the pager") { liked(heart(pageRow())) }

        tab(R.id.nav_fav)
        // The seeded DAP comes first, then the newly added tomato.
        settle("favourites") { current() is ProductFavFragment && titles(R.id.rvProductList) == listOf(DAP, TOMATO) }
        // The favourite row shows its category path as "category > subcategory".
        assertEquals("Seeds > Vegetable seeds", text(row(R.id.rvProductList, TOMATO).findViewById(R.id.textview_category)))
        assertTrue(liked(heart(row(R.id.rvProductList, DAP))) && liked(heart(row(R.id.rvProductList, TOMATO))))
        row(R.id.rvProductList, TOMATO).performClick()
        settle("the favourite's detail") { current() is ProductDetailFragment }
        assertEquals(TOMATO, text(view(R.id.textview_product_name)))
        assertEquals("450", text(view(R.id.textview_amount)))
        assertTrue(liked(view(R.id.imageview_favourite)))
        view<View>(R.id.imageview_favourite).performClick()
        settle("removed in the detail") { !liked(view(R.id.imageview_favourite)) }
        view<View>(R.id.imageview_favourite).performClick()
        settle("added in the detail") { liked(view(R.id.imageview_favourite)) }
    }

    @Test
    fun removingAFavourite() {
        openCatalog()
        tab(R.id.nav_fav)
        settle("favourites") { current() is ProductFavFragment && titles(R.id.rvProductList) == listOf(DAP) }
        heart(row(R.id.rvProductList, DAP)).performClick()
        // The row stays in the list with an empty heart; it drops out only when the tab is opened
        // again.
        settle("removed") { !liked(heart(row(R.id.rvProductList, DAP))) }

        tab(R.id.navigation_product_category)
        settle("categories") { current() is ProductCategoryFragment && titles(R.id.rvProductCategory).isNotEmpty() }
        tab(R.id.nav_fav)
        settle("an empty wishlist") { current() is ProductFavFragment && shown(view(R.id.relativelayout_no_data)) }
        assertEquals(0, view<RecyclerView>(R.id.rvProductList).childCount)
    }

    @Test
    fun backFromAFavouritesDetail() {
        openCatalog()
        tab(R.id.nav_fav)
        settle("favourites") { current() is ProductFavFragment && titles(R.id.rvProductList) == listOf(DAP) }
        row(R.id.rvProductList, DAP).performClick()
        settle("the favourite's detail") { current() is ProductDetailFragment && text(view(R.id.textview_product_name)) == DAP }
        // Back from a favourite's detail returns to favourites, not to the categories.
        pressBack()
        settle("favourites again") { current() is ProductFavFragment && titles(R.id.rvProductList) == listOf(DAP) }
    }

    @Test
    fun callDialsTheVendor() {
        openCatalog()
        // The bottom bar's call item dials straight away. assertCalled consumes the intent it
        // started.
        tab(R.id.navigation_call)
        assertCalled()

        openCategory("Crop protection")
        settle("products") { products() == listOf(NEEM_OIL) }
        row(R.id.rvProductList, NEEM_OIL).performClick()
        settle("the pager") { current() is TestDetailFragment && page() == NEEM_OIL }
        // The call button of the page that fills the pager.
        pageRow().findViewById<View>(R.id.relative_call).performClick()
        assertCalled()

        tab(R.id.nav_fav)
        settle("favourites") { current() is ProductFavFragment && titles(R.id.rvProductList) == listOf(DAP) }
        row(R.id.rvProductList, DAP).performClick()
        settle("the favourite's detail") { current() is ProductDetailFragment }
        view<View>(R.id.relative_call).performClick()
        assertCalled()
    }

    @Test
    fun quickSubcategoryChangesShowTheLastOnes() {
        openCatalog()
        openCategory("Seeds")
        settle("seeds") { products() == listOf(TOMATO, WHEAT, ONION) }
        // Two picks before the first answer is in, as on a slow network: the spinner tells its
        // listener of each.
        val spinner = view<Spinner>(R.id.spinner_sub_category)
        // The listener is called directly twice, so both requests are in flight at once. Only the
        // answer for the later pick may show.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView, 1, 1)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView, 2, 2)
        settle("cereal seeds") { products() == listOf(WHEAT) }
        // A second of further idling shows that a late answer for position 1 does not replace the
        // cereal list.
        idleFor(1000)
        assertEquals(listOf(WHEAT), products())
    }

    @Test
    fun leavingBeforeTheVendorArrives() {
        signIn()
        prefs.setString("language", "en")
        val home = launch()
        home.findViewById<CardView>(R.id.cardview_products_catalog).performClick()
        // The back icon, tapped before the vendor's answer is in; the system then closes the screen.
        val screen = Robolectric.buildActivity(ProductCatalogActivity::class.java, shadowOf(home).nextStartedActivity).create().start().resume()
        screen.get().findViewById<View>(R.id.floatingactionbutton_products_catalog).performClick()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        // About a second of sleeping and idling after the screen is destroyed, so the pending
        // vendor answer arrives afterwards. The test passes if nothing throws.
        repeat(40) { Thread.sleep(25); idleFor(17) }
    }

    @Test
    fun callWithoutThePermissionAsksForIt() {
        openCatalog()
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        tab(R.id.navigation_call)
        // Records the first request, so later requests can be told apart by identity.
        val asked = askedToCall()
        tab(R.id.nav_fav)
        settle("favourites") { current() is ProductFavFragment && titles(R.id.rvProductList) == listOf(DAP) }
        row(R.id.rvProductList, DAP).performClick()
        settle("the favourite's detail") { current() is ProductDetailFragment }
        view<View>(R.id.relative_call).performClick()
        // The detail's call button made a new request instead of placing a call.
        assertNotSame(asked, askedToCall())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        view<View>(R.id.relative_call).performClick()
        assertCalled()
        // The pager's call, refused again.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        tab(R.id.navigation_product_category)
        openCategory("Seeds")
        settle("seeds") { products() == listOf(TOMATO, WHEAT, ONION) }
        row(R.id.rvProductList, TOMATO).performClick()
        settle("the pager") { current() is TestDetailFragment && page() == TOMATO }
        // The last request before the pager's tap; assertNotSame then shows that the tap made a
        // new one.
        val inDetail = shadowOf(catalog).lastRequestedPermission
        pageRow().findViewById<View>(R.id.relative_call).performClick()
        assertNotSame(inDetail, askedToCall())
    }

    /** No call placed, the permission asked for instead. */
    private fun askedToCall(): Any {
        // The ?. lets a screen that started nothing pass. Reading nextStartedActivity also
        // consumes it.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(catalog).nextStartedActivity?.action)
        val request = shadowOf(catalog).lastRequestedPermission
        // The request must ask for CALL_PHONE and nothing else. A null request fails here, because
        // null never equals the list.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request?.requestedPermissions?.toList())
        return request
    }

    /** Home's catalogue card, once the vendor header and the categories have loaded. */
    private fun openCatalog() {
        signIn()
        prefs.setString("language", "en")
        val home = launch()
        home.findViewById<CardView>(R.id.cardview_products_catalog).performClick()
        catalog = next(home) as ProductCatalogActivity
        // Returns only once the vendor's name is in the header and the category list has rows.
        settle("vendor header") { text(catalog.findViewById(R.id.tv1)) == "Kisan Seva Kendra" }
        settle("categories") { titles(R.id.rvProductCategory).isNotEmpty() }
    }

    private fun openCategory(title: String) {
        // The categories may still be loading, for example just after a tab switch.
        settle("categories") { titles(R.id.rvProductCategory).contains(title) }
        row(R.id.rvProductCategory, title).performClick()
    }

    private fun assertCalled() {
        // Declared non-null, so a screen that started nothing fails here with a
        // NullPointerException.
        val call: Intent = shadowOf(catalog).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The dialled number carries neither the "+91-" prefix shown in the header nor any dashes.
        assertEquals("tel:9425012345", call.dataString)
    }

    private fun logo() = catalog.findViewById<ImageView>(R.id.imageView_catalog).drawable

    private fun current(): Fragment? = catalog.supportFragmentManager.findFragmentById(R.id.nav_products_catalog)

    /**
     * Throws when no fragment or fragment view exists yet. Inside settle, runCatching turns that
     * into "not done".
     */
    private fun <T : View> view(id: Int): T = current()!!.requireView().findViewById(id)

    private fun text(view: TextView) = view.text.toString()

    private fun tab(id: Int) {
        // The id is looked up inside the bottom navigation view only.
        catalog.findViewById<View>(R.id.navigation).findViewById<View>(id).performClick()
    }

    /** The back key as the device delivers it, to the focused view first. */
    private fun pressBack() {
        // A full down and up pair, as a hardware key sends it.
        catalog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        catalog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /**
     * Only the children attached right now, so only the rows currently on screen.
     */
    private fun rows(list: Int): List<View> = view<RecyclerView>(list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /** The titles a user reads scrolling [list] down to its end; it is left at its top. */
    private fun titles(list: Int): List<String> {
        val rv = view<RecyclerView>(list)
        // Drops the titles read twice in the overlaps and keeps first-seen order; equal titles on
        // different rows also count once.
        val seen = LinkedHashSet<String>()
        // Scrolling half a height makes each screenful overlap the last, so no row is skipped.
        // more is read before the scroll, so once the end is reached the last screenful has
        // already been collected. Example: with 6 rows and 3 on screen, the loop reads rows 1–3,
        // 2–4, 3–5 and 4–6.
        do {
            rows(list).forEach { seen.add(text(it.findViewById(R.id.textview_title))) }
            val more = rv.canScrollVertically(1)
            rv.scrollBy(0, rv.height / 2)
        } while (more)
        // Scrolls back to the top, so the next row or titles call starts from the first row.
        while (rv.canScrollVertically(-1)) rv.scrollBy(0, -rv.height)
        return seen.toList()
    }

    /** The row of [list] titled [title], scrolled to as a user would. */
    private fun row(list: Int, title: String): View {
        val rv = view<RecyclerView>(list)
        // Scans the visible rows, then scrolls down half a height at a time. The list is left at
        // the matching row. Reaching the bottom without a match throws, which inside settle counts
        // as "not done".
        while (true) {
            rows(list).firstOrNull { text(it.findViewById(R.id.textview_title)) == title }?.let { return it }
            if (!rv.canScrollVertically(1)) throw NoSuchElementException(title)
            rv.scrollBy(0, rv.height / 2)
        }
    }

    private fun products() = titles(R.id.rvProductList)

    private fun chip(title: String): TextView = row(R.id.rvProduct_category, title).findViewById(R.id.textview_title)

    private fun heart(row: View): ImageView = row.findViewById(R.id.imageview_favourite)

    private fun liked(heart: ImageView) = shadowOf(heart.drawable).createdFromResId == R.drawable.ic_heart_unliked

    /** The pager's page that fills the screen (its neighbours show only at the edges). */
    private fun pageRow(): View {
        val pager = view<RecyclerView>(R.id.rvProductList)
        // Picks the child with the widest visible part, min(right, width) − max(left, 0). Example:
        // in a 1080 px pager, a child at −900..180 shows 180 px and one at 180..1260 shows 900 px,
        // so the second is chosen.
        return rows(R.id.rvProductList).maxByOrNull { minOf(it.right, pager.width) - maxOf(it.left, 0) }!!
    }

    private fun page() = text(pageRow().findViewById(R.id.textview_product_name))

    /** Runs the main thread a frame at a time, the backend answering, until [done] holds. */
    private fun settle(what: String, done: () -> Boolean) {
        // Gives up after 15 s. A condition that throws counts as false.
        val end = System.currentTimeMillis() + 15_000
        while (!runCatching(done).getOrDefault(false)) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Sleeping lets the backend's threads answer; idling then runs about one frame of the
            // main looper.
            Thread.sleep(20)
            idleFor(17)
        }
    }

    /**
     * These are the exact titles shown. Lists are compared with them in display order.
     */
    private companion object {
        const val TOMATO = "Hybrid tomato seeds (10 g)"
        const val WHEAT = "Sharbati wheat seed (40 kg)"
        const val ONION = "Onion seeds (500 g)"
        const val VERMICOMPOST = "Vermicompost (50 kg)"
        const val DAP = "DAP (50 kg)"
        const val NEEM_OIL = "Neem oil (1 L)"
    }
}
