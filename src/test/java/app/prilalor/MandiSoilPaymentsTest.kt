/*
 * Walks three features from the launched HomeActivity against the running backend. It covers the
 * mandi rate screens with their variety, quality, date, category and crop filters, the soil test
 * request with a photo or PDF attached, and the payments ledger with its bill download. Each test
 * starts from home, which signs in, sets English and waits for the dashboard, then moves between
 * screens by bottom navigation or taps and reads the current fragment with screen. Outside apps
 * are stood in for with Robolectric shadows, result intents handed back by receiveResult,
 * registered streams and small providers. Waits go through settle, and files the server stored are
 * fetched over HTTP by download.
 */
package app.prilalor

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.ui.activity.HomeActivity
import app.prilalor.ui.fragments.AddMoreCropFragment
import app.prilalor.ui.fragments.DashboardFragment
import app.prilalor.ui.fragments.ImageViewFragment
import app.prilalor.ui.fragments.MandiDetailsFragment
import app.prilalor.ui.fragments.PriceFragment
import app.prilalor.ui.fragments.SoilTestingFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textview.MaterialTextView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

/** Mandi rates, the soil test request and the payments ledger: from the launcher, against the backend. */
class MandiSoilPaymentsTest : AppTest() {

    // Mandi rates of one crop --------------------------------------------------------------

    @Test
    fun dashboardMandiTileShowsTheRatesAndAsksAgainOnEveryFilter() {
        val home = home()
        val mandi = openTomatoRates(home)
        val view = mandi.requireView()
        // Both spinners fill from server answers, so the test waits until each has at least one
        // title before reading them.
        settle("the filters") { titles(view.findViewById(R.id.spvariety)).isNotEmpty() && titles(view.findViewById(R.id.spquality)).isNotEmpty() }
        // The date field opens on the latest date with rates, the same day the dashboard tile
        // showed.
        assertEquals("2024-11-20", view.findViewById<EditText>(R.id.edittext_date).text.toString())
        assertEquals("Tomato", view.findViewById<TextView>(R.id.tvCropTitle).text.toString())
        assertEquals(listOf("Hybrid", "Desi"), titles(view.findViewById(R.id.spvariety)))
        assertEquals(listOf("Best", "Medium", "Low"), titles(view.findViewById(R.id.spquality)))
        // Hybrid, best quality, that day: one mandi.
        settle("hybrid rates") { rates(view) == listOf("Indore ₹1200 ₹1800") }

        // Index 1 is "Desi"; quality is still "Best", for which that day has no desi rates.
        view.findViewById<Spinner>(R.id.spvariety).setSelection(1)
        settle("no desi rates of best quality") { notFound(view) }
        // Index 1 of the quality list is "Medium", and the change asks the server again.
        view.findViewById<Spinner>(R.id.spquality).setSelection(1)
        settle("desi rates of medium quality") { rates(view) == listOf("Dewas ₹900 ₹1400") }

        view.findViewById<ImageView>(R.id.ivExpertAdvice).performClick()
        settle("image viewer") { screen(home) is ImageViewFragment }
        // The expert advice image opens in the viewer by the crop image path passed as the
        // "crops_img" argument.
        assertTrue(screen(home).requireArguments().getString("crops_img")!!.endsWith("/files/crop_tomato.png"))
    }

    @Test
    fun aDateWithoutRatesShowsNotFound() {
        val view = openTomatoRates(home()).requireView()
        settle("latest rates") { rates(view) == listOf("Indore ₹1200 ₹1800") }
        // DatePickerDialog months count from zero, so 10 is November: this picks 2024-11-19, and
        // the field later reads "2024-11-25" for day 25.
        pickDate(view, 2024, 10, 19)
        settle("rates of the day before") { rates(view) == listOf("Indore ₹1100 ₹1700") }
        pickDate(view, 2024, 10, 25)
        settle("no rates that day") { notFound(view) }
        assertEquals("2024-11-25", view.findViewById<EditText>(R.id.edittext_date).text.toString())
    }

    // All mandi rates ----------------------------------------------------------------------

    @Test
    fun viewAllMandiRatesFiltersByCategoryAndCropAndOpensACrop() {
        val home = home()
        screen(home).requireView().findViewById<TextView>(R.id.tvMoreMandiCrops).performClick()
        settle("view all") { screen(home) is AddMoreCropFragment }
        val view = screen(home).requireView()
        val category = view.findViewById<Spinner>(R.id.spcategory)
        val crop = view.findViewById<Spinner>(R.id.spcrop)
        settle("vegetables") {
            // Four categories are offered, and the crop spinner starts with the first one's six
            // crops.
            titles(category).size == 4 && titles(crop) == listOf("Tomato", "Onion", "Potato", "Chilli", "Brinjal", "Garlic")
        }
        settle("tomato tile") { tiles(view) == listOf("Tomato 900 1800 2024/11/20") }

        category.setSelection(1)
        // Changing the category reloads both the crop list and the tiles below it.
        settle("cereal crops") { titles(crop) == listOf("Wheat", "Maize", "Rice") && tiles(view) == listOf("Wheat 2450 3400 2024/11/20") }
        crop.setSelection(1)
        // A crop without rates still gets a tile, showing 0 for both prices and an empty date,
        // which leaves the trailing space after the join.
        settle("maize, no rates yet") { tiles(view) == listOf("Maize 0 0 ") }
        crop.setSelection(0)
        settle("wheat tile") { tiles(view) == listOf("Wheat 2450 3400 2024/11/20") }

        // row needs the tile to be laid out; the !! fails the test if position 0 is not on screen.
        row(view.findViewById(R.id.rvMandiRate1), 0)!!.findViewById<View>(R.id.cardMandi).performClick()
        settle("wheat rates") { screen(home) is MandiDetailsFragment }
        val rates = screen(home).requireView()
        assertEquals("Wheat", rates.findViewById<TextView>(R.id.tvCropTitle).text.toString())
        assertEquals("2024-11-20", rates.findViewById<EditText>(R.id.edittext_date).text.toString())
        settle("sharbati rates") { rates(rates) == listOf("Ujjain ₹2800 ₹3400") }
    }

    @Test
    fun viewAllLeftBeforeItsRatesArriveDropsThem() {
        val home = home()
        // The child manager of the nav host holds the shown fragment, so its transactions are the
        // ones run by hand below.
        val host = home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        screen(home).requireView().findViewById<TextView>(R.id.tvMoreMandiCrops).performClick()
        // executePendingTransactions runs the navigation now, so the back press comes before the
        // rates answer can arrive.
        host.executePendingTransactions() // open, and asking for the rates
        assertTrue(screen(home) is AddMoreCropFragment)
        home.onBackPressed()
        host.executePendingTransactions()
        // settle keeps the clock and backend running, so the late rates answer arrives after the
        // fragment has left, and the dashboard must be the shown screen on each of the rounds
        // settle counts.
        settle("the dashboard, the rates come") { screen(home) is DashboardFragment }
    }

    // Soil test request --------------------------------------------------------------------

    @Test
    fun soilTestWithACameraPhotoIsSentAndTheScreenCloses() {
        val home = home()
        val soil = openTab(home, R.id.navigation_soil_test, SoilTestingFragment::class.java).requireView()
        // The form opens filled from the signed-in farmer's name and number.
        assertEquals("Ramesh Patel", soil.findViewById<EditText>(R.id.etName).text.toString())
        assertEquals(FARMER, soil.findViewById<EditText>(R.id.etMobileNo).text.toString())
        // A camera app is installed.
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        // The filter is what lets the app's ACTION_IMAGE_CAPTURE intent resolve to an installed
        // activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })

        mountSharedStorage()
        chooseInFileDialog(soil, 0)
        // Item 1 of the photo dialog is the camera; item 0, used in the gallery test, is the
        // gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        settle("camera") { shadowOf(home).peekNextStartedActivityForResult() != null }
        // nextStartedActivityForResult takes the intent off the queue after the peek above saw it.
        val capture = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output Uri comes from the app's FileProvider authority, not a plain file path.
        assertEquals("app.prilalor.provider", output.authority)
        // The camera writes the photo where it was asked to, and returns.
        val photo = File(Environment.getExternalStorageDirectory(), "Pictures/PrilalorAgro/" + output.lastPathSegment)
        photo.writeBytes(JPEG)
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, Intent())
        settle("photo shown") { soil.findViewById<View>(R.id.ivSelectedImage).visibility == View.VISIBLE }
        assertEquals(photo.absolutePath, soil.findViewById<TextView>(R.id.tvFilePath).text.toString())

        // The server stores the upload under "soiltest1_" followed by the file's own name.
        sendSoilTest(home, soil, JPEG, "soiltest1_" + photo.name)
    }

    @Test
    fun soilTestWithAPdfFromTheFileDialogIsSent() {
        val home = home()
        val soil = openTab(home, R.id.navigation_soil_test, SoilTestingFragment::class.java).requireView()
        chooseInFileDialog(soil, 1)
        settle("document picker") { shadowOf(home).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(home).nextStartedActivityForResult.intent
        // The result was started through a chooser, which carries the real picker intent in
        // EXTRA_INTENT.
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("application/pdf", picker.type)
        // The documents provider hands back the chosen PDF.
        val pdf = "%PDF-1.4 soil report\n%%EOF\n".toByteArray()
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/soil_report.pdf")
        // Once registered, opening this Uri through the content resolver yields these bytes.
        shadowOf(home.contentResolver).registerInputStream(uri, ByteArrayInputStream(pdf))
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        // The app copies the chosen PDF into a Prilalor folder, and the path field shows that
        // copy.
        settle("pdf chosen") { soil.findViewById<TextView>(R.id.tvFilePath).text.endsWith("/Prilalor/soil_report.pdf") }
        // A PDF brings no image preview; only photos show ivSelectedImage.
        assertEquals(View.GONE, soil.findViewById<View>(R.id.ivSelectedImage).visibility)

        sendSoilTest(home, soil, pdf, "soiltest1_soil_report.pdf")
    }

    @Test
    fun soilTestWithAGalleryPhotoIsSent() {
        val home = home()
        val soil = openTab(home, R.id.navigation_soil_test, SoilTestingFragment::class.java).requireView()
        mountSharedStorage()
        chooseInFileDialog(soil, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        settle("gallery") { shadowOf(home).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The gallery hands back a media item, whose file MediaStore knows.
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0007.jpg")
        photo.parentFile!!.mkdirs()
        photo.writeBytes(JPEG)
        val entry = Uri.parse("content://media/external/images/media/7")
        // The gallery's media Uri is mapped to the real file, and Gallery is then registered under
        // the MediaStore authority to answer for it.
        Gallery.files[entry] = photo
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(entry))
        // For a gallery photo the field shows the file's own path, not a copy.
        settle("photo chosen") { soil.findViewById<TextView>(R.id.tvFilePath).text.toString() == photo.path }
        assertEquals(View.VISIBLE, soil.findViewById<View>(R.id.ivSelectedImage).visibility)

        sendSoilTest(home, soil, JPEG, "soiltest1_IMG_0007.jpg")
    }

    @Test
    fun aPdfFromADocumentsProviderKeepsItsName() {
        val home = home()
        val soil = openTab(home, R.id.navigation_soil_test, SoilTestingFragment::class.java).requireView()
        val pdf = "%PDF-1.4 soil report\n%%EOF\n".toByteArray()
        // The document id names no file, so the name can only come from the Documents provider's
        // DISPLAY_NAME query.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A31")
        Robolectric.setupContentProvider(Documents::class.java, uri.authority)
        shadowOf(home.contentResolver).registerInputStream(uri, ByteArrayInputStream(pdf))
        pickPdf(home, soil, uri)
        settle("pdf chosen") { soil.findViewById<TextView>(R.id.tvFilePath).text.isNotEmpty() }
        val copy = File(soil.findViewById<TextView>(R.id.tvFilePath).text.toString())
        // Only the folder and file name are compared, since the rest of the path depends on the
        // test's storage.
        assertEquals("Prilalor/soil_report.pdf", copy.parentFile!!.name + "/" + copy.name)
        // The copy holds exactly the bytes the provider stream gave.
        assertTrue(pdf.contentEquals(copy.readBytes()))
    }

    @Test
    fun aPdfThatCannotBeReadIsNotSent() {
        val home = home()
        val soil = openTab(home, R.id.navigation_soil_test, SoilTestingFragment::class.java).requireView()
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/soil_report.pdf")
        shadowOf(home.contentResolver).registerInputStreamSupplier(uri) {
            // Every read throws, so copying the PDF fails partway through.
            object : InputStream() { override fun read(): Int = throw IOException("the download is gone") }
        }
        pickPdf(home, soil, uri)
        idleFor(500)
        // After the failed copy the path field stays empty, so nothing is left to send.
        assertEquals("", soil.findViewById<TextView>(R.id.tvFilePath).text.toString())
        soil.findViewById<View>(R.id.btnSend).performClick()
        // Send then refuses with the same message as when no file was chosen.
        assertEquals(app.getString(R.string.please_select_file), ShadowToast.getTextOfLatestToast())
    }

    private fun pickPdf(home: HomeActivity, soil: View, uri: Uri) {
        chooseInFileDialog(soil, 1)
        settle("document picker") { shadowOf(home).peekNextStartedActivityForResult() != null }
        // The Uri is handed back as the result's data, as a document picker would return it.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The downloads' documents provider: it names each document "soil_report.pdf". */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query, whatever its arguments, gets the same one-row cursor with only the display
         * name column.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("soil_report.pdf")) }
        override fun getType(uri: Uri) = "application/pdf"
        /**
         * The provider is read-only: inserts give no Uri, deletes and updates touch 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Send → the server's message and back to the dashboard; the server holds the file sent. */
    private fun sendSoilTest(home: HomeActivity, soil: View, file: ByteArray, stored: String) {
        soil.findViewById<View>(R.id.btnSend).performClick()
        settle("sent and closed") {
            // Both must hold: the server's message shown and the dashboard back as the current
            // screen.
            ShadowToast.getTextOfLatestToast() == "Your soil test request has been received" && screen(home) is DashboardFragment
        }
        // The server's copy of the upload must match the sent bytes exactly.
        assertTrue(file.contentEquals(download(stored)))
    }

    @Test
    fun soilTestWithoutNameMobileOrFileShowsTheErrors() {
        val home = home()
        val soil = openTab(home, R.id.navigation_soil_test, SoilTestingFragment::class.java).requireView()
        val name = soil.findViewById<EditText>(R.id.etName)
        val mobile = soil.findViewById<EditText>(R.id.etMobileNo)
        val send = soil.findViewById<View>(R.id.btnSend)

        // The checks run in order name, mobile, file, and each click reports only the first one
        // missing, so each field is filled before the next is emptied.
        name.setText("")
        send.performClick()
        assertEquals(app.getString(R.string.please_enter_name), name.error)
        assertEquals(app.getString(R.string.please_enter_name), ShadowToast.getTextOfLatestToast())
        name.setText("Ramesh Patel")
        mobile.setText("")
        send.performClick()
        assertEquals(app.getString(R.string.please_enter_mobile), mobile.error)
        mobile.setText(FARMER)
        send.performClick()
        assertEquals(app.getString(R.string.please_select_file), soil.findViewById<TextView>(R.id.tvFilePath).error)
        assertEquals(app.getString(R.string.please_select_file), ShadowToast.getTextOfLatestToast())
        idleFor(500)
        // After 500 ms of app time the screen is still the soil test form, so nothing was sent.
        assertTrue(screen(home) is SoilTestingFragment)
    }

    // Payments ledger ----------------------------------------------------------------------

    @Test
    fun paymentsShowTheLedgerAndDownloadABill() {
        val home = home()
        val view = openTab(home, R.id.nav_price, PriceFragment::class.java).requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerAmountList)
        // Waits for both entries and for row 0 to be laid out, since row returns null until then.
        settle("ledger") { list.adapter?.itemCount == 2 && row(list, 0) != null }
        val first = row(list, 0)!!
        assertEquals("2024-10-05 11:20:00", text(first, R.id.tvDate))
        assertEquals("₹12000", text(first, R.id.tvBuyValue))
        assertEquals("₹500", text(first, R.id.tvDiscountAmount))
        assertEquals("Rs. 8000", text(first, R.id.tvPaidAmount))
        // The first row's figures fit together: 12000 bought, less 500 discount and 8000 paid,
        // leaves 3500.
        assertEquals("Rs. 3500", text(first, R.id.tvRemainAmount))
        assertEquals("Rs. 150", text(bound(list, 1), R.id.tvExtraAmount))
        val amount = view.findViewById<MaterialTextView>(R.id.tvAmount)
        assertEquals("₹ 3650.0", amount.text.toString())
        // A payable amount that is not negative shows in green_hover; the negative case below
        // shows red.
        assertEquals(ContextCompat.getColor(app, R.color.green_hover), amount.currentTextColor)
        assertEquals(View.GONE, view.findViewById<View>(R.id.relativelayout_no_data).visibility)
        // The second entry offers no bill, so its download icon is kept INVISIBLE.
        assertEquals(View.INVISIBLE, bound(list, 1).findViewById<View>(R.id.imgDownload).visibility)

        first.findViewById<View>(R.id.imgDownload).performClick()
        settle("bill saved") { ShadowToast.getTextOfLatestToast()?.startsWith("Bill saved to ") == true }
        // The saved file's path is read back out of the toast text.
        val bill = File(ShadowToast.getTextOfLatestToast().removePrefix("Bill saved to "))
        assertTrue(bill.name.endsWith(".pdf"))
        // The saved bill must match the server's bill_1001.pdf byte for byte.
        assertTrue(bill.readBytes().contentEquals(download("bill_1001.pdf")))

        // Away to the soil test tab and back: the ledger comes back with each payment once.
        openTab(home, R.id.navigation_soil_test, SoilTestingFragment::class.java)
        home.onBackPressed()
        // Returns null while the shown screen is not the ledger or its view is gone, so settle can
        // poll it safely.
        fun ledger() = (screen(home) as? PriceFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerAmountList)?.adapter
        settle("ledger again") { ledger() != null }
        // Exactly two entries after coming back, so returning did not add the payments a second
        // time.
        assertEquals(2, ledger()!!.itemCount)
    }

    @Test
    fun aNegativePayableAmountIsRed() {
        // This farmer's ledger adds up to a negative payable amount.
        val home = home("9123456780")
        val view = openTab(home, R.id.nav_price, PriceFragment::class.java).requireView()
        val amount = view.findViewById<MaterialTextView>(R.id.tvAmount)
        settle("totals") { amount.text.toString() == "₹ -600.0" }
        assertEquals(ContextCompat.getColor(app, R.color.red), amount.currentTextColor)
    }

    @Test
    fun noAnswerShowsNoData() {
        val home = home()
        // With the server stopped before the tab opens, the ledger request gets no answer.
        server.stop()
        val view = openTab(home, R.id.nav_price, PriceFragment::class.java).requireView()
        settle("no data") { view.findViewById<View>(R.id.relativelayout_no_data).visibility == View.VISIBLE }
        // The progress bar is hidden again once the failure is shown.
        assertFalse(shown(view.findViewById(R.id.llProgressBarPrice)))
    }

    // --------------------------------------------------------------------------------------

    private fun home(mobile: String = FARMER): HomeActivity {
        signIn(mobile)
        // English is set so the English texts compared in the tests match.
        prefs.setString("language", "en")
        val home = launch() as HomeActivity
        // Only what the home screen starts from here on is looked at.
        while (shadowOf(home).nextStartedActivityForResult != null) continue
        settle("dashboard") { screen(home) is DashboardFragment }
        return home
    }

    /**
     * The nav host's primaryNavigationFragment is the screen on show; !! fails the test if there
     * is none.
     */
    private fun screen(home: HomeActivity): Fragment =
        home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    private fun <T : Fragment> openTab(home: HomeActivity, item: Int, type: Class<T>): T {
        // Setting selectedItemId works like tapping that bottom navigation item.
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        settle(type.simpleName) { type.isInstance(screen(home)) }
        // type.cast gives back the screen already typed as the caller asked.
        return type.cast(screen(home))!!
    }

    /** The dashboard's mandi tile of the first crop, tomato, tapped. */
    private fun openTomatoRates(home: HomeActivity): MandiDetailsFragment {
        val tiles = screen(home).requireView().findViewById<RecyclerView>(R.id.rvMandiRate)
        // The first tile must be tomato, which the tests' tomato rates rely on.
        settle("mandi tiles") { text(row(tiles, 0), R.id.tvCropName) == "Tomato" }
        assertEquals("2024/11/20", text(row(tiles, 0), R.id.tvDate))
        row(tiles, 0)!!.findViewById<View>(R.id.cardMandi).performClick()
        settle("mandi details") { screen(home) is MandiDetailsFragment }
        return screen(home) as MandiDetailsFragment
    }

    /**
     * The device's shared storage, mounted, with its public folders inside it. FileProvider keeps
     * the roots it read for the process, and every test has a new storage.
     */
    private fun mountSharedStorage() {
        val storage = Environment.getExternalStorageDirectory().toPath()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The public directory is set to the storage root itself, so folders such as Pictures and
        // DCIM are built directly inside it.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
    }

    private fun pickDate(view: View, year: Int, month: Int, day: Int) {
        view.findViewById<View>(R.id.edittext_date).performClick()
        // The date field opens a DatePickerDialog, which is the latest dialog shown.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        // Only the positive button applies the date to the field and asks for its rates.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Taps the file field, then photo (0) or PDF (1) in its dialog. */
    private fun chooseInFileDialog(soil: View, which: Int) {
        soil.findViewById<View>(R.id.tvFilePath).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Item 0 must be the add_photo entry, which checks the dialog's order before choosing by
        // index.
        assertEquals(app.getString(R.string.add_photo), dialog.listView.adapter.getItem(0).toString())
        shadowOf(dialog).clickOnItem(which)
        // A photo choice opens a second dialog; settle waits until it has replaced this one, and
        // the PDF choice needs no such wait.
        if (which == 0) settle("photo dialog") { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
    }

    private fun rates(view: View): List<String>? {
        val list = view.findViewById<RecyclerView>(R.id.recyclerViewMandiRate)
        // Gives null while the list is hidden or not-found is shown, so no list comparison can
        // match then.
        if (!list.isShown || shown(view.findViewById(R.id.tvNotFoundMandiRate))) return null
        val count = list.adapter?.itemCount ?: return null
        return (0 until count).map { i ->
            val row = bound(list, i)
            // Each row reads as mandi name, min price, max price, e.g. "Indore ₹1200 ₹1800".
            listOf(R.id.tvMandiName, R.id.tvCropMinPrice, R.id.tvCropMaxPrice).joinToString(" ") { text(row, it) }
        }
    }

    /**
     * The not-found case needs the message shown and the list fully GONE, not merely empty.
     */
    private fun notFound(view: View) = shown(view.findViewById(R.id.tvNotFoundMandiRate)) &&
        view.findViewById<View>(R.id.recyclerViewMandiRate).visibility == View.GONE

    private fun tiles(view: View): List<String>? {
        val list = view.findViewById<RecyclerView>(R.id.rvMandiRate1)
        if (!list.isShown) return null
        val count = list.adapter?.itemCount ?: return null
        return (0 until count).map { i ->
            val row = bound(list, i)
            // Each tile reads as crop, min, max and date, e.g. "Wheat 2450 3400 2024/11/20".
            listOf(R.id.tvCropName, R.id.tvCropMinPrice, R.id.tvCropMaxPrice, R.id.tvDate).joinToString(" ") { text(row, it) }
        }
    }

    private fun titles(spinner: Spinner): List<String> {
        // With no adapter yet the spinner has no titles, so settle keeps waiting.
        val adapter = spinner.adapter ?: return emptyList()
        return (0 until adapter.count).map {
            // Builds each item's view from the adapter to read its text, since only the selected
            // item is on screen.
            adapter.getView(it, null, spinner).findViewById<TextView>(R.id.crop_category_text).text.toString()
        }
    }

    /**
     * Only rows already laid out have a holder; otherwise this is null.
     */
    private fun row(list: RecyclerView, position: Int): View? = list.findViewHolderForAdapterPosition(position)?.itemView

    /** Row [position] as the list binds it, on screen or not. */
    private fun bound(list: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A new holder is created and bound for each call, so rows off screen can be read without
        // touching the list's own rows.
        return adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
    }

    /**
     * A missing row or view gives "", so comparisons fail instead of throwing.
     */
    private fun text(row: View?, id: Int): String = row?.findViewById<TextView>(id)?.text?.toString() ?: ""

    /**
     * Files are served beside the API: "webservices/v1/" in the backend URL becomes "files/", then
     * the name is appended, e.g. ".../files/bill_1001.pdf".
     */
    private fun download(name: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(server.backendUrl.replace("webservices/v1/", "files/") + name).build())
            .execute().use { it.body!!.bytes() }

    /** Lets the app's clock and the backend run until [done] has held for a few rounds in a row. */
    private fun settle(what: String, done: () -> Boolean) {
        // The 20 second limit is real time, not the app's clock.
        val end = System.currentTimeMillis() + 20_000
        var held = 0
        while (held < 4) {
            idleFor(50)
            // The real sleep gives the backend and network threads time to answer between clock
            // steps.
            Thread.sleep(25)
            // Any false round resets the count, so the condition must hold four rounds in a row:
            // at least 200 ms of app time and about 100 ms of real time.
            held = if (done()) held + 1 else 0
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        }
    }


    companion object {
        /**
         * Fixed bytes written as the photo, then compared byte for byte with what the server
         * stored.
         */
        private val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 0, 0x10) +
            "JFIF soil photo".toByteArray() + byteArrayOf(0xFF.toByte(), 0xD9.toByte())
    }
}
