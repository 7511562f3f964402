/*
 * Lets the user send a soil test request made of a name, a mobile number and one attached file,
 * which is either a photo from the gallery or camera or a PDF. Tapping the file field asks for
 * storage permissions through Dexter, then opens a picker or the camera, and onActivityResult
 * turns each result into a local file path held in selectedFilePath. The camera path depends on
 * mediaFile, which getOutputMediaFile sets before the capture intent starts. On send, validate
 * checks the fields and the path, and submitSoilTest wraps them as multipart parts for
 * SoilTestViewModel, whose LiveData drives the toast, the navigation and the progress bar.
 */
package app.prilalor.ui.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.navigation.fragment.findNavController

import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.viewmodel.SoilTestViewModel
import app.prilalor.utils.SharedPrefsManager

import com.bumptech.glide.Glide
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.fragment_soil_testing.view.*

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SoilTestingFragment : BaseFragment() {
    /**
     * Inflated layout set in onCreateView; every access to this screen's views goes through it, so
     * nothing may touch it before onCreateView has run.
     */
    lateinit var root: View

    /**
     * Request codes 100, 105 and 110 are the keys onActivityResult uses to tell camera, gallery
     * and PDF results apart, so they must stay distinct.
     */
    private val CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100
    /**
     * Passed to getOutputMediaFileUri as its type, but the file built there is a .jpg whatever
     * this value is.
     */
    val MEDIA_TYPE_IMAGE = 2

    val GALLERY_REQUEST_CODE = 105

    /**
     * FileProvider content URI for the file the camera writes into, handed to the capture intent
     * as EXTRA_OUTPUT.
     */
    private var fileUri: Uri? = null // file url to store image

    // path of the selected file
    private var selectedFilePath: String? = null

    /**
     * Built in submitSoilTest from selectedFilePath under the form field name userfile, and kept
     * between sends.
     */
    var multipartImageFile: MultipartBody.Part? = null


    /**
     * Set as a side effect of getOutputMediaFile; after a camera result it is the only record of
     * where the photo was written, because the capture result carries no path here.
     */
    private var mediaFile: File? = null


    private val PDF_REQUEST_CODE = 110

    /**
     * 2048 bytes, used for the read buffer and for both buffered streams in copystream.
     */
    private val BUFFER_SIZE = 1024 * 2

    /**
     * Cleared on every activity result and set to camera after an image is picked or a captured
     * photo is found on disk.
     */
    private var type = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_soil_testing, container, false)

        // Observes the loading flag before any request is sent, so the progress bar follows each
        // later submission.
        initializeProgress()

        // The file field opens a two-item chooser, where item 0 leads to photos and item 1 to a
        // PDF, and both go through requestPermission first.
        root.tvFilePath.setOnClickListener {
            val pictureDialogItems = arrayOf<CharSequence>(
                resources.getString(R.string.add_photo),
                resources.getString(R.string.add_pdf)
            )
            val pictureDialog =
                AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
            pictureDialog.setTitle(Html.fromHtml("<font color='#FF7F27'>\u092b\u093e\u0907\u0932 \u091c\u094b\u0921\u0947\u0902</font>"))
            // With cancel disabled, the dialog closes through an item choice rather than back or
            // an outside tap.
            pictureDialog.setCancelable(false)
            pictureDialog.setItems(pictureDialogItems, DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        requestPermission("camera")
                    }

                    1 -> requestPermission("pdf")
                }
            })
            pictureDialog.show()

        }
        setData()

        root.btnSend.setOnClickListener {
            // Submission goes ahead only when NetworkCheck reports a network and validate passes.
            if (NetworkCheck.isNetworkAvailable(requireActivity())) {
                if (validate()) {
                    submitSoilTest()
                }
            }


        }

        return root
    }

    /**
     * Sends name and mobile as text/plain parts and the chosen file as a multipart part, then
     * observes the ViewModel result: a true status shows the message and pops back to the previous
     * screen, a false one only shows the message, and a null result is ignored.
     */
    private fun submitSoilTest() {
        var reqName =
            RequestBody.create("text/plain".toMediaTypeOrNull(), root.etName.text.toString())
        var reqNumber = RequestBody.create(
            "text/plain".toMediaTypeOrNull(),
            root.etMobileNo.text.toString()
        )

        // validate has already rejected an empty path, so on a button tap this branch builds a
        // fresh part from the current file.
        if (!selectedFilePath.isNullOrEmpty()) {
            val file = File(selectedFilePath!!)
            Log.e("imagePath", selectedFilePath!!)
            val requestFile: RequestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            multipartImageFile = MultipartBody.Part.createFormData("userfile", file.name, requestFile)
        }


        SoilTestViewModel.getInstance().requestSoilTesting(reqName, reqNumber, multipartImageFile)
            .observe(viewLifecycleOwner) {
                if (it != null) {
                    if (it.status) {
                        Toast.makeText(requireActivity(), it.message, Toast.LENGTH_LONG).show()
                        findNavController().popBackStack()
                    } else {
                        Toast.makeText(requireActivity(), it.message, Toast.LENGTH_LONG).show()
                    }
                }
            }


    }

    /**
     * Each stored preference fills its field only when it is not null; an empty stored string
     * still replaces what the field held.
     */
    private fun setData() {
        val userName: String? = SharedPrefsManager.getInstance().getString("user_name")

        if (userName != null) {
            root.etName.setText(SharedPrefsManager.getInstance().getString("user_name"))
        }

        val userMobile: String? =
            SharedPrefsManager.getInstance().getString("user_mobile")
        if (userMobile != null) {
            root.etMobileNo.setText(SharedPrefsManager.getInstance().getString("user_mobile"))
        }


    }

    /**
     * Requests both storage permissions together. Only when all are granted does type pick the
     * next step: camera leads to the gallery-or-camera dialog, pdf to the PDF picker, and any
     * other value does nothing.
     */
    private fun requestPermission(type: String) {
        Dexter.withContext(activity)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        if (type.equals("camera", ignoreCase = true)) {
                            uploadMediaFiles(GALLERY_REQUEST_CODE, CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
                        } else if (type.equals("pdf", ignoreCase = true)) {
                            getFileChooserIntent()
                        }
                    }
                    // Checked apart from the grant branch, so a permanently denied permission
                    // sends the user to the settings dialog instead of asking again.
                    if (report.isAnyPermissionPermanentlyDenied) {
                        openSettingsDialog()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // The request continues without showing any rationale first.
                    token.continuePermissionRequest()
                }
            }).withErrorListener {
                Toast.makeText(activity, "Some Error! ", Toast.LENGTH_SHORT).show()
            }
            .onSameThread()
            .check()
    }

    /**
     * Starts a chooser for application/pdf content under PDF_REQUEST_CODE, with the pick arriving
     * in onActivityResult; the returned intent is the inner one, not the chooser.
     */
    fun getFileChooserIntent(): Intent {
        var pdfIntent = Intent()
        pdfIntent.setType(
            "application/pdf"
        )
        pdfIntent.action = Intent.ACTION_GET_CONTENT
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(
            Intent.createChooser(pdfIntent, "Select a PDF "),
            PDF_REQUEST_CODE
        )
        return pdfIntent
    }

    /**
     * Offers to open this app's system details page, built from its package name. The launch uses
     * request code 101, which matches no branch in onActivityResult, so coming back only clears
     * selectedFilePath.
     */
    fun openSettingsDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        builder.setTitle("Required Permissions")
        builder.setMessage("This app require permission to use some feature. Grant them in app settings.")
        builder.setPositiveButton("Take Me To SETTINGS") { dialog, which ->
            dialog.cancel()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", requireActivity().packageName, null)
            intent.data = uri
            startActivityForResult(intent, 101)
        }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, which -> dialog.cancel() }
        builder.show()
    }

    /**
     * The caller supplies the request codes, so the item picked decides which code, and thus which
     * branch of onActivityResult, handles the result: item 0 is the gallery and item 1 the camera.
     */
    fun uploadMediaFiles(galleryRequestCode: Int, cameraRequestCode: Int) {

        val pictureDialogItems = arrayOf<CharSequence>(
            resources.getString(R.string.gallary),
            resources.getString(R.string.camera)
        )

        val pictureDialog =
            AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        pictureDialog.setTitle(Html.fromHtml("<font color='#FF7F27'>\u092b\u094b\u091f\u094b \u091c\u094b\u0921\u093c\u0947\u0902</font>"))
        pictureDialog.setCancelable(false)
        pictureDialog.setItems(pictureDialogItems, DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> selectImage(galleryRequestCode)
                1 -> captureImage(cameraRequestCode)
            }
        })
        pictureDialog.show()

    }


    /**
     * Creates the destination file name first, then asks a camera app to write into it. Before
     * Android N the intent starts directly; from N on it adds the read-grant flag and starts only
     * when some activity resolves it. Any exception, including one from getOutputMediaFileUri, is
     * printed and no camera opens.
     */
    fun captureImage(code: Int) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val intent =
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                startActivityForResult(intent, code)
            } else {
                fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE)
                val intent =
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (intent.resolveActivity(requireActivity().packageManager) != null) {
                    startActivityForResult(intent, code)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Every result first clears selectedFilePath, so a cancelled or unrelated result, such as
        // one from the settings screen, leaves no file selected and validate asks again.
        selectedFilePath = ""
        when {
            resultCode == Activity.RESULT_CANCELED -> {
                type = ""
            }

            else -> {
                type = ""
                when {
                    // A PDF is copied into local storage and the copy's path is kept; when the
                    // copy fails the path is null and the field shows empty text.
                    requestCode == PDF_REQUEST_CODE -> {
                        root.ivSelectedImage.visibility = View.GONE
                        val uri = data!!.data

                        val filePath = getFilePathFromURI(requireActivity(), uri)
                        Log.e("ioooo",filePath.toString())
                        selectedFilePath = filePath
                        root.tvFilePath.text =
                            selectedFilePath
                    }

                    requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE -> {
                        // The camera returns no path here, so the file named in mediaFile before
                        // the capture is checked, and it is previewed with Glide only if the
                        // camera actually wrote it.
                        selectedFilePath = mediaFile?.absolutePath
                        if (File(selectedFilePath).exists()) {
                            type = "camera"
                            root.ivSelectedImage.visibility = View.VISIBLE
                            Glide.with(requireActivity()).load(selectedFilePath).into(root.ivSelectedImage)
                            root.tvFilePath.text =
                                selectedFilePath
                        }
                    }

                    // The gallery URI is resolved to a filesystem path through getPath, while the
                    // preview loads the URI itself.
                    requestCode == GALLERY_REQUEST_CODE -> {
                        if (data != null) {
                            try {
                                type = "camera"
                                val contentURI = data.data
                                Log.e("uri path ", "" + contentURI)
                                selectedFilePath = getPath(
                                    contentURI
                                )
                                Log.e(
                                    "selected image ",
                                    "" + selectedFilePath
                                )
                                root.ivSelectedImage.visibility = View.VISIBLE
                                root.ivSelectedImage.setImageURI(contentURI)

                                root.tvFilePath.text =
                                    selectedFilePath
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the MediaStore DATA column from the first row. When the query gives no cursor, the
     * URI's own path is returned instead, and a null URI gives null.
     */
    fun getPath(uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        val projection =
            arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? = requireActivity().managedQuery(uri, projection, null, null, null)
        if (cursor != null) {
            val column_index: Int = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        }
        return uri.path
    }


    /**
     * Copies the picked content into a Prilalor folder at the external storage root under its file
     * name and returns the copy's absolute path, or null when no name is found or the copy fails.
     * For report.pdf the result is that root plus /Prilalor/report.pdf, and a later file with the
     * same name overwrites it because FileOutputStream truncates.
     */
    fun getFilePathFromURI(context: Context, contentUri: Uri?): String? {
        //copy file and send new file path
        val fileName = getFileName(contentUri)
        val copyDirectory = File(
            Environment.getExternalStorageDirectory().toString() + "/Prilalor"
        )
        // have the object build the directory structure, if needed.
        if (!copyDirectory.exists()) {
            copyDirectory.mkdirs()
        }
        if (!TextUtils.isEmpty(fileName)) {
            val copyFile =
                File(copyDirectory.toString() + File.separator.toString() + fileName)
            // A copy that failed gives no path, so no missing or partial file is offered.
            if (copy(context, contentUri, copyFile)) return copyFile.absolutePath
        }
        return null
    }

    /**
     * Starts from the last path segment, then prefers the provider's DISPLAY_NAME when it is
     * present and not empty. For a path /document/42 whose display name is report.pdf, the segment
     * gives 42 and the query replaces it with report.pdf; File(...).name keeps only the part after
     * any slash in the display name.
     */
    fun getFileName(uri: Uri?): String? {
        if (uri == null) return null
        var fileName: String? = null
        val path = uri.path
        val cut = path!!.lastIndexOf('/')
        if (cut != -1) {
            fileName = path.substring(cut + 1)
        }
        // A document provider's path ends in its own id; the file's name is its DISPLAY_NAME.
        requireActivity().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.getString(0).isNullOrEmpty()) fileName = File(it.getString(0)).name
        }
        return fileName
    }

    // true when the whole file was copied
    fun copy(context: Context, srcUri: Uri?, dstFile: File): Boolean {
        try {
            // A provider that returns no stream gives false before any destination file is
            // created.
            val inputStream = context.contentResolver.openInputStream(srcUri!!) ?: return false
            val outputStream: OutputStream = FileOutputStream(dstFile)
            copystream(inputStream, outputStream)
            inputStream.close()
            outputStream.close()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }


    // copies the whole input into the output and returns the number of bytes copied
    @Throws(Exception::class, IOException::class)
    fun copystream(input: InputStream, output: OutputStream): Int {
        var count = 0
        val buffer = ByteArray(BUFFER_SIZE)
        val `in`: BufferedInputStream = BufferedInputStream(input, BUFFER_SIZE)
        val out: BufferedOutputStream = BufferedOutputStream(output, BUFFER_SIZE)
        try {
            var n = 0
            // Each read takes at most 2048 bytes. A 5000-byte source might arrive as 2048, 2048
            // and 904, and count ends at 5000 when read returns -1.
            while (`in`.read(buffer, 0, BUFFER_SIZE).also { n = it } != -1) {
                out.write(buffer, 0, n)
                count += n
            }
            // Flushing inside try pushes the last buffered bytes out while a write failure can
            // still reach the caller.
            out.flush()
        } finally {
            try {
                out.close()
            } catch (e: IOException) {
                Log.e(e.message, e.toString())
            }
            try {
                `in`.close()
            } catch (e: IOException) {
                Log.e(e.message, e.toString())
            }
        }
        return count
    }

    /**
     * Opens a chooser for picking an image under the given code. It also makes a new destination
     * URI and passes it as EXTRA_OUTPUT along with return-data, which gives mediaFile a new name;
     * the gallery branch of onActivityResult uses the returned URI, not that file.
     */
    fun selectImage(code: Int) {
        var intent =
            Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_PICK
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        try {
            intent.putExtra("return-data", true)
            startActivityForResult(
                Intent.createChooser(
                    intent,
                    getString(R.string.select_picture)
                ), code
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The authority is the package name plus .provider, which has to match the app's declared
     * FileProvider; the type argument does not affect the file.
     */
    private fun getOutputMediaFileUri(type: Int): Uri {
        return FileProvider.getUriForFile(
            requireActivity(),
            requireActivity().packageName + ".provider",
            getOutputMediaFile()!!
        )
    }


    /**
     * Builds a timestamped .jpg name in the PrilalorAgro folder under the public Pictures
     * directory, creating the folder if needed, and records it in mediaFile without creating the
     * file. If the folder cannot be made, it warns and returns null, leaving mediaFile as it was.
     */
    private fun getOutputMediaFile(): File? {


        val mediaStorageDir = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ), "PrilalorAgro"
        )

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {

                Toast.makeText(
                    activity,
                    "Failed to create directory PrilalorAgro.",
                    Toast.LENGTH_LONG
                ).show()

                Log.d(
                    "Prilalor",
                    "Failed to create directory PrilalorAgro."
                )
                return null
            }
        }
        // Names have one-second resolution, so two calls within the same second yield the same
        // file.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        mediaFile = File(
            mediaStorageDir.path + File.separator
                    + "IMG_" + timeStamp + ".jpg"
        )


        return mediaFile
    }


    /**
     * Shows the progress bar while the loading flag is true and hides it otherwise; observing
     * through viewLifecycleOwner stops updates once the view is destroyed.
     */
    private fun initializeProgress() {
        SoilTestViewModel.getInstance().isLoading
            .observe(viewLifecycleOwner) { isLoading ->
                if (isLoading) {
                    root.progressBar.visibility = View.VISIBLE
                } else {
                    root.progressBar.visibility = View.GONE
                }

            }
    }

    /**
     * Checks name, then mobile, then file, and stops at the first failure with an error on that
     * field and a toast, so a blank name hides any mobile or file error until it is filled in.
     */
    private fun validate(): Boolean {
        if (TextUtils.isEmpty(root.etName.text.toString())) {
            root.etName.error = getString(R.string.please_enter_name)
            Toast.makeText(requireActivity(), getString(R.string.please_enter_name), Toast.LENGTH_LONG).show()
            return false
        } else if (TextUtils.isEmpty(root.etMobileNo.text.toString())) {
            root.etMobileNo.error = getString(R.string.please_enter_mobile)
            Toast.makeText(requireActivity(), getString(R.string.please_enter_mobile), Toast.LENGTH_LONG).show()
            return false
        }
        // Because every activity result clears selectedFilePath, this also catches a cancelled
        // pick or a failed PDF copy.
        if (selectedFilePath.isNullOrEmpty()) {
            root.tvFilePath.error = getString(R.string.please_select_file)
            Toast.makeText(requireActivity(), getString(R.string.please_select_file), Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }


}
