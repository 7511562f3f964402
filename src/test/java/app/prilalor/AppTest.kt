package app.prilalor

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.Signature
import android.database.MatrixCursor
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import app.prilalor.stubs.BackendServer
import app.prilalor.stubs.ShadowAppUpdateManagerFactory
import app.prilalor.stubs.ShadowFirebaseMessaging
import app.prilalor.stubs.ShadowFusedLocationProviderClient
import app.prilalor.ui.activity.SplashActivity
import androidx.core.content.FileProvider
import app.prilalor.utils.SharedPrefsManager
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.time.Duration

/**
 * Runs the app in Robolectric against the backend replacement (stubs/server), started afresh from
 * its seed for every test on one port, which the app is pointed at through its settings. Play
 * services' location and push registration and the Play Store's updates answer through the host
 * stand-ins in stubs/host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowFusedLocationProviderClient::class, ShadowFirebaseMessaging::class, ShadowAppUpdateManagerFactory::class,
        AppTest.Geocoding::class],
    instrumentedPackages = ["com.google.android.gms.location", "com.google.firebase.messaging", "com.google.android.play.core.appupdate"]
)
abstract class AppTest {

    protected lateinit var server: BackendServer
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val prefs: SharedPrefsManager get() = SharedPrefsManager.getInstance()

    @Before
    fun startBackend() {
        onDalvik()
        server = BackendServer()
        port = server.start(port)
        System.setProperty("prilalor.backend.url", server.backendUrl)
        System.setProperty("prilalor.weather.url", server.weatherUrl)
        System.setProperty("prilalor.weather.key", "test-key")
        // The system starts the app's content providers with its process; Firebase sets itself up in one.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "app.prilalor.firebaseinitprovider")
        val shadowApp = shadowOf(app)
        shadowApp.grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
            .requestedPermissions)
        // The signing certificate the platform would hand the SMS Retriever hash helper.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("3082010a0282010100c0ffee"))
        // Each test is a fresh device with its own storage folders, but FileProvider keeps the
        // folders it first read for the whole process.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Gallery.files.clear()
        Geocoding.addresses.clear()
    }

    @After
    fun stopBackend() {
        server.stop()
        FirebaseApp.clearInstancesForTest()
    }

    /** Logs [mobile] in on the backend as OtpVerification does and stores what it stores. */
    protected fun signIn(mobile: String = FARMER, cropsChosen: Boolean = true) {
        verifyVendor()
        post("requestOtp", "mobile_number" to mobile)
        val login = post("login", "mobile_number" to mobile, "otp" to server.otpFor(mobile)!!,
            "device_type" to "Android", "device_token" to "")
        prefs.setBoolean("is_userlogin", true)
        prefs.setString("access_token", "Bearer " + login.get("access_token").asString)
        prefs.setString("user_name", login.getAsJsonObject("user").get("name").asString)
        prefs.setString("user_mobile", mobile)
        prefs.setBoolean("crop_add", cropsChosen)
    }

    /** Stores what VendorVerificationActivity stores for the seeded vendor. */
    protected fun verifyVendor() {
        val vendor = post("verifyVendor", "code" to VENDOR_CODE).getAsJsonObject("vendor")
        prefs.setBoolean("is_verified", true)
        prefs.setString("vendorId", vendor.get("vendor_id").asString)
        prefs.setString("authvendorId", vendor.get("vendor_id").asString)
        prefs.setString("vendorTitle", vendor.get("app_title").asString)
        prefs.setString("vendorAddress", vendor.get("app_address_image").asString)
        prefs.setString("video", vendor.getAsJsonObject("settings").get("introduction_video").asString)
    }

    /** The backend's data changes: it restarts on its port from the seed as [change] leaves it. */
    protected fun changeServerData(change: (JsonObject) -> Unit) {
        val seed = JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject
        change(seed)
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        server.stop()
        server = BackendServer(file)
        server.start(port)
    }

    protected fun post(endpoint: String, vararg fields: Pair<String, String>) =
        OkHttpClient().newCall(Request.Builder().url(server.backendUrl + endpoint)
            .post(FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build())
            .build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

    /** Launches the launcher as the system does and returns the screen it routes to. */
    protected fun launch(): Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleFor(2600)
        return next(splash)
    }

    /** Starts the activity [from] asked for last, as the system would. */
    protected fun next(from: Activity): Activity {
        val intent: Intent = shadowOf(from).nextStartedActivity
            ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    protected fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Lets the main thread run, and the backend answer, until [done] holds. */
    protected fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    protected fun shown(view: View?) = view != null && view.isShown

    /**
     * On a device Retrofit sees the Dalvik VM and calls back on the main thread; this JVM is not
     * Dalvik, so Retrofit is told so once, while it picks its platform.
     */
    private fun onDalvik() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, javaClass.classLoader)
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    /** The media store's part: the file behind each entry a picker hands back. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { files[uri]?.let { addRow(arrayOf(it.path)) } }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            val files = HashMap<Uri, File>()
        }
    }

    /** The device's geocoding service: the addresses a test gives it, none until then. */
    @Implements(Geocoder::class)
    class Geocoding {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

        companion object {
            val addresses = ArrayList<Address>()
        }
    }

    companion object {
        const val VENDOR_CODE = "PRI123"
        const val FARMER = "9876543210"
        private var port = 0
    }
}
