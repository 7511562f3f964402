package app.prilalor.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.util.Locale
import java.util.concurrent.TimeUnit

object Constant {

    /**
     * The pref key under which SplashActivity stores the server's update JSON. BaseActivity passes
     * it to Siren.checkVersion, which reads the JSON from that pref.
     */
    const val appupdaterJsonKey = "update_response"

    /**
     * Recording timer text, "mm:ss". For example, 75 gives "01:15".
     */
    @JvmStatic
    fun formatSeconds(seconds: Int): String {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Player time text, "m:ss", or "h:mm:ss" from one hour on. For example, 95500 gives "1:35".
     */
    @JvmStatic
    fun formateMilliSeccond(millis: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds)
        }
    }

    /**
     * The content resolver's type for content:// URIs; otherwise the type of the file extension.
     * Null when neither is known.
     */
    @JvmStatic
    fun getMimeType(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            return context.contentResolver.getType(uri)
        }
        // The extension is taken from the last path segment, so names with spaces or other
        // characters that getFileExtensionFromUrl rejects still give their type.
        val name = uri.lastPathSegment ?: return null
        val extension = name.substringAfterLast('.', "")
        if (extension.isEmpty()) {
            return null
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.US))
    }
}
