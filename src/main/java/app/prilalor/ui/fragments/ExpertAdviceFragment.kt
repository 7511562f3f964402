/*
 * Collects a request for expert advice about one crop, passed in through the fragment arguments.
 * The request holds a message, farm details picked in spinners, and one kind of media: up to four
 * photos, one audio clip or one video. Tapping the audio, photo or video icon resets the chosen
 * media and asks for permissions. It then opens a chooser, the recording dialog or a picker, and
 * onActivityResult takes each answer by its request code. The fields type, imageUriList and
 * selectedImagePath are shared by all these steps, and together they decide which file parts
 * requestExpert builds. The soil list loads from the backend over OkHttp while the view is built,
 * and the send goes through ExpertAdviceViewModel, whose LiveData answer shows a toast.
 */
package app.prilalor.ui.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.loader.content.CursorLoader
import androidx.navigation.fragment.findNavController

import app.prilalor.R
import app.prilalor.ui.Utils.ImageCompression
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.Utils.PathUtil
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.viewmodel.ExpertAdviceViewModel
import app.prilalor.utils.Constant
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the form choices and the chosen media in mutable fields, so each picker, camera or
 * recorder callback writes the same state that validate and requestExpert later read.
 */
class ExpertAdviceFragment : Fragment() {
    lateinit var root: View
    private var mContext: Context? = null
    /**
     * Read once in onCreate from the "crops_data" argument. When it is null, the image URL, title
     * and crop id are built with "" + null, so each becomes the text "null".
     */
    private var cropData: UserCrops.Result? = null
    /**
     * File behind a video picked from the gallery; it is set only in the VIDEO_REQUEST_CODE
     * branch, where its length is checked against the size limit.
     */
    private var filePath: File? = null

    /**
     * URIs of the chosen media. Its size is the number of file parts requestExpert sends, and
     * validate refuses to send while it is empty. setActivation and the audio and video branches
     * replace the list, while photo results append to it.
     */
    var imageUriList: ArrayList<Uri> = ArrayList()
    /**
     * Last URI made for a camera or picker output. takePhoto sets it to the plain file URI of the
     * new photo file, and the camera result adds it to imageUriList once compression ends.
     */
    private var fileUri: Uri? = null
    /**
     * Request codes that onActivityResult switches on to tell which camera or picker answered.
     */
    val CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100
    /**
     * Type value that makes createImageFile and getOutputMediaFile name a .jpg; the literal 3 is
     * the matching value for an .mp4.
     */
    val MEDIA_TYPE_IMAGE = 2
    val GALLERY_REQUEST_CODE = 105
    val AUDIO_REQUEST_CODE = 110
    val CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200
    val VIDEO_REQUEST_CODE = 115
    /**
     * Ticks once a second while audio is recording; startTimer replaces it and stopTimer cancels
     * it.
     */
    private var timer: Timer? = null
    /**
     * Zero-based slot, 0 to 3, of the photo box tapped last; the camera result and a single
     * gallery pick preview and lock only that slot.
     */
    private var imageNo = 0

    /**
     * Path of the one file that stands for the choice: the compressed photo, the recording or the
     * video. Every onActivityResult and setActivation clear it first, and requestExpert reads it
     * for the audio part and for multipartImageFile.
     */
    var selectedImagePath: String? = ""

    /**
     * Part named userfile that requestExpert builds from the file at selectedImagePath whenever
     * that path is not empty.
     */
    var multipartImageFile: MultipartBody.Part? = null

    /**
     * Recording dialog, built anew by each openDialogForAudio and closed by its save and cancel
     * buttons.
     */
    private var dialog: Dialog? = null
    /**
     * Recording buttons bound in openDialogForAudio. stopRecording sets their enabled flags, so it
     * can run only after that dialog was built, or the lateinit access throws.
     */
    lateinit var buttonStart: Button
    lateinit var buttonStop: Button
    lateinit var buttonSave: Button
    lateinit var buttonCancel: Button
    /**
     * Kind of the pending media: "camera", "audio", "video" or empty. requestExpert names the file
     * parts by it, so no file part is added while it is empty, even if imageUriList has entries.
     */
    private var type: String = ""
    private var timerView: TextView? = null
    /**
     * Seconds recorded so far; updateTimer raises it up to 60 and stopTimer sets it back to 0.
     */
    private var recorderSecondsElapsed = 0
    /**
     * Last file named by createImageFile or getOutputMediaFile. The photo and captured-video
     * results read it to find what the camera wrote, and reading it before either method has run
     * throws.
     */
    lateinit var mediaFile: File

    /**
     * Recorder for the current take; MediaRecorderReady makes a new one for each press of the
     * record button.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Target path of the recording; the record button sets it before MediaRecorderReady reads it.
     */
    private var AudioSavePathInDevice: String? = null
    /**
     * Text of the row picked in each spinner, not its position. A Spinner reports position 0 once
     * it is laid out, so until the user picks, these hold the label row's text, and that text is
     * what is sent.
     */
    private var selected_farm_area: String? = null
    private var selected_number_of_defective: String? = null
    private var selected_type_of_irrigation: String? = null
    /**
     * Server id of the picked soil; it stays null while the soil list has not loaded.
     */
    var selected_type_of_soll_id: String? = null

    var imageCompression: ImageCompression? = null
    var random: Random? = null


    /**
     * Reads the crop before the view is built, since onCreateView uses cropData for the image, the
     * title and the image viewer's argument.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            cropData = arguments?.getParcelable("crops_data")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_expert_advice, container, false)
        // The URL is cropData.image turned into a string, so Glide is given "null" when the crop
        // or its image is missing.
        Glide.with(requireActivity()).load("" + cropData?.image)
            .into(root.findViewById<CircleImageView>(R.id.ivExpertAdvice))
        Log.e("cropName", "" + cropData?.crop)
        root.findViewById<TextView>(R.id.tvCropTitle).setText("" + cropData?.crop)
        // Each media icon passes its own label first, so setActivation tints it as chosen and the
        // other two as unselected.
        root.findViewById<ImageView>(R.id.ivAudio).setOnClickListener {
            setActivation(
                root.findViewById(R.id.tvAudioSelection),
                root.findViewById(R.id.tvPhotoSelection),
                root.findViewById(R.id.tvVideoSelection),
                "audio"
            )
        }
        root.findViewById<ImageView>(R.id.ivCamera).setOnClickListener {
            setActivation(
                root.findViewById(R.id.tvPhotoSelection),
                root.findViewById(R.id.tvAudioSelection),
                root.findViewById(R.id.tvVideoSelection),
                "camera"
            )
        }
        root.findViewById<ImageView>(R.id.ivVideo).setOnClickListener {
            setActivation(
                root.findViewById(R.id.tvVideoSelection),
                root.findViewById(R.id.tvAudioSelection),
                root.findViewById(R.id.tvPhotoSelection),
                "video"
            )
        }
        // Links the view model's isLoading flag to the progressBar layout for as long as this view
        // lives.
        initializeProgress()

        // Sends only when the network check passes and validate accepts the form; otherwise
        // nothing in this listener runs.
        root.findViewById<MaterialButton>(R.id.btnSend).setOnClickListener {
            if (NetworkCheck.isNetworkAvailable(requireActivity())) {
                if (validate()) {
                    requestExpert()
                }
            }
        }

        // Opens the image viewer with the crop image URL under the key "crops_img".
        root.findViewById<CircleImageView>(R.id.ivExpertAdvice).setOnClickListener {
            findNavController().navigate(
                R.id.navigation_imageview,
                bundleOf(Pair("crops_img", "" + cropData?.image))
            )
        }

        // Each photo box records its slot before the chooser opens, so the result knows where to
        // preview. The listener is removed once the slot is filled, and that box then stops
        // reacting to taps.
        root.findViewById<ImageView>(R.id.iv1).setOnClickListener {
            imageNo = 0
            uploadMediaFiles(GALLERY_REQUEST_CODE, CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
        }

        root.findViewById<ImageView>(R.id.iv2).setOnClickListener {
            imageNo = 1
            uploadMediaFiles(GALLERY_REQUEST_CODE, CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
        }

        root.findViewById<ImageView>(R.id.iv3).setOnClickListener {
            imageNo = 2
            uploadMediaFiles(GALLERY_REQUEST_CODE, CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
        }

        root.findViewById<ImageView>(R.id.iv4).setOnClickListener {
            imageNo = 3
            uploadMediaFiles(GALLERY_REQUEST_CODE, CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
        }

        //<<<<<<<<<<<<<<<Language Changes>>>>>>>>>>>>>>>>>>>>>>>//
        val language: String = SharedPrefsManager.getInstance().getString("language")
        // Sets the process-wide default locale and this resources configuration to the saved
        // language, so the getString calls for the spinner rows below come out in it.
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration: Configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(
            configuration,
            resources.displayMetrics
        )


        // Starts the soil list load in the background; the other spinners are filled while it
        // runs.
        getSoils()

        // Row 0 of each list is a label. Because the spinner starts on it, its text is what is
        // sent when the user picks nothing.
        val farm_area = ArrayList<String>()

        farm_area.add(requireActivity().getString(R.string.unit))
        farm_area.add(requireActivity().getString(R.string.area))
        farm_area.add(requireActivity().getString(R.string.biga))
        val farmAreaAdapter = ArrayAdapter(requireActivity(), R.layout.simple_spinner_item, farm_area)
        root.findViewById<Spinner>(R.id.spinner_farm_area).adapter = farmAreaAdapter
        // onNothingSelected is left empty, so the last stored value stays when the selection is
        // cleared.
        root.findViewById<Spinner>(R.id.spinner_farm_area).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Stores the row text. For example, picking row 2 stores the string for
                    // R.string.biga in the current language.
                    selected_farm_area = farm_area[position]
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }

        val noOfDefectivePlants = ArrayList<String>()

        noOfDefectivePlants.add(requireActivity().getString(R.string.number_of_defective_plants))
        // The ranges are fixed strings sent exactly as shown, not translated.
        noOfDefectivePlants.add("1-5")
        noOfDefectivePlants.add("10-25")
        noOfDefectivePlants.add("25-50")
        noOfDefectivePlants.add(requireActivity().getString(R.string.complete_farm))

        val defectivePlantsAdapter =
            ArrayAdapter(requireActivity(), R.layout.simple_spinner_item, noOfDefectivePlants)
        root.findViewById<Spinner>(R.id.spinner_number_of_defective).adapter = defectivePlantsAdapter
        root.findViewById<Spinner>(R.id.spinner_number_of_defective).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Stores the row text, for example "10-25" at position 2.
                    selected_number_of_defective = noOfDefectivePlants[position]
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }

        val typeOfIrrigation = ArrayList<String>()

        typeOfIrrigation.add(requireActivity().getString(R.string.type_of_irrigation))
        typeOfIrrigation.add(requireActivity().getString(R.string.drip_irrigation))
        typeOfIrrigation.add(requireActivity().getString(R.string.sprinkler_irrigation))
        typeOfIrrigation.add(requireActivity().getString(R.string.flood_irrigation))

        val irrigationAdapter =
            ArrayAdapter(requireActivity(), R.layout.simple_spinner_item, typeOfIrrigation)
        root.findViewById<Spinner>(R.id.spinner_type_of_irrigation).adapter = irrigationAdapter
        root.findViewById<Spinner>(R.id.spinner_type_of_irrigation).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Stores the translated irrigation name, so the sent value depends on the
                    // language in use.
                    selected_type_of_irrigation = typeOfIrrigation[position]
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }

        return root
    }

    /**
     * POSTs a multipart form to the getSoils endpoint, with the language and access token as
     * headers, and shows a progress dialog until an answer arrives. On a true status it fills the
     * soil spinner. The callbacks run on an OkHttp worker thread, so every view change goes
     * through activity?.runOnUiThread, which does nothing once the fragment has no activity.
     */
    fun getSoils() {
        val pd: ProgressDialog? = ProgressDialog(requireActivity())
        pd?.setMessage(requireActivity().getString(R.string.please_wait))
        pd?.show()
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .build()
        // Holds one empty field because OkHttp's MultipartBody.Builder throws
        // IllegalStateException on build when no part was added.
        val body: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("", "")
            .build()
        val request: Request = Request.Builder()
            .url(WebService.backendUrl + "getSoils")
            .method("POST", body)
            .addHeader("X-localization", SharedPrefsManager.getInstance().getString("language"))
            .addHeader("Authorization", SharedPrefsManager.getInstance().getString("access_token"))
            .build()


        // enqueue returns at once; the progress dialog stays up until one of the two callbacks
        // closes it.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure only logs the message and closes the dialog, leaving the soil
                // spinner without an adapter.
                activity?.runOnUiThread(java.lang.Runnable {
                    println("buildingList_result=" + e.message)
                    pd?.dismiss()
                })
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    pd?.dismiss()
                    // Reading or parsing errors fall to the catch below, which only closes the
                    // dialog and prints the trace, so selected_type_of_soll_id stays null.
                    val strResponse: String = response.body!!.string().trim()
                    println("buildingList_result=" + strResponse)
                    val jsonObjectResult = JSONObject(strResponse)
                    val status = jsonObjectResult.optString("status")
                    val message = jsonObjectResult.optString("message")
                    // optString turns a JSON boolean true into "true", and the ignore-case match
                    // accepts either a boolean or a string status.
                    if (status.equals("true", true)) {
                        // optString returns the array's text, which JSONArray parses again; a
                        // string that holds an array is accepted the same way.
                        val jsonResult = jsonObjectResult.optString("result")
                        val jsonArrayResult = JSONArray(jsonResult)

                        val arrayList = ArrayList<String>()
                        val arrayListIds = ArrayList<String>()

                        // The label row at index 0 pairs with id "0", which keeps the two lists
                        // index-aligned so a spinner position maps straight to its id. Example: a
                        // result with soils of id 7 and 9 gives titles [label, first, second] and
                        // ids ["0", "7", "9"], and picking position 2 stores "9".
                        arrayList.add(requireActivity().getString(R.string.select_type_of_soil))
                        arrayListIds.add("0")

                        for (i in 0 until jsonArrayResult.length()) {
                            val soil = jsonArrayResult.getJSONObject(i)
                            // A soil without id or title gets an empty string from optString,
                            // which keeps the two lists the same length.
                            val id = soil.optString("id")
                            val title = soil.optString("title")

                            arrayList.add(title)
                            arrayListIds.add(id)

                        }

                        activity?.runOnUiThread(java.lang.Runnable {

                            // Both the adapter and the listener are set on the UI thread, after
                            // the loop has built both lists.
                            val dataAdapter =
                                ArrayAdapter(
                                    requireActivity(),
                                    R.layout.simple_spinner_item,
                                    arrayList
                                )
                            root.findViewById<Spinner>(R.id.spinner_type_of_soll).adapter =
                                dataAdapter
                            root.findViewById<Spinner>(R.id.spinner_type_of_soll).onItemSelectedListener =
                                object : AdapterView.OnItemSelectedListener {
                                    override fun onItemSelected(
                                        parent: AdapterView<*>?,
                                        view: View?,
                                        position: Int,
                                        id: Long
                                    ) {
                                        // the soil id is what gets sent for the selected soil
                                        selected_type_of_soll_id = arrayListIds[position]
                                    }

                                    override fun onNothingSelected(p0: AdapterView<*>?) {

                                    }
                                }

                        })

                    } else {
                        // A false status shows the server's message; the spinner stays empty.
                        activity?.runOnUiThread(java.lang.Runnable {
                            Toast.makeText(requireActivity(), "" + message, Toast.LENGTH_SHORT).show()
                        })
                    }
                } catch (e: Exception) {
                    pd?.dismiss()
                    e.printStackTrace()
                }

            }
        })


    }

    /**
     * Shows three choices. Gallery goes to selectImage and camera goes to captureImage, each with
     * the given request code, while cancel only closes the dialog. With setCancelable(false), back
     * and outside taps don't close it.
     */
    fun uploadMediaFiles(gallaryCode: Int, cameraCode: Int) {
        val items =
            arrayOf<CharSequence>(
                getString(R.string.gallary),
                getString(R.string.camera),
                getString(R.string.cancel)
            )

        // Uses activity, which may be null; the builder is made with the device default light
        // theme.
        val builder = AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        builder.setTitle(getString(R.string.add_image))

        builder.setCancelable(false)
        builder.setItems(items) { dialog, item ->
            when (item) {
                0 -> {
                    selectImage(gallaryCode)
                }
                1 -> {
                    captureImage(cameraCode)
                }
                2 -> {
                    dialog.dismiss()
                }
            }
        }
        builder.show()
    }

    /**
     * Offers gallery or camera for a video. With setCancelable(false) and no cancel item, the
     * dialog closes only when an item is picked.
     */
    fun selectVideo() {
        val options = arrayOf<CharSequence>(getString(R.string.gallary), getString(R.string.camera))

        val builder = AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        builder.setTitle(getString(R.string.video_recording))
        builder.setCancelable(false)
        builder.setItems(options) { dialog, which ->
            if (which == 0) {
                openGalleryForVideo()
            } else if (which == 1) {
                val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                // 3 = video file
                fileUri = getOutputMediaFileUri(3)
                // Limits the camera to 40 seconds of video and lets it read the output URI.
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 40)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE)
            }
        }
        builder.show()
    }

    /**
     * Names the photo file first and starts the camera only when that worked. fileUri keeps the
     * plain file URI for the result handler, while the camera is given the FileProvider content
     * URI.
     */
    private fun takePhoto(code: Int) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Create the File where the photo should go
        var photoFile: File? = null
        try {
            // createImageFile also sets mediaFile and selectedImagePath, which the CAMERA_CAPTURE
            // result reads.
            photoFile = createImageFile(MEDIA_TYPE_IMAGE)
        } catch (ex: Exception) {
            println("mnasmasna=" + ex.message)
            // Error occurred while creating the File
        }

        fileUri = Uri.fromFile(photoFile)

        // Continue only if the File was successfully created
        if (photoFile != null) {
            // This authority must match the app's declared FileProvider. getOutputMediaFileUri
            // builds it as packageName + ".provider", so the two agree only while the package is
            // app.prilalor.
            val photoURI = FileProvider.getUriForFile(
                requireActivity(), "app.prilalor.provider", photoFile
            )
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, code)
        }

    }

    /**
     * Tints each compound drawable of the label, skipping nulls, with the given color resource.
     * SRC_IN keeps each drawable's shape and replaces its colors.
     */
    private fun setTextViewDrawableColor(textView: TextView, color: Int) {
        for (drawable in textView.compoundDrawables) {
            if (drawable != null) {
                drawable.colorFilter =
                    PorterDuffColorFilter(resources.getColor(color), PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Starting a new choice drops any earlier media. The path and the URI list are cleared and
     * type is replaced, so one request never mixes photos with audio or video. The permission
     * check then opens the matching picker, and the three labels are tinted at the end.
     */
    private fun setActivation(textView1: TextView, textView2: TextView, textView3: TextView, type: String) {
        selectedImagePath = ""
        imageUriList = ArrayList()
        this.type = type
        root.findViewById<TextView>(R.id.tvAudio)?.text = ""
        when (type) {
            "camera" -> {
                // Photos hide the audio and video path label; audio and video hide the photo row
                // instead.
                root.findViewById<TextView>(R.id.tvAudio)?.visibility = View.GONE
                requestPermission(type)
            }
            "video" -> {
                root.findViewById<LinearLayout>(R.id.llImages)?.visibility = View.GONE
                requestPermission(type)
            }
            "audio" -> {
                root.findViewById<LinearLayout>(R.id.llImages)?.visibility = View.GONE
                requestPermission(type)
            }
        }
        setTextViewDrawableColor(textView1, R.color.colorAccent)
        setTextViewDrawableColor(textView2, R.color.unselected)
        setTextViewDrawableColor(textView3, R.color.unselected)
    }


    //Request the media permissions, then open the picker for the selected type
    private fun requestPermission(type: String) {
        // Asks for all four permissions together. The type's picker opens only when every one is
        // granted; if any is denied, the settings dialog opens instead. onSameThread makes Dexter
        // deliver the listener on the thread that called check.
        Dexter.withContext(activity)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        when (type) {
                            "camera" -> {
                                uploadMediaFiles(
                                    GALLERY_REQUEST_CODE,
                                    CAMERA_CAPTURE_IMAGE_REQUEST_CODE
                                )
                            }
                            "video" -> {
                                selectVideo()
                            }
                            "audio" -> {
                                openDialogForAudio()
                            }
                        }
                    } else {
                        openSettingsDialog()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Goes on with the request without showing a rationale, so the system prompt
                    // appears again.
                    token.continuePermissionRequest()
                }
            })
            .withErrorListener {
                // A Dexter error shows a fixed English toast, and nothing else happens.
                Toast.makeText(activity, "Some Error! ", Toast.LENGTH_SHORT).show()
            }
            .onSameThread()
            .check()

    }

    //Open Setting Dialog
    fun openSettingsDialog() {
        // The positive button opens this app's details page in system settings, using a package:
        // URI. Request code 101 matches no branch in onActivityResult, so a result other than
        // cancel there only clears type and selectedImagePath.
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        builder.setTitle("Required Permissions")
        builder.setMessage("This app require permission to use some feature. Grant them in app settings.")
        builder.setPositiveButton("Take Me To SETTINGS") { dialog, which ->
            dialog.cancel()
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", requireActivity().packageName, null)
            intent.data = uri
            startActivityForResult(intent, 101)
        }
        builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
        builder.show()
    }

    /**
     * Builds a recording dialog that can't be cancelled. The enabled flags make the steps run in
     * order: stop only after record, save only after stop, and cancel blocked while recording. The
     * dialog closes only through save or cancel.
     */
    fun openDialogForAudio() {

        dialog = Dialog(requireActivity())
        dialog?.setCancelable(false)
        dialog?.setContentView(R.layout.custom_dialog_audio_recording)

        timerView = dialog?.findViewById<TextView>(R.id._timerView)
        // !! throws if the layout lacks one of these button ids.
        buttonStart = dialog?.findViewById<Button>(R.id.record)!!
        buttonStop = dialog?.findViewById<Button>(R.id.stop)!!
        buttonSave = dialog?.findViewById<Button>(R.id.save)!!
        buttonCancel = dialog?.findViewById<Button>(R.id.cancel)!!
        buttonStop.isEnabled = false
        buttonSave.isEnabled = false
        buttonCancel.isEnabled = true

        buttonStart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                root.findViewById<TextView>(R.id.tvAudio)?.text = ""
                buttonSave.isEnabled = false
                // Every recording overwrites the same fixed file in the Download folder of the
                // external storage root.
                AudioSavePathInDevice =
                    Environment.getExternalStorageDirectory().toString() + File.separator + "Download/FarmSigma.aac"

                // The recorder is configured before prepare, and prepare runs before start. If
                // either throws, the trace is printed and the buttons below still switch to the
                // recording state.
                MediaRecorderReady()

                try {
                    timerView!!.visibility = View.VISIBLE
                    mediaRecorder?.prepare()
                    mediaRecorder?.start()
                    buttonCancel.isEnabled = false
                    // The timer starts only after start returned, so the shown seconds count from
                    // the real start of recording.
                    startTimer()
                } catch (e: Exception) {
                    println("Exception=" + e.message)
                    e.printStackTrace()
                }
                buttonStart.isEnabled = false
                buttonStop.isEnabled = true
            }
        })

        buttonStop.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                stopRecording()
            }
        })

        // Saving points the shared state at the recording. selectedImagePath becomes the file path
        // and imageUriList holds one URI parsed from it, so validate passes and requestExpert adds
        // one useraudio part read from selectedImagePath.
        buttonSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                type = "audio"

                selectedImagePath = AudioSavePathInDevice
                root.findViewById<TextView>(R.id.tvAudio)?.visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.tvAudio)?.text = selectedImagePath
                imageUriList = ArrayList()
                if (selectedImagePath != null) {
                    val uri: Uri = Uri.parse(selectedImagePath)
                    imageUriList.add(uri)
                }
                dialog?.dismiss()
            }
        })

        // Clears the path, the type and the label, and untints the audio icon; imageUriList is not
        // touched here.
        buttonCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                selectedImagePath = ""
                type = ""
                root.findViewById<TextView>(R.id.tvAudio)?.text = ""
                root.findViewById<TextView>(R.id.tvAudio)?.visibility = View.GONE
                dialog?.dismiss()
                setTextViewDrawableColor(
                    root.findViewById<TextView>(R.id.tvAudioSelection),
                    R.color.unselected
                )
            }
        })

        dialog?.show()
    }

    /**
     * Opens a chooser for image content with multiple selection allowed. Several picks come back
     * as clipData and a single pick as data. getOutputMediaFileUri here also names a new file,
     * which overwrites mediaFile and selectedImagePath, though a gallery result brings its own
     * URIs.
     */
    fun selectImage(which: Int) {
        var intent = Intent()
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.action = Intent.ACTION_GET_CONTENT

        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE)

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)

        try {
            intent.putExtra("return-data", true)
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.select_picture)),
                which
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Stops the timer first so no later tick can call back in, then stops the recorder. The stop
     * button and updateTimer at 60 seconds both reach it. A stop that throws, a null recorder
     * included, is printed, and the buttons return to the stopped state either way.
     */
    private fun stopRecording() {
        stopTimer()
        try {
            mediaRecorder!!.stop()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        buttonStop.isEnabled = false
        buttonSave.isEnabled = true
        buttonStart.isEnabled = true
        buttonCancel.isEnabled = true
    }

    /**
     * Any exception from takePhoto, such as a failed FileProvider lookup, is printed and no camera
     * opens.
     */
    fun captureImage(whichCode: Int) {
        try {
            takePhoto(whichCode)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // Open gallery for Video selection
    private fun openGalleryForVideo() {
        // On API 20 and up, ACTION_PICK on MediaStore video returns a MediaStore content URI,
        // which getMediaPath can query for _data.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Up to KitKat, asks any app for an openable video through ACTION_GET_CONTENT.
            val intent = Intent()
            intent.type = "video/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, VIDEO_REQUEST_CODE)
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Either branch answers under VIDEO_REQUEST_CODE, where getMediaPath reads the path.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(
                Intent.createChooser(
                    intent, resources.getString(R.string.choose_video)
                ), VIDEO_REQUEST_CODE
            )
        }
    }

    /** Content URI of a new file for saving an image or a video  */
    private fun getOutputMediaFileUri(type: Int): Uri? {
        // Calls createImageFile, so besides returning a content URI under the package name plus
        // ".provider", it sets mediaFile and selectedImagePath.
        return FileProvider.getUriForFile(
            requireActivity(),
            requireActivity().packageName + ".provider",
            createImageFile(type)
        )
    }

    /**
     * Every result first clears selectedImagePath. A cancelled result with no media yet untints
     * the current type's label and restores the default layout. Any other result clears type, and
     * the branch for its request code sets type, path and URIs again. A result whose code matches
     * no branch leaves type and selectedImagePath empty, so requestExpert adds no file parts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        selectedImagePath = ""
        if (resultCode == Activity.RESULT_CANCELED) {
            // A picker cancelled for a further photo slot keeps the photos already chosen, and
            // their type, so they are still sent.
            if (imageUriList.isNotEmpty()) return
            if (type.equals("camera", true)) {
                setTextViewDrawableColor(
                    root.findViewById<TextView>(R.id.tvPhotoSelection),
                    R.color.unselected
                )
            } else if (type.equals("video", true)) {
                setTextViewDrawableColor(
                    root.findViewById<TextView>(R.id.tvVideoSelection),
                    R.color.unselected
                )
            } else if (type.equals("audio", true)) {
                setTextViewDrawableColor(
                    root.findViewById<TextView>(R.id.tvAudioSelection),
                    R.color.unselected
                )
            }
            // Clearing type after a cancel means a later send adds no file parts until a new
            // choice is made.
            type = ""
            root.findViewById<LinearLayout>(R.id.llImages)?.visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.tvAudio)?.visibility = View.GONE
        } else {
            type = ""
            // The camera wrote into mediaFile, which createImageFile named in takePhoto. That file
            // is compressed off the UI thread, and the rest happens in the finish callback.
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                selectedImagePath = mediaFile.absolutePath
                imageCompression = ImageCompression(requireContext())
                imageCompression!!.execute(selectedImagePath)
                imageCompression!!.setOnTaskFinishedEvent(object :
                    ImageCompression.AsyncResponse {
                    override fun processFinish(imagePath: String?) {
                        try {
                            // The compressed path replaces the camera file path. fileUri, the
                            // plain file URI of the camera file, is what joins imageUriList and so
                            // is what prepareFilePart uploads.
                            selectedImagePath = imagePath
                            fileUri?.let { imageUriList.add(it) }
                            root.findViewById<LinearLayout>(R.id.llImages)?.visibility = View.VISIBLE
                            root.findViewById<ImageView>(R.id.ivSelectedImage1)?.visibility = View.VISIBLE
                            // type is set back to "camera" only when the compressed file exists;
                            // if it doesn't, type stays empty and requestExpert adds no parts.
                            if (File(selectedImagePath!!).exists()) {
                                type = "camera"

                                // Example: imageNo 2 previews in ivSelectedImage3 and removes
                                // iv3's listener, so that box can't be picked again.
                                if (imageNo == 0) {
                                    root.findViewById<ImageView>(R.id.ivSelectedImage1)
                                        ?.let { Glide.with(requireActivity()).load(selectedImagePath).into(it) }
                                    root.findViewById<ImageView>(R.id.iv1).setOnClickListener(null)
                                } else if (imageNo == 1) {
                                    root.findViewById<ImageView>(R.id.ivSelectedImage2)
                                        ?.let { Glide.with(requireActivity()).load(selectedImagePath).into(it) }
                                    root.findViewById<ImageView>(R.id.iv2).setOnClickListener(null)
                                } else if (imageNo == 2) {
                                    root.findViewById<ImageView>(R.id.ivSelectedImage3)
                                        ?.let { Glide.with(requireActivity()).load(selectedImagePath).into(it) }
                                    root.findViewById<ImageView>(R.id.iv3).setOnClickListener(null)
                                } else if (imageNo == 3) {
                                    root.findViewById<ImageView>(R.id.ivSelectedImage4)
                                        ?.let { Glide.with(requireActivity()).load(selectedImagePath).into(it) }
                                    root.findViewById<ImageView>(R.id.iv4).setOnClickListener(null)
                                }
                            }

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                })
            } else if (requestCode == GALLERY_REQUEST_CODE) {
                if (data != null) {
                    root.findViewById<LinearLayout>(R.id.llImages)?.visibility = View.VISIBLE
                    try {
                        // Set before the picks are read, so the gallery photos go out as userfile
                        // parts like camera photos.
                        type = "camera"
                        if (data.clipData != null) {
                            val mClipData: ClipData? = data.clipData
                            Log.e("TAG", "onActivityResult========" + (mClipData?.itemCount))
                            val cout = (mClipData?.itemCount)
                            if (cout != null) {
                                // More than four picks are refused with a toast, and nothing is
                                // added or shown.
                                if (cout > 4) {
                                    Toast.makeText(
                                        requireContext(),
                                        "Select only four images",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    // URIs are appended to whatever imageUriList already holds,
                                    // and a null item URI is skipped.
                                    for (i in 0 until cout) {
                                        val mediaPath: Uri? =
                                            (data.clipData)?.getItemAt(i)?.getUri()
                                        if (mediaPath != null) {
                                            imageUriList.add(mediaPath)
                                        }
                                    }

                                    // selectedImagePath becomes the first picked file's path,
                                    // which requestExpert also wraps as multipartImageFile.
                                    selectedImagePath = PathUtil.getPath(requireActivity(), imageUriList[0])

                                    // Slot n previews imageUriList[n], the nth URI in the list.
                                    root.findViewById<ImageView>(R.id.ivSelectedImage1)
                                        ?.let {
                                            Glide.with(requireActivity())
                                                .load(
                                                    PathUtil.getPath(requireActivity(), imageUriList[0])
                                                )
                                                .into(it)


                                        }
                                    root.findViewById<ImageView>(R.id.ivSelectedImage2)
                                        ?.let {
                                            Glide.with(requireActivity())
                                                .load(
                                                    PathUtil.getPath(
                                                        requireActivity(),
                                                        imageUriList[1]
                                                    )
                                                )
                                                .into(it)
                                        }
                                    root.findViewById<ImageView>(R.id.ivSelectedImage3)
                                        ?.let {
                                            Glide.with(requireActivity())
                                                .load(
                                                    PathUtil.getPath(
                                                        requireActivity(),
                                                        imageUriList[2]
                                                    )
                                                )
                                                .into(it)
                                        }

                                    root.findViewById<ImageView>(R.id.ivSelectedImage4)
                                        ?.let {
                                            Glide.with(requireActivity())
                                                .load(
                                                    PathUtil.getPath(
                                                        requireActivity(),
                                                        imageUriList[3]
                                                    )
                                                )
                                                .into(it)
                                        }

                                    // After a multi-pick all four boxes lose their listeners, so
                                    // no further photo can be added by tapping them.
                                    root.findViewById<ImageView>(R.id.iv1).setOnClickListener(null)
                                    root.findViewById<ImageView>(R.id.iv2).setOnClickListener(null)
                                    root.findViewById<ImageView>(R.id.iv3).setOnClickListener(null)
                                    root.findViewById<ImageView>(R.id.iv4).setOnClickListener(null)

                                }

                            }
                        } else {
                            val projection = arrayOf("_data")
                            Log.e("TAG", "onActivityResult: $projection")
                            val fileUri = (data.data)
                            Log.e("TAG", "onActivityResult: $fileUri")
                            if (fileUri != null) {
                                // A single pick is appended; its path goes only to the preview, so
                                // selectedImagePath stays empty.
                                imageUriList.add(fileUri)

                                // A single gallery pick previews in the slot that was tapped,
                                // as a camera photo does, and only that slot is locked.
                                root.findViewById<ImageView>(listOf(R.id.ivSelectedImage1, R.id.ivSelectedImage2, R.id.ivSelectedImage3, R.id.ivSelectedImage4)[imageNo])
                                    ?.let {
                                        Glide.with(requireActivity())
                                            .load(
                                                PathUtil.getPath(
                                                    requireActivity(),
                                                    fileUri
                                                )
                                            )
                                            .into(it)
                                    }

                                root.findViewById<ImageView>(listOf(R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4)[imageNo]).setOnClickListener(null)
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            } else if (requestCode == AUDIO_REQUEST_CODE) {
                if (data != null) {
                    imageUriList = ArrayList()
                    val fileUri = data.data
                    if (fileUri != null) imageUriList.add(fileUri)
                    try {
                        // getMediaPath throws when the URI can't be resolved to a path, and the
                        // catch below shows a toast.
                        val path = getMediaPath(fileUri)
                        val audioFile = File(path)
                        if ((audioFile.length() / 1024 / 1024) > 8) {
                            Toast.makeText(
                                activity,
                                getString(R.string.can_not_upload),
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        type = "audio"
                        selectedImagePath = path
                        root.findViewById<TextView>(R.id.tvAudio)?.visibility = View.VISIBLE
                        root.findViewById<TextView>(R.id.tvAudio)?.text = selectedImagePath
                    } catch (e: java.lang.Exception) {
                        Toast.makeText(
                            activity,
                            getString(R.string.not_able_tosubmit),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else if (requestCode == VIDEO_REQUEST_CODE) {
                // Video over 15 MB is refused. 16,252,928 bytes gives 15872 after one division and
                // 15 after the next, so it passes, while a 16 MB file gives 16 and is refused.
                if (data != null) {
                    imageUriList = ArrayList()
                    val fileUri = data.data;
                    try {
                        if (fileUri != null) {
                            imageUriList.add(fileUri)
                        }
                        fileUri.toString()
                        // A null URI makes getMediaPath throw, and the catch below shows the
                        // unable_to_upload toast.
                        val path = getMediaPath(fileUri)
                        filePath = File(path)
                        // Makes the FarmSigma folder at the external storage root if it is
                        // missing; nothing here writes into it.
                        val file_check =
                            File(Environment.getExternalStorageDirectory().absolutePath + "/FarmSigma")
                        if (!file_check.exists()) {
                            file_check.mkdirs()
                        }
                        val filesize: Long = filePath!!.length() / 1024 / 1024

                        Log.e("video file Mb ", "" + filesize.toString())
                        if (filesize > 15) {
                            Toast.makeText(
                                activity,
                                getString(R.string.can_not_upload),
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        type = "video"
                        selectedImagePath = path
                        root.findViewById<TextView>(R.id.tvAudio)?.visibility = View.VISIBLE
                        root.findViewById<TextView>(R.id.tvAudio)?.text = selectedImagePath
                    } catch (e: java.lang.Exception) {
                        Toast.makeText(activity, getString(R.string.unable_to_upload), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            } else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                imageUriList = ArrayList()
                val uri = Uri.fromFile(mediaFile)
                imageUriList.add(uri)

                type = "video"
                selectedImagePath = mediaFile.absolutePath
                if (File(selectedImagePath!!).exists()) {
                    root.findViewById<TextView>(R.id.tvAudio)?.visibility = View.VISIBLE
                    root.findViewById<TextView>(R.id.tvAudio)?.text = selectedImagePath
                }
            }
        }
    }

    // Resolve the file path behind a content URI
    private fun getMediaPath(uri: Uri?): String {
        // Asks for the _data column of the content URI with a CursorLoader, run at once on the
        // calling thread, and returns the first row's value. A null uri, a null cursor, a missing
        // column, an empty cursor or a null value each throws, which the callers turn into a
        // toast.
        val data = arrayOf("_data")
        val loader = CursorLoader(requireActivity(), uri!!, data, null, null, null)
        val cursor = loader.loadInBackground()
        val column_index = cursor?.getColumnIndexOrThrow("_data")
        cursor?.moveToFirst()
        return cursor?.getString(column_index!!)!!
    }

    /**
     * The calls must keep this order: source, then output format, then encoder, then output file,
     * since MediaRecorder throws IllegalStateException when they are made out of order. The result
     * is AAC audio in an MPEG-4 container, written to AudioSavePathInDevice.
     */
    fun MediaRecorderReady() {
        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder!!.setOutputFile(AudioSavePathInDevice)
    }

    /**
     * Cancels any earlier timer first, which also sets the count back to 0. The task then runs at
     * once and every 1000 ms on the Timer's own thread.
     */
    private fun startTimer() {
        stopTimer()
        timer = Timer()
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                updateTimer()
            }
        }, 0, 1000)
    }

    /**
     * Does nothing when no timer is set. Otherwise it cancels and purges the timer, drops it and
     * sets the seconds back to 0.
     */
    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            timer = null
            recorderSecondsElapsed = 0
        }
    }

    /**
     * Runs on the timer thread and moves to the UI thread for the count and the label. The ticks
     * at 0 to 59 seconds show 1 to 60, and the tick at 60 seconds finds the count at 60 and calls
     * stopRecording. requireActivity throws if a tick comes after the fragment lost its activity.
     */
    private fun updateTimer() {
        requireActivity().runOnUiThread {
            if (recorderSecondsElapsed < 60) {
                recorderSecondsElapsed++
                timerView!!.text = Constant.formatSeconds(recorderSecondsElapsed)
                Log.e("timer : ", "" + recorderSecondsElapsed)
            } else {
                stopRecording()
            }
        }
    }

    /**
     * Shows the progressBar layout while isLoading is true and hides it otherwise. The observer is
     * tied to the view's lifecycle, so it stops with the view.
     */
    private fun initializeProgress() {
        ExpertAdviceViewModel.getInstance().isLoading.observe(viewLifecycleOwner, { loading ->
            if (loading) {
                view!!.findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
            } else {
                view!!.findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /**
     * Reapplies the saved locale so the error text and the toast come out in it. It then needs a
     * non-empty message and at least one media URI; the spinners and the soil choice are not
     * checked.
     */
    private fun validate(): Boolean {
        //<<<<<<<<<<<<<<<Language Changes>>>>>>>>>>>>>>>>>>>>>>>//
        val language: String = SharedPrefsManager.getInstance().getString("language")
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration: Configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(
            configuration,
            resources.displayMetrics
        )
        // An empty message focuses the field and shows the error on it, so the user sees what to
        // fill.
        if (TextUtils.isEmpty(root.findViewById<EditText>(R.id.etMessage).text.toString())) {
            root.findViewById<EditText>(R.id.etMessage).requestFocus()
            root.findViewById<EditText>(R.id.etMessage).error = getString(R.string.field_required)
            return false
        } else if (imageUriList.size == 0) {
            Toast.makeText(requireActivity(), getString(R.string.please_select_image), Toast.LENGTH_LONG)
                .show()
            return false
        }
        return true
    }

    /**
     * Wraps each text field as a text/plain part and the chosen media as file parts, then sends
     * them all through the view model and watches the returned LiveData. The three spinner values
     * use !!, so they must already hold a selection, or this throws before anything is sent.
     */
    private fun requestExpert() {
        val vendorId =
            RequestBody.create("text/plain".toMediaTypeOrNull(), "" + SharedPrefsManager.getInstance()
                .getString("vendorId"))
        val requirements = RequestBody.create(
            "text/plain".toMediaTypeOrNull(),
            root.findViewById<EditText>(R.id.etMessage).text.toString()
        )
        val farm_area = RequestBody.create(
            "text/plain".toMediaTypeOrNull(),
            selected_farm_area!!
        )
        val farm_area_hectare = RequestBody.create(
            "text/plain".toMediaTypeOrNull(),
            root.findViewById<EditText>(R.id.edittext_farm_area).text.toString()
        )
        val number_of_defective = RequestBody.create(
            "text/plain".toMediaTypeOrNull(),
            selected_number_of_defective!!
        )
        val type_of_irrigation = RequestBody.create(
            "text/plain".toMediaTypeOrNull(),
            selected_type_of_irrigation!!
        )
        val variety_of_crop = RequestBody.create(
            "text/plain".toMediaTypeOrNull(),
            root.findViewById<EditText>(R.id.edittext_warity_of_crop).text.toString()
        )
        // Without a soil list nothing could be picked, and "0" is sent, as for the header row.
        val type_of_soll = RequestBody.create(
            "text/plain".toMediaTypeOrNull(),
            selected_type_of_soll_id ?: "0"
        )
        // With no crop data this sends the text "null" as the crop id.
        val cropId = RequestBody.create("text/plain".toMediaTypeOrNull(), "" + cropData?.id)
        // Builds multipartImageFile from selectedImagePath; the part list passed to the view model
        // is built separately below.
        if (selectedImagePath != null && selectedImagePath!!.isNotEmpty()) {
            val file = File(selectedImagePath!!)
            Log.e("imagePath", "" + selectedImagePath)

            val requestBody =
                RequestBody.create("image/*".toMediaTypeOrNull(), file)
            multipartImageFile =
                MultipartBody.Part.createFormData("userfile", file.name, requestBody)
        }
        // One part per URI, with the index in its name. Example: two gallery photos give
        // userfile[0] and userfile[1]. A saved recording gives one useraudio[0], built from
        // selectedImagePath and not from the URI.
        val someTypedFiles: ArrayList<MultipartBody.Part> = ArrayList()

        if (imageUriList.isNotEmpty() && imageUriList.size != 0) {
            Log.e("uri file ", "" + imageUriList[0])
            if (type == "camera") {
                for (i in 0 until imageUriList.size) {
                    someTypedFiles.add(prepareFilePart("userfile[" + i + "]", imageUriList[i]))
                }
            } else if (type == "audio") {
                // Each audio part reads the same file at selectedImagePath; after a recording or
                // an audio pick the list holds one URI, so one part is made.
                for (i in 0 until imageUriList.size) {
                    someTypedFiles.add(
                        prepareFilePartWithFile(
                            "useraudio[" + i + "]",
                            File(selectedImagePath!!)
                        )
                    )
                }
            } else if (type == "video") {
                for (i in 0 until imageUriList.size) {
                    someTypedFiles.add(prepareFilePart("uservideo[" + i + "]", imageUriList[i]))
                }
            }
        }

        ExpertAdviceViewModel.getInstance().requestExpert(
            vendorId, cropId, requirements, farm_area, farm_area_hectare,
            number_of_defective, type_of_irrigation, variety_of_crop,
            type_of_soll, someTypedFiles
        ).observe(viewLifecycleOwner, Observer { response ->
            // A failed request answers null, which stays on the form like a refusal.
            if (response?.status == true) {
                Toast.makeText(requireActivity(), response.message, Toast.LENGTH_LONG)
                    .show()
                // A true status shows the server message and leaves this screen by popping the
                // back stack; any other answer keeps the form and shows the message.
                findNavController().popBackStack()
            } else {
                Toast.makeText(requireActivity(), response?.message, Toast.LENGTH_LONG).show()
            }
        })

    }


    /**
     * Turns a URI into a file path through PathUtil, finds its MIME type through
     * Constant.getMimeType, and wraps the file as a form-data part named after the file. Only
     * URISyntaxException is caught, so a null URI or any other failure propagates. If the path
     * lookup throws that one exception, file stays null and file!! throws.
     */
    fun prepareFilePart(partName: String, fileUri: Uri?): MultipartBody.Part {
        var file: File? = null
        try {
            Log.e("File uri", "" + fileUri)
            file = File(PathUtil.getPath(requireActivity(), fileUri!!))
            Log.e("File ", "" + file)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
        var type: String? = null
        if (fileUri != null) {
            type = Constant.getMimeType(requireActivity(), fileUri)
        }
        Log.e("type", " " + type?.toMediaTypeOrNull())

        if (fileUri != null) {
            type = Constant.getMimeType(requireActivity(), fileUri)
        }
        // create RequestBody instance from file
        val requestFile: RequestBody =
            RequestBody.create(type?.toMediaTypeOrNull(), file!!)

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.name, requestFile)
    }

    /**
     * Does the same as prepareFilePart for a File already on disk, finding the MIME type from its
     * file: URI.
     */
    fun prepareFilePartWithFile(partName: String, file: File): MultipartBody.Part {
        try {
            Log.e("File ", "" + file)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }

        var type: String? = null
        type = Constant.getMimeType(requireActivity(), Uri.fromFile(file))
        Log.e("type", " " + type?.toMediaTypeOrNull())
        type = Constant.getMimeType(requireActivity(), Uri.fromFile(file))

        val requestFile: RequestBody = RequestBody.create(type?.toMediaTypeOrNull(), file)
        return MultipartBody.Part.createFormData(partName, file.name, requestFile)
    }


    /**
     * Names a fixed file under the public Pictures/FarmSigma folder and makes the folder when it
     * is missing. It returns null with a toast when the folder can't be made, and null for any
     * type other than 3 or MEDIA_TYPE_IMAGE. Each call for one type gives the same name, so a new
     * file replaces the old one.
     */
    private fun getOutputMediaFile(type: Int): File? {
        val mediaStorageDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FarmSigma"
        )

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Toast.makeText(activity, "Failed to create directory MyCameraVideo.", Toast.LENGTH_LONG).show()
                Log.d("FarmSigma", "Failed to create directory MyCameraVideo.")
                return null
            }
        }

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // 3 = video file
        if (type == 3) {
            mediaFile = File(
                mediaStorageDir.path + File.separator + "VID_" + "FarmSigma" + ".mp4"
            )

        } else if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = File(
                mediaStorageDir.path + File.separator + "IMG_" + "FarmSigma" + ".jpg"
            )
        } else {
            return null
        }
        return mediaFile
    }

    /**
     * Names a file in the app's external Pictures folder with a yyyyMMdd_HHmmss timestamp in
     * front, so calls in different seconds get different names, for example
     * <timestamp>IMG_FarmSigma.jpg. It only makes the name; the camera creates the file when it
     * writes. For another type, mediaFile keeps its earlier value, and reading it throws if it was
     * never set.
     */
    private fun createImageFile(type: Int): File { // Create an image or video file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // 3 = video file
        if (type == 3) {
            mediaFile = File( "" + storageDir?.path + File.separator + timeStamp + "VID_" + "FarmSigma" + ".mp4")
        } else if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = File( "" + storageDir?.path + File.separator + timeStamp + "IMG_" + "FarmSigma" + ".jpg")
        }

        // Setting selectedImagePath here also makes selectImage and selectVideo change it, before
        // onActivityResult clears it again.
        selectedImagePath = mediaFile.absolutePath
        return mediaFile
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A recording under way ends with the view: the timer stops ticking, and the recorder,
        // which the timer would have stopped at 60 seconds, is released.
        stopTimer()
        mediaRecorder?.release()
    }

    override fun onResume() {
        super.onResume()
        // The root view takes key focus so the back key reaches this listener.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        // Only the key-up of BACK is consumed, by going to the dashboard instead of popping the
        // back stack; every other event, BACK's key-down included, returns false.
        requireView().setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    findNavController().navigate(
                        R.id.navigation_dashboard
                    )
                    // handle back button
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
    }

}
