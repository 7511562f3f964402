package app.prilalor.ui.Utils

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.net.URISyntaxException

object PathUtil {

    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    private const val DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents"
    private const val MEDIA_AUTHORITY = "com.android.providers.media.documents"
    private const val DATA_COLUMN = "_data"

    /**
     * The file-system path behind uri: the path of a file:// URI; for a document of the
     * external-storage, downloads or media provider, the file its document id names; for other
     * content:// URIs, the MediaStore "_data" column. Null when no path can be found.
     *
     * @throws URISyntaxException when a provider's document id has no form this method knows.
     */
    @JvmStatic
    @Throws(URISyntaxException::class)
    fun getPath(context: Context, uri: Uri): String? {
        var contentUri = uri
        var selection: String? = null
        var selectionArgs: Array<String>? = null

        if (DocumentsContract.isDocumentUri(context.applicationContext, uri)) {
            val documentId = DocumentsContract.getDocumentId(uri)
            when (uri.authority) {
                EXTERNAL_STORAGE_AUTHORITY -> {
                    // "primary:DCIM/photo.jpg" names a file on the primary external storage.
                    val split = documentId.split(":", limit = 2)
                    if (split.size < 2) {
                        throw URISyntaxException(uri.toString(), "Unknown document id $documentId")
                    }
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
                DOWNLOADS_AUTHORITY -> {
                    if (documentId.startsWith("raw:")) {
                        return documentId.removePrefix("raw:")
                    }
                    val id = documentId.toLongOrNull()
                        ?: throw URISyntaxException(uri.toString(), "Unknown document id $documentId")
                    contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), id
                    )
                }
                MEDIA_AUTHORITY -> {
                    // "image:42" names row 42 of the image table.
                    val split = documentId.split(":", limit = 2)
                    if (split.size < 2) {
                        throw URISyntaxException(uri.toString(), "Unknown document id $documentId")
                    }
                    contentUri = when (split[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> throw URISyntaxException(uri.toString(), "Unknown media type ${split[0]}")
                    }
                    selection = "_id=?"
                    selectionArgs = arrayOf(split[1])
                }
            }
        }

        if (ContentResolver.SCHEME_CONTENT.equals(contentUri.scheme, ignoreCase = true)) {
            return queryDataColumn(context, contentUri, selection, selectionArgs)
        }
        if (ContentResolver.SCHEME_FILE.equals(contentUri.scheme, ignoreCase = true)) {
            return contentUri.path
        }
        return null
    }

    private fun queryDataColumn(
        context: Context,
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        val projection = arrayOf(DATA_COLUMN)
        return try {
            context.contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
                val index = cursor.getColumnIndex(DATA_COLUMN)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        } catch (e: Exception) {
            // A provider without the "_data" column, or one that refuses the query, has no path.
            e.printStackTrace()
            null
        }
    }
}
