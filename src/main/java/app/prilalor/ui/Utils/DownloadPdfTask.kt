package app.prilalor.ui.Utils

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a bill as soon as it is constructed: the file at url is saved on a background thread
 * into the app's external Downloads folder as "bill_<millis>.<extension>". Then, on the main
 * thread, a toast shows the saved path (or the failure) and onDone runs.
 */
class DownloadPdfTask(
    context: Context,
    private val url: String,
    private val extension: String,
    private val onDone: () -> Unit
) {
    private val context: Context = context.applicationContext ?: context

    init {
        Thread { download() }.start()
    }

    private fun download() {
        var savedFile: File? = null
        var error: String? = null
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.instanceFollowRedirects = true
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP $code")
            }
            val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw IOException("Storage not available")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // The caller passes the extension without its dot ("pdf"); one is added when missing.
            val suffix = when {
                extension.isEmpty() || extension.startsWith(".") -> extension
                else -> ".$extension"
            }
            val file = File(directory, "bill_" + System.currentTimeMillis() + suffix)
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
            savedFile = file
        } catch (e: Exception) {
            e.printStackTrace()
            error = e.message ?: e.javaClass.simpleName
        } finally {
            connection?.disconnect()
        }

        val message = if (savedFile != null) {
            "Bill saved to " + savedFile.absolutePath
        } else {
            "Bill download failed: $error"
        }
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            onDone()
        }
    }

    companion object {
        private const val TIMEOUT_MILLIS = 30000
    }
}
