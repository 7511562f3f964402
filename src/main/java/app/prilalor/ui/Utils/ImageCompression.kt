package app.prilalor.ui.Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Shrinks a photo to at most MAX_SIZE pixels on its longer side and saves it as a JPEG in the
 * app's external Pictures folder. The work runs on a background thread; the new path (null on
 * failure) is handed to the listener on the main thread.
 */
class ImageCompression(private val context: Context) {

    interface AsyncResponse {
        fun processFinish(imagePath: String?)
    }

    private var listener: AsyncResponse? = null

    /**
     * The listener is read when the result is delivered, so it may be set after execute.
     */
    fun setOnTaskFinishedEvent(listener: AsyncResponse) {
        this.listener = listener
    }

    fun execute(path: String?) {
        val appContext = context.applicationContext ?: context
        Thread {
            val result = compress(appContext, path)
            Handler(Looper.getMainLooper()).post {
                listener?.processFinish(result)
            }
        }.start()
    }

    private fun compress(context: Context, path: String?): String? {
        if (path.isNullOrEmpty()) {
            return null
        }
        return try {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null
            }

            // Decode at the largest power-of-two reduction that still leaves at least MAX_SIZE
            // pixels, then scale the rest of the way exactly.
            var sampleSize = 1
            while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIZE) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize
            val decoded = BitmapFactory.decodeFile(path, options) ?: return null

            val longerSide = max(decoded.width, decoded.height)
            val bitmap = if (longerSide > MAX_SIZE) {
                val ratio = MAX_SIZE.toFloat() / longerSide
                Bitmap.createScaledBitmap(
                    decoded,
                    max(1, (decoded.width * ratio).roundToInt()),
                    max(1, (decoded.height * ratio).roundToInt()),
                    true
                )
            } else {
                decoded
            }

            val directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
            if (!directory.exists()) {
                directory.mkdirs()
            }
            val outFile = File(directory, "IMG_" + System.currentTimeMillis() + "_compressed.jpg")
            val written = FileOutputStream(outFile).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            }
            if (bitmap !== decoded) {
                decoded.recycle()
            }
            bitmap.recycle()
            if (written) {
                outFile.absolutePath
            } else {
                outFile.delete()
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        private const val MAX_SIZE = 1280
        private const val JPEG_QUALITY = 80
    }
}
