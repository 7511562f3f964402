package app.prilalor.siren

// In-source stand-in for the Siren for Android library. Instead of downloading the version JSON
// from a URL, checkVersion reads it from the SharedPrefsManager preference named by its
// appDescriptionUrl argument, where SplashActivity stores the server's answer.

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import app.prilalor.R
import app.prilalor.utils.SharedPrefsManager

import org.json.JSONException
import org.json.JSONObject

/**
 * Compares the minimum version the server asks for with the installed one and, when the app is
 * older, announces it in the way set for that kind of update.
 *
 * The JSON is keyed by package name:
 * {"app.prilalor":{"enable":true,"force":false,"minVersionName":"1.24.0","minVersionCode":12}},
 * where minVersionCode is optional.
 */
class Siren private constructor(context: Context) {

    private val applicationContext: Context = context.applicationContext

    val sirenHelper = SirenHelper()

    private var sirenListener: ISirenListener? = null

    private var majorUpdateAlertType = SirenAlertType.OPTION
    private var minorUpdateAlertType = SirenAlertType.OPTION
    private var revisionUpdateAlertType = SirenAlertType.OPTION
    private var versionCodeUpdateAlertType = SirenAlertType.OPTION

    fun setSirenListener(listener: ISirenListener) {
        sirenListener = listener
    }

    /** Used when the first part of minVersionName is higher, e.g. 2.0.0 against 1.23.0. */
    fun setMajorUpdateAlertType(type: SirenAlertType) {
        majorUpdateAlertType = type
    }

    /** Used when the second part is higher, e.g. 1.24.0 against 1.23.0. */
    fun setMinorUpdateAlertType(type: SirenAlertType) {
        minorUpdateAlertType = type
    }

    /** Used when the third part is higher, e.g. 1.23.1 against 1.23.0. */
    fun setRevisionUpdateAlertType(type: SirenAlertType) {
        revisionUpdateAlertType = type
    }

    /** Used when the name is not newer but minVersionCode is above the installed versionCode. */
    fun setVersionCodeUpdateAlertType(type: SirenAlertType) {
        versionCodeUpdateAlertType = type
    }

    /**
     * Reads the version JSON stored under appDescriptionUrl and announces a newer version, if
     * any. A missing preference, a missing entry for this package, or "enable" not true means
     * nothing to do; unreadable JSON goes to ISirenListener.onError.
     */
    fun checkVersion(activity: Activity, type: SirenVersionCheckType, appDescriptionUrl: String) {
        when (type) {
            SirenVersionCheckType.IMMEDIATELY -> performCheck(activity, appDescriptionUrl)
        }
    }

    private fun performCheck(activity: Activity, appDescriptionUrl: String) {
        val json: String? = SharedPrefsManager.getInstance().getString(appDescriptionUrl)
        // SplashActivity stores the text "null" when the server sent no version settings.
        if (json.isNullOrBlank() || json == "null") {
            return
        }
        try {
            val entry = JSONObject(json).optJSONObject(applicationContext.packageName) ?: return
            if (!entry.optBoolean("enable", false)) {
                return
            }
            val minVersionName = entry.optString("minVersionName", "")
            val minVersionCode = entry.optInt("minVersionCode", 0)
            val alertType = updateAlertType(minVersionName, minVersionCode) ?: return
            // The version the user sees and may skip: the name, or the code when no name is sent.
            val version = if (minVersionName.isNotEmpty()) minVersionName else minVersionCode.toString()
            // A skipped version stays quiet, unless the update is forced.
            if (alertType != SirenAlertType.FORCE && sirenHelper.isVersionSkippedByUser(version)) {
                return
            }
            announce(activity, alertType, version)
        } catch (e: JSONException) {
            sirenListener?.onError(e)
        } catch (e: PackageManager.NameNotFoundException) {
            sirenListener?.onError(e)
        }
    }

    /**
     * The alert type for the first part of minVersionName that is higher than the installed
     * versionName (major, minor, revision). If the name is not newer, a minVersionCode above the
     * installed versionCode gives the version-code type. Null when the app is up to date.
     */
    private fun updateAlertType(minVersionName: String, minVersionCode: Int): SirenAlertType? {
        val installed = versionParts(sirenHelper.getVersionName(applicationContext))
        val minimum = versionParts(minVersionName)
        val types = arrayOf(majorUpdateAlertType, minorUpdateAlertType, revisionUpdateAlertType)
        for (i in types.indices) {
            if (minimum[i] > installed[i]) {
                return types[i]
            }
            if (minimum[i] < installed[i]) {
                break
            }
        }
        if (minVersionCode > sirenHelper.getVersionCode(applicationContext)) {
            return versionCodeUpdateAlertType
        }
        return null
    }

    /**
     * The first three dot-separated parts as numbers; a missing part counts as 0 and only the
     * leading digits of a part count, so "1.24.0-beta" gives 1, 24, 0.
     */
    private fun versionParts(versionName: String?): IntArray {
        val parts = IntArray(3)
        val texts = versionName.orEmpty().trim().split(".")
        for (i in parts.indices) {
            if (i < texts.size) {
                parts[i] = texts[i].takeWhile { it.isDigit() }.toIntOrNull() ?: 0
            }
        }
        return parts
    }

    private fun announce(activity: Activity, alertType: SirenAlertType, version: String) {
        val message = activity.getString(
            if (alertType == SirenAlertType.FORCE) R.string.siren_force_message else R.string.siren_message,
            version
        )
        if (alertType == SirenAlertType.NONE) {
            sirenListener?.onDetectNewVersionWithoutAlert(message)
            return
        }
        if (activity.isFinishing) {
            return
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.siren_title)
            .setMessage(message)
            .setCancelable(alertType != SirenAlertType.FORCE)
            .setPositiveButton(R.string.siren_update, null)
        if (alertType == SirenAlertType.OPTION || alertType == SirenAlertType.SKIP) {
            builder.setNegativeButton(R.string.siren_next_time) { _, _ ->
                sirenListener?.onCancel()
            }
            // Back or a touch outside the dialog puts the update off like "Next time".
            builder.setOnCancelListener { sirenListener?.onCancel() }
        }
        if (alertType == SirenAlertType.SKIP) {
            builder.setNeutralButton(R.string.siren_skip) { _, _ ->
                sirenHelper.setVersionSkippedByUser(version)
                sirenListener?.onSkipVersion()
            }
        }
        val dialog = builder.create()
        dialog.setOnShowListener {
            // Set here rather than on the builder so that a forced dialog stays up after "Update":
            // coming back from the store still shows it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (alertType != SirenAlertType.FORCE) {
                    dialog.dismiss()
                }
                sirenListener?.onLaunchGooglePlay()
                openGooglePlay(activity)
            }
        }
        dialog.show()
        sirenListener?.onShowUpdateDialog()
    }

    /**
     * Opens the store page of this package, in the web store when no app handles market:// links.
     */
    private fun openGooglePlay(activity: Activity) {
        val packageName = applicationContext.packageName
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            )
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    companion object {
        private var sirenInstance: Siren? = null

        /**
         * One shared instance per application, bound to the application context so it can
         * outlive the activity that first asked for it.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Siren {
            val current = sirenInstance
            if (current != null && current.applicationContext === context.applicationContext) {
                return current
            }
            val created = Siren(context)
            sirenInstance = created
            return created
        }
    }
}
