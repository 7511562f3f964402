/*
 * Drives the expert-advice form under Robolectric and checks what reaches the backend. Each test
 * signs in, launches the app, and reaches ExpertAdviceFragment from the dashboard's expert advice
 * card or from a crop detail. It attaches media through the app's chooser dialogs and fakes the
 * camera, gallery and recorder results, then sends the question. Finally it reads the stored query
 * back over HTTP with OkHttp. Media permissions start denied, so the first media button goes
 * through Dexter's activity, which grantAsHost answers by hand. The shared home field must be
 * assigned before grantAsHost, output, chooseItem, navHost or on run, because all of them read it.
 */
package app.prilalor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.ui.fragments.CropDetailFragment
import app.prilalor.ui.fragments.DashboardFragment
import app.prilalor.ui.fragments.ExpertAdviceFragment
import app.prilalor.ui.fragments.FavCropFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.karumi.dexter.DexterActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Asking an expert about a crop, with photos, an audio recording or a video. */
class ExpertAdviceTest : AppTest() {

    /**
     * The four permissions denied after each launch; grantAsHost expects Dexter to ask for exactly
     * this set, compared without regard to order.
     */
    private val media = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Set by openFromDashboard or by a test right after launch; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var home: FragmentActivity

    @Test
    fun asksFromTheDashboardWithPhotosFromCameraAndGallery() {
        val form = openFromDashboard()
        val v = form.requireView()
        // The soil rows arrive from the backend, so the selections below would have nothing to
        // select until the spinner holds all three.
        waitFor("soils") { v.findViewById<Spinner>(R.id.spinner_type_of_soll).count == 3 }
        // A picked row is selected and laid out, and then the spinner reports it with its view, as
        // on a device (Robolectric's one-argument setSelection reports it at once, without a view).
        mapOf(R.id.spinner_type_of_soll to 2, R.id.spinner_farm_area to 1, R.id.spinner_number_of_defective to 2,
            R.id.spinner_type_of_irrigation to 1).forEach { (id, row) -> v.findViewById<Spinner>(id).setSelection(row, false) }
        // Lets the posted selection callbacks run before the text fields are filled.
        idleFor(100)
        v.findViewById<EditText>(R.id.etMessage).setText("Leaves curl upwards")
        v.findViewById<EditText>(R.id.edittext_farm_area).setText("3")
        v.findViewById<EditText>(R.id.edittext_warity_of_crop).setText("Pusa Ruby")

        // Photo 1 from the camera: it writes the picture where the app asked, through its provider.
        v.findViewById<View>(R.id.ivCamera).performClick()
        // The camera click asks for permissions first; only once they are granted does the source
        // dialog appear, and item 1 of it is the camera, as the next assertion checks.
        grantAsHost()
        chooseItem(1)
        val shot = shadowOf(home).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The result comes back with no data, so the form reads the picture from the EXTRA_OUTPUT
        // file; a real 1600×1200 JPEG is written there for it to decode.
        ImageIO.write(BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", output(shot.intent))
        shadowOf(home).receiveResult(shot.intent, Activity.RESULT_OK, null)
        // A filled slot loses its click listener, so this waits until photo 1 has been taken in.
        waitFor("photo 1") { !v.findViewById<View>(R.id.iv1).hasOnClickListeners() }

        // Photo 2 from the gallery, which answers with a media store entry.
        val picked = File(app.getExternalFilesDir(null), "field.jpg")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picked)
        val entry = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/42")
        // Gallery is a test content provider keyed by entry URI; registering it under the "media"
        // authority routes the form's reads of entry to field.jpg.
        Gallery.files[entry] = picked
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        v.findViewById<View>(R.id.iv2).performClick()
        // Permissions were granted for the camera, so no Dexter screen appears here; item 0 of the
        // dialog is the gallery, which starts a chooser.
        chooseItem(0)
        val pick = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(entry))

        v.findViewById<Button>(R.id.btnSend).performClick()
        waitFor("sent") { ShadowToast.getTextOfLatestToast() == "Your question has been sent to our experts" }
        // After a successful send the form leaves the back stack, so isAdded turns false.
        waitFor("back") { !form.isAdded }
        val query = lastQuery()
        assertEquals("Leaves curl upwards", query.get("description").asString)
        assertEquals("Tomato", query.getAsJsonObject("crop").get("title").asString)
        // Row 2 of the soils spinner arrives as soil_id "2", and row 2 of the defective-plants
        // spinner as "10-25" below.
        assertEquals("2", query.get("soil_id").asString)
        // Row 1 of the farm area spinner is sent as the R.string.area text, and row 1 of
        // irrigation as R.string.drip_irrigation.
        assertEquals(app.getString(R.string.area), query.get("area_unit").asString)
        assertEquals("3", query.get("farm_area").asString)
        assertEquals("10-25", query.get("no_defective_plants").asString)
        assertEquals(app.getString(R.string.drip_irrigation), query.get("irrigation_type").asString)
        assertEquals("Pusa Ruby", query.get("crop_varity").asString)
        assertEquals(2, query.getAsJsonArray("images").size())
    }

    /**
     * An empty description sets an error on the field; with a description but no media, a toast
     * asks for an image instead.
     */
    @Test
    fun needsADescriptionAndMedia() {
        val v = openFromDashboard().requireView()
        waitFor("soils") { v.findViewById<Spinner>(R.id.spinner_type_of_soll).count == 3 }
        val message = v.findViewById<EditText>(R.id.etMessage)
        v.findViewById<Button>(R.id.btnSend).performClick()
        assertEquals(app.getString(R.string.field_required), message.error.toString())
        message.setText("Fruit cracks")
        v.findViewById<Button>(R.id.btnSend).performClick()
        assertEquals(app.getString(R.string.please_select_image), ShadowToast.getTextOfLatestToast())
        idleFor(500)
        // The backend still lists the two queries it held before, so neither click sent anything.
        assertEquals(2, ask("getExpertAdvices").getAsJsonArray("result").size())
    }

    /**
     * Sends two questions in turn, one with an audio recording and one with a camera video, both
     * starting from the second crop tile's detail screen.
     */
    @Test
    fun asksFromTheCropDetailWithARecordingThenWithAVideo() {
        signIn()
        prefs.setString("language", "en")
        home = launch() as FragmentActivity
        // Denied only after launch, so the grants made later in the test are the ones Dexter
        // reports.
        shadowOf(app).denyPermissions(*media)
        val tiles = on<DashboardFragment>().requireView().findViewById<RecyclerView>(R.id.rvFavouriteCrops)
        waitFor("crops") { tiles.childCount == 3 }
        // Tile 1 is the second crop, which the final assertion expects to be Wheat.
        tiles.getChildAt(1).findViewById<View>(R.id.ivCropImage).performClick()
        val detail = on<CropDetailFragment>().requireView()

        // An audio recording, which the recorder writes to the app's path.
        detail.findViewById<View>(R.id.ivExpertAdvice).performClick()
        var v = on<ExpertAdviceFragment>().requireView()
        v.findViewById<View>(R.id.ivAudio).performClick()
        grantAsHost()
        val recorder = ShadowDialog.getLatestDialog()
        recorder.findViewById<Button>(R.id.record).performClick()
        // The timer reaching 00:01 shows the recorder has started counting.
        waitFor("timer") { recorder.findViewById<TextView>(R.id._timerView).text == "00:01" }
        recorder.findViewById<Button>(R.id.stop).performClick()
        val recording = File(android.os.Environment.getExternalStorageDirectory(), "Download/FarmSigma.aac")
        recording.parentFile!!.mkdirs()
        // The test creates the file itself at the path that save reports, with 2048 bytes, so the
        // upload has content to send.
        recording.writeBytes(ByteArray(2048) { it.toByte() })
        recorder.findViewById<Button>(R.id.save).performClick()
        assertEquals(recording.path, v.findViewById<TextView>(R.id.tvAudio).text.toString())
        // send resets the toasts afterwards, so the second send below waits for a fresh toast
        // rather than this one.
        send(v, "Listen to the pump noise")
        assertEquals(1, lastQuery().getAsJsonArray("audios").size())

        // Back on the crop detail: a video from the camera.
        on<CropDetailFragment>().requireView().findViewById<View>(R.id.ivExpertAdvice).performClick()
        v = on<ExpertAdviceFragment>().requireView()
        v.findViewById<View>(R.id.ivVideo).performClick()
        chooseItem(1)
        val capture = shadowOf(home).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
        // 4096 zero bytes stand as the captured video in the EXTRA_OUTPUT file. Its path is then
        // shown in tvAudio, ending in .mp4.
        output(capture.intent).writeBytes(ByteArray(4096))
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertTrue(v.findViewById<TextView>(R.id.tvAudio).text.endsWith(".mp4"))
        send(v, "See the wilting rows")
        val query = lastQuery()
        assertEquals(1, query.getAsJsonArray("videos").size())
        assertEquals("Wheat", query.getAsJsonObject("crop").get("title").asString)
    }

    /**
     * Fills the photo slots through the gallery one after another, with the third pick cancelled.
     * The soil list is refused, so the question goes out with soil_id "0".
     */
    @Test
    fun fillsPhotoSlotsOneByOneAndSendsWithoutSoils() {
        var token = ""
        // The soils are refused (a stale session), then the session is good again.
        val v = openFromDashboard { token = prefs.getString("access_token"); prefs.setString("access_token", "Bearer stale") }
            .requireView()
        waitFor("soils refused") { ShadowToast.getTextOfLatestToast() == "Unauthenticated." }
        // The good token is restored, so the uploads and the ask calls that follow are authorised.
        prefs.setString("access_token", token)
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        for ((n, slot) in listOf(R.id.iv1, R.id.iv2, R.id.iv3).withIndex()) {
            // Slot n gets its own entry (/0, /1, /2) mapped to its own leafn.jpg.
            val entry = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/$n")
            Gallery.files[entry] = File(app.getExternalFilesDir(null), "leaf$n.jpg")
                .also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            v.findViewById<View>(slot).performClick()
            chooseItem(0)
            val pick = shadowOf(home).nextStartedActivityForResult.intent
            // The third picker is cancelled.
            if (n < 2) shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(entry))
            else shadowOf(home).receiveResult(pick, Activity.RESULT_CANCELED, null)
        }
        // Slot 2 was filled and lost its listener; slot 3 was cancelled and keeps its listener so
        // it can still be tapped.
        assertTrue(!v.findViewById<View>(R.id.iv2).hasOnClickListeners() && v.findViewById<View>(R.id.iv3).hasOnClickListeners())
        waitFor("second photo") { v.findViewById<ImageView>(R.id.ivSelectedImage2).drawable != null }
        // The refused soil request leaves the spinner empty, so send waits for zero rows.
        send(v, "Spots on the fruit", soils = 0)
        val query = lastQuery()
        assertEquals(2, query.getAsJsonArray("images").size())
        assertEquals("0", query.get("soil_id").asString)
    }

    /**
     * Recreates the activity while the recorder dialog is counting, and checks that no thread
     * crashes afterwards.
     */
    @Test
    fun turningTheScreenWhileRecording() {
        val crashes = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions thrown on other threads would not fail the test, so they are collected here.
        // The previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            signIn()
            home = launch() as FragmentActivity
            shadowOf(app).denyPermissions(*media)
            val tiles = on<DashboardFragment>().requireView().findViewById<RecyclerView>(R.id.rvFavouriteCrops)
            waitFor("crops") { tiles.childCount == 3 }
            tiles.getChildAt(1).findViewById<View>(R.id.ivCropImage).performClick()
            on<CropDetailFragment>().requireView().findViewById<View>(R.id.ivExpertAdvice).performClick()
            on<ExpertAdviceFragment>().requireView().findViewById<View>(R.id.ivAudio).performClick()
            grantAsHost()
            val recorder = ShadowDialog.getLatestDialog()
            recorder.findViewById<Button>(R.id.record).performClick()
            waitFor("timer") { recorder.findViewById<TextView>(R.id._timerView).text == "00:01" }
            home.recreate()
            // Real time passes, so work scheduled off the main thread can run after the
            // recreation. idleFor then drains what it posted back.
            Thread.sleep(1_500)
            idleFor(100)
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    /** Dashboard's expert advice card → the user's crops → the first one → the advice form. */
    private fun openFromDashboard(beforeForm: () -> Unit = {}): ExpertAdviceFragment {
        signIn()
        prefs.setString("language", "en")
        home = launch() as FragmentActivity
        shadowOf(app).denyPermissions(*media)
        on<DashboardFragment>().requireView().findViewById<View>(R.id.relative_layout_expert_advice)
            .performClick()
        val crops = on<FavCropFragment>().requireView().findViewById<RecyclerView>(R.id.rvFavouriteCrops)
        waitFor("crops") { crops.childCount > 0 }
        // Hook for a test to change state after the crops load but before the form makes its own
        // requests.
        beforeForm()
        crops.getChildAt(0).findViewById<View>(R.id.ivCropImage).performClick()
        val form = on<ExpertAdviceFragment>()
        // The crop list must be replaced, not kept under the form, and the host view must hold one
        // child.
        assertTrue(home.supportFragmentManager.fragments.none { it is FavCropFragment })
        assertEquals(1, (navHost().requireView() as android.view.ViewGroup).childCount)
        assertEquals("Tomato", form.requireView().findViewById<TextView>(R.id.tvCropTitle).text.toString())
        return form
    }

    /**
     * soils is the row count to wait for: 3 when the soil list loaded, 0 when it was refused.
     */
    private fun send(form: View, text: String, soils: Int = 3) {
        waitFor("soils") { form.findViewById<Spinner>(R.id.spinner_type_of_soll).count == soils }
        form.findViewById<EditText>(R.id.etMessage).setText(text)
        form.findViewById<Button>(R.id.btnSend).performClick()
        waitFor("sent") { ShadowToast.getTextOfLatestToast() == "Your question has been sent to our experts" }
        // Clears the latest toast, so a later send cannot match this one's text.
        ShadowToast.reset()
    }

    /** Dexter's screen asks the system, and the user allows all four. */
    private fun grantAsHost() {
        val asked = shadowOf(app).nextStartedActivity
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, asked).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        assertEquals(media.toSet(), request.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idleFor(100)
    }

    /** The file a camera writes: the one the app's provider names in EXTRA_OUTPUT. */
    private fun output(capture: Intent): File {
        val uri = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("app.prilalor.provider", uri.authority)
        return File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
    }

    private fun chooseItem(index: Int) {
        // The cast fails if the latest dialog is not an AlertDialog. The idle lets the chosen
        // action start its activity.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(index)
        idleFor(100)
    }

    private fun navHost() = home.supportFragmentManager.fragments.first { it is NavHostFragment }

    /**
     * Waits until the nav host's child manager holds a resumed T and returns the last such
     * fragment, which is the newest one.
     */
    private inline fun <reified T : Fragment> on(): T {
        var found: T? = null
        waitFor(T::class.java.simpleName) {
            found = navHost().childFragmentManager.fragments.lastOrNull { it is T && it.isResumed } as T?
            found != null
        }
        return found!!
    }

    /**
     * Runs idleFor(50) before each check, so queued main-thread work and delivered responses are
     * handled between tries.
     */
    private fun waitFor(what: String, done: () -> Boolean) = waitUntil(what) { idleFor(50); done() }

    private fun lastQuery(): JsonObject {
        // The last entry of the list is taken as the newest query; its id then fetches the full
        // record.
        val id = ask("getExpertAdvices").getAsJsonArray("result").last().asJsonObject.get("id").asString
        return ask("getExpertAdvice", "query_id" to id).getAsJsonObject("result")
    }

    /** The backend's answer to the signed-in farmer. */
    private fun ask(endpoint: String, vararg fields: Pair<String, String>): JsonObject =
        OkHttpClient().newCall(Request.Builder().url(server.backendUrl + endpoint)
            .header("Authorization", prefs.getString("access_token"))
            .post(FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build())
            .build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

}
