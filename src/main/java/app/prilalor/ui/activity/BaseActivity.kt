/*
 * Applies the stored language, watches connectivity through a blocking dialog, and runs app update
 * checks. attachBaseContext wraps the context with the saved locale before anything else runs.
 * onCreate creates the AppUpdateManager that onResume uses every time the screen returns.
 * checkConection and openDialog share isDialogShow and mAlertDialog, so one offline dialog opens
 * and can be dismissed once a network reappears. checkCurrentAppVersion runs a separate Siren
 * check whose results arrive through sirenListener, while the Play install listener is registered
 * on each resume and removed in onStop.
 */
package app.prilalor.ui.activity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import app.prilalor.AppController
import app.prilalor.R
import app.prilalor.siren.ISirenListener
import app.prilalor.siren.Siren
import app.prilalor.siren.SirenAlertType
import app.prilalor.siren.SirenVersionCheckType
import app.prilalor.ui.Utils.ApplicationLanguageHelper
import app.prilalor.utils.Constant
import app.prilalor.utils.SharedPrefsManager

import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.android.play.core.tasks.Task

open class BaseActivity : AppCompatActivity() {
    // create an update manager
    private lateinit var appUpdateManager: AppUpdateManager

    internal val TAG = BaseActivity::class.java.simpleName

    /**
     * Request code passed to startUpdateFlowForResult for the immediate update flow.
     */
    private val MY_REQUEST_CODE = 100

    /**
     * True while the offline dialog counts as open; checkConection reads it so that a second
     * dialog is not opened.
     */
    private var isDialogShow: Boolean = false

    fun isDialogShow(): Boolean {
        return isDialogShow
    }

    fun setDialogShow(dialogShow: Boolean) {
        isDialogShow = dialogShow
    }

    /**
     * The last dialog built by openDialog, kept so checkConection can dismiss it when the network
     * returns.
     */
    private var mAlertDialog: AlertDialog? = null

    fun getMAlertDialog(): AlertDialog? {
        return mAlertDialog
    }

    fun setMAlertDialog(mAlertDialog: AlertDialog?) {
        this.mAlertDialog = mAlertDialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        appUpdateManager = AppUpdateManagerFactory.create(this)
    }

    /**
     * Opens the offline dialog only when no network is found and none is flagged as open. When a
     * network is found it dismisses any dialog that is showing and always clears the flag.
     */
    fun checkConection() {
        if (!isNetworkReacheable(this)) {
            if (!isDialogShow) {
                openDialog(getString(R.string.internet_conection))
            }

        } else {
            if (isDialogShow) {
                if (mAlertDialog != null && mAlertDialog!!.isShowing) {
                    mAlertDialog!!.dismiss()
                }
            }
            isDialogShow = false
        }
    }

    fun openDialog(message: String) {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.alert_connection_info_dialog, null)
        val builder = AlertDialog.Builder(this)
            .setView(view)
        view.findViewById<TextView>(R.id.dialogNameEt).setText(message)
        // show() builds and displays the dialog in one step; the flag set just after keeps
        // repeated checks from stacking dialogs.
        mAlertDialog = builder.show()
        mAlertDialog?.setCanceledOnTouchOutside(false)
        isDialogShow=true
        // Clears the default dialog background so only the inflated layout is drawn.
        mAlertDialog?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        mAlertDialog?.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener { mAlertDialog?.dismiss() }
        // Okay clears the flag and dismisses the dialog, then checks again. If the device is still
        // offline, a new dialog opens at once, so it keeps coming back until a connection exists.
        view.findViewById<Button>(R.id.dialOkayBtn).setOnClickListener {
            isDialogShow = false
            mAlertDialog?.dismiss()
            if (!isNetworkReacheable(this)) {
                if (!isDialogShow) {
                    openDialog(getString(R.string.internet_conection))
                }
            }
        }
    }


    fun isNetworkReacheable(context: Context): Boolean {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On API 23 and later the active network's capabilities decide. Only Wi-Fi or cellular
        // transport counts, so an Ethernet-only network returns false, and so does having no
        // active network. This tests the transport, not whether the internet answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                else -> return false
            }
        } else {
            // Older versions apply the same Wi-Fi or mobile rule through the NetworkInfo type.
            val netInfo = cm.activeNetworkInfo
            return netInfo != null && (netInfo.type == ConnectivityManager.TYPE_WIFI || netInfo.type == ConnectivityManager.TYPE_MOBILE)
        }
    }



    private var siren: Siren? = null


    var sirenListener: ISirenListener = object : ISirenListener {
        // Marks remind-me-later on the AppController when Siren shows its dialog.
        override fun onShowUpdateDialog() {
            Log.d("BaseActivity", "onShowUpdateDialog")
            Log.d("BaseActivity", "" + Constant.appupdaterJsonKey)
            (application as AppController).setAppUpdaterRemidMeLater(true)
        }

        override fun onLaunchGooglePlay() {
            Log.d("BaseActivity", "onLaunchGooglePlay")
        }

        override fun onSkipVersion() {
            Log.d("BaseActivity", "onSkipVersion")
        }

        override fun onCancel() {
            Log.d("BaseActivity", "onCancel")
            // Cancelling records the last verification date through the Siren helper.
            siren?.sirenHelper?.setLastVerificationDate(this@BaseActivity)
        }

        override fun onDetectNewVersionWithoutAlert(message: String){
            Log.d("BaseActivity", "onDetectNewVersionWithoutAlert: $message")
        }

        override fun onError(e: Exception) {
            Log.d("BaseActivity", "onError")
            Log.d("BaseActivity", "" + Constant.appupdaterJsonKey)
            e.printStackTrace()
        }
    }

    /**
     * Runs before onCreate, so the wrapped locale governs every resource this activity loads; with
     * no stored language it falls back to the code hi.
     */
    override fun attachBaseContext(newBase: Context?) {
        val currentLanguagecode = SharedPrefsManager.getInstance().getString("language")
        if (currentLanguagecode==null){
            super.attachBaseContext(ApplicationLanguageHelper.wrap(newBase!!, "hi"))
        }else{
            super.attachBaseContext(currentLanguagecode?.let { ApplicationLanguageHelper.wrap(newBase!!, it) })
        }
    }

    override fun onResume() {
        super.onResume()
        checkUpdate()
    }

    /**
     * Major updates are forced, minor ones optional, revision changes raise no alert and
     * version-code changes offer a skip. The check runs immediately against
     * Constant.appupdaterJsonKey.
     */
    fun checkCurrentAppVersion() {
        siren = Siren.getInstance(this)
        siren?.setSirenListener(sirenListener)
        siren?.setMajorUpdateAlertType(SirenAlertType.FORCE)
        siren?.setMinorUpdateAlertType(SirenAlertType.OPTION)
        siren?.setRevisionUpdateAlertType(SirenAlertType.NONE)
        siren?.setVersionCodeUpdateAlertType(SirenAlertType.SKIP)
        siren?.checkVersion(this, SirenVersionCheckType.IMMEDIATELY, Constant.appupdaterJsonKey)
        Log.e("update app value", " " + Constant.appupdaterJsonKey)
    }

    /**
     * Called on every resume. The immediate flow starts only when an update is available and the
     * immediate type is allowed; its result returns with request code 100.
     */
    private fun checkUpdate() {
        // Returns a task that resolves to the current update info.
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo
        Log.d("TAG", "Checking for updates")
        // Checks whether the platform allows the specified type of update.

        appUpdateInfoTask.addOnSuccessListener(OnSuccessListener<AppUpdateInfo> { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                Log.d("TAG", "Update available")
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this, MY_REQUEST_CODE)
            } else {
                Log.d("TAG", "No Update available")
            }
        })
        // Registered on each resume and removed in onStop, which keeps registration paired with
        // the visible lifecycle.
        appUpdateManager.registerListener(listener)
    }

    /**
     * Only the DOWNLOADED state is handled; it prompts the user to finish the install.
     */
    private val listener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            Log.d("TAG", "An update has been downloaded")
            showSnackBarForCompleteUpdate()
        }
    }

    private fun showSnackBarForCompleteUpdate() {
        val snackbar =
            Snackbar.make(findViewById(android.R.id.content), "New app is ready!",
                Snackbar.LENGTH_INDEFINITE)
        // The snackbar stays until acted on; Install calls completeUpdate to apply the downloaded
        // update.
        snackbar.setAction("Install") {
            appUpdateManager.completeUpdate()
        }
        snackbar.show()
    }

    override fun onStop() {
        appUpdateManager.unregisterListener(listener)
        super.onStop()
    }
}
