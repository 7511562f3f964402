package app.prilalor.siren

// In-source stand-in for the Siren for Android library's helper.

import android.content.Context
import android.content.pm.PackageInfo

import androidx.core.content.pm.PackageInfoCompat

import app.prilalor.utils.SharedPrefsManager

/**
 * The app's own version, read from the PackageManager, and the two things Siren remembers in
 * SharedPrefsManager: when the user last put an update off, and which version the user skipped.
 */
class SirenHelper {

    /**
     * Stores the current time (milliseconds since the epoch, as text) as the moment the update
     * was last put off. SharedPrefsManager already holds the application context, so the caller's
     * context is not needed to reach the preferences.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setLastVerificationDate(context: Context) {
        SharedPrefsManager.getInstance()
            .setString(KEY_LAST_VERIFICATION_DATE, System.currentTimeMillis().toString())
    }

    /**
     * Throws PackageManager.NameNotFoundException if the package cannot be found.
     */
    internal fun getVersionName(context: Context): String? {
        return packageInfo(context).versionName
    }

    internal fun getVersionCode(context: Context): Long {
        return PackageInfoCompat.getLongVersionCode(packageInfo(context))
    }

    internal fun isVersionSkippedByUser(version: String): Boolean {
        return version == SharedPrefsManager.getInstance().getString(KEY_SKIPPED_VERSION)
    }

    /**
     * Only the latest skipped version is kept, so skipping a newer one offers the older one again
     * only if the server goes back to it.
     */
    internal fun setVersionSkippedByUser(version: String) {
        SharedPrefsManager.getInstance().setString(KEY_SKIPPED_VERSION, version)
    }

    private fun packageInfo(context: Context): PackageInfo {
        return context.packageManager.getPackageInfo(context.packageName, 0)
    }

    companion object {
        private const val KEY_LAST_VERIFICATION_DATE = "siren_last_verification_date"
        private const val KEY_SKIPPED_VERSION = "siren_skipped_version"
    }
}
