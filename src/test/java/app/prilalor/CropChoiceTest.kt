/*
 * Drives the crop chooser, AddMoreCrops, which launch reaches when signIn stores crop_add as false
 * and which the dashboard's more-crops view opens with isFromMain set. The grid lists 12 crops in
 * three columns. A tile counts as selected when its rvCropBackground view has a background, and
 * the farmer's three crops start selected. Next saves the choice and then either opens
 * HomeActivity or, when opened from the dashboard, only finishes. Ten crops is the most the grid
 * allows, and leaving it with none chosen brings up an error dialog.
 */
package app.prilalor

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.ui.activity.AddMoreCrops
import app.prilalor.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Choosing crops (AddMoreCrops), first time from the launcher and again from the dashboard. */
class CropChoiceTest : AppTest() {

    @Test
    fun chosenCropsAreSavedAndHomeOpens() {
        // crop_add false makes the launcher route to the crop chooser rather than home.
        signIn(cropsChosen = false)
        val screen = launch() as AddMoreCrops
        val grid = grid(screen)
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        // Tile 0's name is in Hindi because no language preference is set in this test.
        assertEquals("टमाटर", tile(grid, 0).findViewById<TextView>(R.id.tvCropName).text.toString())
        // The farmer's crops (Tomato, Wheat, Soybean) come preselected.
        assertEquals(listOf(0, 4, 6), (0 until 12).filter { tile(grid, it).background != null })

        tile(grid, 1).performClick() // Onion
        assertNotNull(tile(grid, 1).background)
        screen.findViewById<View>(R.id.btNext).performClick()
        // crop_add turns true only after the save, so it is polled rather than read once.
        waitUntil("crops saved") { prefs.getBoolean("crop_add") }

        val home = next(screen)
        assertTrue(home is HomeActivity)
        // The chooser finishes itself after starting home, so back does not return to it.
        assertTrue(screen.isFinishing)
        val dashboard = home.findViewById<RecyclerView>(R.id.rvFavouriteCrops)
        // Three preselected crops plus the one tapped make four on the dashboard.
        waitUntil("the four crops on the dashboard") { dashboard.adapter?.itemCount == 4 }
    }

    @Test
    fun theEleventhCropIsRefused() {
        signIn(cropsChosen = false)
        val screen = launch() as AddMoreCrops
        val grid = grid(screen)
        listOf(1, 2, 3, 5, 7, 8, 9).forEach { tile(grid, it).performClick() } // 3 + 7 = 10

        // The eleventh tap is refused with a dialog instead of being selected.
        tile(grid, 10).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(screen.getString(R.string.hint_max_item_selection),
            dialog.findViewById<TextView>(R.id.dialogNameEt).text.toString())
        assertNull(tile(grid, 10).background)
        // Still exactly ten selected: the refused tile changed nothing.
        assertEquals(10, (0 until 12).count { tile(grid, it).background != null })
        dialog.findViewById<View>(R.id.dialOkayBtn).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun nextWithNoCropChosenShowsTheError() {
        signIn(cropsChosen = false)
        val screen = launch() as AddMoreCrops
        val grid = grid(screen)
        // Tapping the three preselected tiles clears them, leaving no crop chosen.
        listOf(0, 4, 6).forEach { tile(grid, it).performClick() }

        screen.findViewById<View>(R.id.btNext).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(screen.getString(R.string.select_minimum_crops),
            dialog.findViewById<TextView>(R.id.dialogNameEt).text.toString())
        // 500 ms of looper time, so a delayed save or navigation would have shown by now.
        idleFor(500)
        assertFalse(prefs.getBoolean("crop_add"))
        assertFalse(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun addingCropsFromTheDashboardReturnsToIt() {
        signIn()
        val home = launch()
        home.findViewById<View>(R.id.tvMoreCrops).performClick()
        // Peeks at the intent without taking it, so next can still start the chooser.
        assertTrue(shadowOf(home).peekNextStartedActivity().getBooleanExtra("isFromMain", false))
        val screen = next(home) as AddMoreCrops
        val grid = grid(screen)

        tile(grid, 1).performClick()
        screen.findViewById<View>(R.id.btNext).performClick()
        // Opened from the dashboard, the chooser finishes itself and starts no other activity.
        waitUntil("back to the dashboard") { screen.isFinishing }
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    private fun grid(screen: AddMoreCrops): RecyclerView {
        val grid = screen.findViewById<RecyclerView>(R.id.rvHomeCropsList)
        // Waits for all 12 crops, so tile positions 0 to 11 exist.
        waitUntil("the crop list") { grid.adapter?.itemCount == 12 }
        return grid
    }

    /** The tile at [position], scrolled into view as the user would. */
    private fun tile(grid: RecyclerView, position: Int): View {
        // A holder exists only for a position that is laid out, so the grid is scrolled first.
        grid.scrollToPosition(position)
        // 100 ms of looper time lets the scroll lay the tile out before its holder is read.
        idleFor(100)
        return grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.rvCropBackground)
    }
}
