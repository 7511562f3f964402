package app.prilalor.ui.Utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object ProjectUtils {

    /**
     * True when every permission is already granted. Otherwise asks for them with requestCode and
     * returns false; the answer arrives in the activity's onRequestPermissionsResult.
     */
    @JvmStatic
    fun hasPermissionInManifest(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>
    ): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        // The whole list is passed: the system prompts only for the missing ones and answers the
        // granted ones as granted, so grantResults keeps one entry per permission of the list
        // (SplashActivity reads grantResults[0] and [1]).
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
        return false
    }
}
