/*
 * Runs the sign-up screen: it collects a name and a "+91" mobile number, works out the user's
 * location and sends both to the OTP sign-up request, which opens OtpVerification on success.
 * Location fields start with fixed defaults. Saved preference values replace them, or, when none
 * are saved, the chain runs from the permission request to the GPS check, then the last fused
 * location, then reverse geocoding. Pressing register fetches the FCM token first, then checks the
 * network and the form, and only then calls userVerifyOtp, which reads the token and the location
 * fields. The language spinner stores a code and restarts the activity, and both broadcast
 * receivers are registered in onResume and released in onPause.
 */
package app.prilalor.ui.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.Selection
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.prilalor.R
import app.prilalor.ui.Utils.GpsTracker
import app.prilalor.ui.Utils.LocaleHelper
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.reiever.MyReceiver
import app.prilalor.ui.viewmodel.LogInViewModel
import app.prilalor.ui.viewmodel.SignUpViewModel
import app.prilalor.utils.SharedPrefsManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.button.MaterialButton
import com.google.firebase.messaging.FirebaseMessaging
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

import java.util.Locale

/**
 * Implements OnItemSelectedListener so the language spinner passes its selections to
 * onItemSelected.
 */
class SignUpActivity : BaseActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Counts calls to onItemSelected on this instance; a restart after a language change creates a
     * new instance, so the count starts again at 0.
     */
    var check = 0

    /**
     * Parallel to list_of_items_code: a spinner position picks the code at the same index, so
     * position 1 ("English") gives "en". Both arrays must keep the same length and order.
     */
    var list_of_items = arrayOf("Hindi", "English")
    var list_of_items_code = arrayOf("hi","en")

    /**
     * These location values are used as they stand unless onCreate loads saved ones or getAddress
     * replaces them; userVerifyOtp sends whatever they hold at that moment.
     */
    var city = "Indore"
    var state = "M.P"
    var country = "india"
    var postalcode = "453331"
    var address = "Example Office, 12 Sample Street, Example City"
    var latitude = "22.705243"
    var longitude = "75.864121"

    /**
     * Assigned at the start of onCreate, before requestPermission can lead to getLocation, which
     * reads it.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var gpsTracker: GpsTracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        initializeProgress()

        // With extras, the passed number is shown after the prefix. Without them, only "+91" is
        // set, so the prefix rule in the text watcher holds from the start.
        if (intent.extras != null) {
            findViewById<EditText>(R.id.etMobileNo).setText("+91" + intent.extras?.getString("mobile")!!)
        } else {
            findViewById<EditText>(R.id.etMobileNo).setText("+91")
        }

        // A saved "lat" is taken as proof that getAddress stored a full location before, so every
        // field is reloaded and no permission prompt is shown. A missing key in the template reads
        // appears as the text "null".
        if (SharedPrefsManager.getInstance().getString("lat")!=null){
            city = SharedPrefsManager.getInstance().getString("city").toString()
            state = "${SharedPrefsManager.getInstance().getString("state")}"
            country = "${SharedPrefsManager.getInstance().getString("country")}"
            postalcode = "${SharedPrefsManager.getInstance().getString("zipcode")}"
            address = "${SharedPrefsManager.getInstance().getString("address")}"
            latitude = "${SharedPrefsManager.getInstance().getString("lat")}"
            longitude = "${SharedPrefsManager.getInstance().getString("long")}"
            Log.e("ADDRESS ", "${address}")
        } else {
            requestPermission()
        }

        checkNotificationEnabled()

        // The checks run in this order: FCM token, network, form, request. A failed token fetch
        // shows a toast. No network, or a form that fails validate, stops the request here;
        // validate shows its own message.
        findViewById<MaterialButton>(R.id.btRegister).setOnClickListener {
            checkFcm { if (it) {
                if (NetworkCheck.isNetworkAvailable(this)) {
                    if (validate()) {
                        userVerifyOtp()
                    }
                }
            }else {
                Toast.makeText(this, getString(R.string.fcm_requires), Toast.LENGTH_LONG).show()
            } }
        }

        var languageAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, list_of_items)
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        //Setting the ArrayAdapter data on the Spinner
        findViewById<SearchableSpinner>(R.id.spinnerLanguage).setAdapter(languageAdapter)
        findViewById<SearchableSpinner>(R.id.spinnerLanguage).setOnItemSelectedListener(this)

        findViewById<TextView>(R.id.tvTermService).setOnClickListener {
            openTermDialog()
        }

        // Moves the cursor to the end of the prefilled text, so typing adds digits after "+91".
        Selection.setSelection(
            findViewById<EditText>(R.id.etMobileNo).text,
            findViewById<EditText>(R.id.etMobileNo).text.length
        )
        // Keep the "+91" prefix in the mobile number field
        findViewById<EditText>(R.id.etMobileNo).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Any edit that breaks the prefix resets the whole field, so deleting the "+" from
            // "+9198" leaves just "+91". The reset calls this method again, but the new text
            // passes the check, so it does not loop.
            override fun afterTextChanged(s: Editable) {
                if (!s.toString().startsWith("+91")) {
                    findViewById<EditText>(R.id.etMobileNo).setText("+91")
                    Selection.setSelection(
                        findViewById<EditText>(R.id.etMobileNo).text,
                        findViewById<EditText>(R.id.etMobileNo).text.toString().length
                    )
                }
            }
        })
    }

    /**
     * On success, the token is stored under "token", which userVerifyOtp sends with the sign-up
     * request. The task answers later, so [then] gets the outcome once it has.
     */
    private fun checkFcm(then: (Boolean) -> Unit) {
            // The listener runs after the task finishes, so the caller's then runs later, never
            // before checkFcm returns.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    then(false)
                    // Returns before saving, so a failed fetch leaves any earlier "token" value
                    // unchanged.
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                // Save token
                SharedPrefsManager.getInstance().setString("token", token)
                Log.d(TAG, "FCM registration token saved")
                then(true)
            })
    }

    /**
     * Keeps the dialog through setMAlertDialog so later code can reach it with getMAlertDialog.
     * The body is the "term_condition" preference rendered as HTML. API 24 and above use the
     * mode-taking fromHtml, and older versions use the single-argument form. The tvTermService
     * looked up here is the view inside the dialog layout, not the activity's link.
     */
    private fun openTermDialog() {
        var mDialogView = LayoutInflater.from(this).inflate(R.layout.term_info_dialog, null)
        setMAlertDialog(AlertDialog.Builder(this)
            .setView(mDialogView)
            .show())
        getMAlertDialog()?.setCanceledOnTouchOutside(false)
        setDialogShow(true)
        getMAlertDialog()?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getMAlertDialog()?.findViewById<TextView>(R.id.tvTermService)?.setText(
                Html.fromHtml("${SharedPrefsManager.getInstance().getString("term_condition")}",
                    Html.FROM_HTML_MODE_COMPACT)
            )
        } else {
            getMAlertDialog()?.findViewById<TextView>(R.id.tvTermService)?.setText(
                Html.fromHtml("${SharedPrefsManager.getInstance().getString("term_condition")}")
            )
        }
        getMAlertDialog()?.findViewById<Button>(R.id.btOkay)?.setOnClickListener {
            getMAlertDialog()?.dismiss()
        }
    }

    /**
     * The checks run in order and stop at the first failure, which sets a field error where there
     * is a field and shows a toast. A valid number needs at least 13 characters: "+91" plus 10
     * digits. So "+91987654321", at 12 characters, is rejected.
     */
    private fun validate(): Boolean {
        return if (TextUtils.isEmpty(findViewById<EditText>(R.id.etName).text.toString())) {
            findViewById<EditText>(R.id.etName).error = getString(R.string.please_enter_name)
            Toast.makeText(this, getString(R.string.please_enter_name), Toast.LENGTH_LONG).show()
            return false

        } else if (TextUtils.isEmpty(findViewById<EditText>(R.id.etMobileNo).text.toString())) {
            findViewById<EditText>(R.id.etMobileNo).error = getString(R.string.please_enter_mobile)
            Toast.makeText(this, getString(R.string.please_enter_mobile), Toast.LENGTH_LONG).show()
            return false

        } else if (findViewById<EditText>(R.id.etMobileNo).text.toString().length < 13) {
            findViewById<EditText>(R.id.etMobileNo).error = getString(R.string.mobile_no_not_valid)
            Toast.makeText(this, getString(R.string.mobile_no_not_valid), Toast.LENGTH_LONG).show()
            return false

        } else if (!findViewById<CheckBox>(R.id.cbTermCondition).isChecked) {
            Toast.makeText(this, getString(R.string.please_check_term_condition), Toast.LENGTH_LONG).show()
            return false

        } else {
            return true
        }
    }

    /**
     * Sends the name field plus the given values to SignUpViewModel.signUp and observes the result
     * for this activity's lifecycle.
     */
    private fun apiUserSignUp(
        mobile_number: String,
        otp: String,
        city: String,
        address: String,
        country: String,
        zipcode: String,
        latitude: String,
        longitude: String,
        locality: String
    ) {
        SignUpViewModel.getInstance().signUp(
            findViewById<EditText>(R.id.etName).text.toString(),
            mobile_number, otp, city, address, country, zipcode, latitude, longitude, locality
        ).observe(this) {
            // A null emission is ignored, so the screen waits for a real response.
            it ?: return@observe
            if (it.status) {
                // let runs even when vendor is null, so the flag is still set and null logo and
                // splash values are stored before moving to HomeActivity.
                it.vendor.let { vendor ->
                    SharedPrefsManager.getInstance().setBoolean("is_verified", true)
                    SharedPrefsManager.getInstance().setString("logo", vendor?.app_logo)
                    SharedPrefsManager.getInstance().setString("splash", vendor?.app_splash_screen)
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                }
            } else {
                // On failure the user sees the server's message and stays on this screen.
                Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Stores the code, applies the locale, then finishes and starts the same intent again. Passing
     * 0, 0 to overridePendingTransition removes the animations, so the reload looks like a
     * repaint.
     */
    private fun changeApplicationLanguage(language: String) {
        Log.e("language", "${language}")
        SharedPrefsManager.getInstance().setString("language",language)
        LocaleHelper.setLocale(this, language)
        finish()
        overridePendingTransition(0, 0)
        startActivity(getIntent())
        overridePendingTransition(0, 0)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The first call comes from the initial spinner setup, not from the user
        check++
        if (check > 1) {
            // Only the second call and later change the language, so the initial spinner setup
            // does not trigger a restart loop.
            changeApplicationLanguage(list_of_items_code[position])
            SharedPrefsManager.getInstance().setString("language",list_of_items_code[position])
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Pairs with onResume and onPause: it listens for the connectivity-change action only while
     * the screen is resumed.
     */
    var myReceiver: MyReceiver? = MyReceiver()

    override fun onResume() {
        super.onResume()

        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // Registering on every resume is balanced by the unregister in onPause. Without that
        // pairing the receiver would stay registered, or be unregistered twice.
        registerReceiver(myReceiver, intentFilter)

        LocalBroadcastManager.getInstance(this).registerReceiver(aLBReceiver, IntentFilter("anEvent"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aLBReceiver)
        unregisterReceiver(myReceiver)
    }

    /**
     * Each "anEvent" local broadcast received while the activity is resumed calls checkConection.
     * The property is set when the object is built, before onResume can use it.
     */
    private val aLBReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkConection()
        }
    }

    /**
     * The two report checks are separate: a grant starts the GPS check, and a permanent denial
     * opens the settings dialog. The rationale callback continues the request without showing an
     * explanation first. Errors only show a toast. onSameThread delivers the callbacks on the
     * calling thread.
     */
    private fun requestPermission() {
        Dexter.withContext(this)
            .withPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        checkGPSStatus()
                    }

                    if (report.isAnyPermissionPermanentlyDenied) {
                        openSettingsDialog()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    token.continuePermissionRequest()
                }
            }).withErrorListener {
                Toast.makeText(this, "Some Error! ", Toast.LENGTH_SHORT).show()
            }
            .onSameThread()
            .check()
    }


    /**
     * The only button leads to this app's details screen under request code 101. onActivityResult
     * then repeats the GPS check, and asks for permission again if the screen was cancelled.
     */
    private fun openSettingsDialog() {
        var mDialogView = LayoutInflater.from(this).inflate(R.layout.alert_info_dialog, null)
        val mBuilder = AlertDialog.Builder(this).setView(mDialogView)
        mDialogView.findViewById<TextView>(R.id.dialogNameEt).text = getString(R.string.gps_permission_check)
        mDialogView.findViewById<MaterialButton>(R.id.dialOkayBtn).text = getString(R.string.enable_location)
        val mAlertDialog = mBuilder.show()
        mAlertDialog.setCanceledOnTouchOutside(false)
        setDialogShow(true)
        mAlertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val btnOk = mDialogView.findViewById<MaterialButton>(R.id.dialOkayBtn)
        btnOk.setOnClickListener {
            setDialogShow(false)
            mAlertDialog.dismiss()
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
            startActivityForResult(intent, 101)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 100 comes from the location-source settings screen and 101 from the app-details screen.
        // On RESULT_CANCELED, 100 re-runs the GPS check, which shows the
        // dialog again if both providers are still off, and 101 asks for the permission again.
        if (requestCode == 100) {
            // Tries for a fix whatever the result, so turning location on in settings fills the
            // fields without another prompt.
            getLocation()
            if (resultCode == RESULT_CANCELED) {
                checkGPSStatus()
            }
        }

        if (requestCode == 101) {
            checkGPSStatus()
            if (resultCode == RESULT_CANCELED) {
                requestPermission()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both providers off opens a dialog whose button goes to the location-source settings under
     * request code 100. With either provider on, it goes straight to getLocation. Any exception is
     * only printed, so the flow stops silently.
     */
    private fun checkGPSStatus() {
        val locationManager: LocationManager? = getSystemService(LOCATION_SERVICE) as LocationManager?
        try {
            val gpsEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            if (!gpsEnabled && !networkEnabled) {
                val mDialogView = LayoutInflater.from(this).inflate(R.layout.alert_info_dialog, null)
                val mBuilder = AlertDialog.Builder(this).setView(mDialogView)
                mDialogView.findViewById<TextView>(R.id.dialogNameEt).text = this.getString(R.string.gps_not_enable)
                mDialogView.findViewById<MaterialButton>(R.id.dialOkayBtn).text = getString(R.string.enable_location)
                val mAlertDialog = mBuilder.show()
                mAlertDialog.setCanceledOnTouchOutside(false)
                setDialogShow(true)
                mAlertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val btnOk = mDialogView.findViewById<MaterialButton>(R.id.dialOkayBtn)
                btnOk.setOnClickListener {
                    setDialogShow(false)
                    mAlertDialog.dismiss()
                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 100)
                }
            } else {
                getLocation()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * lastLocation returns a cached fix and can be null when none exists; then nothing happens and
     * the fields stay as they were. A fix with 0.0 for either coordinate is also skipped.
     */
    private fun getLocation() {
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                if (!location.longitude.equals(0.0) && !location.latitude.equals(0.0)) {
                    getAddress(location.latitude, location.longitude)
                    Log.e("longitude", "${location.longitude}")
                    Log.e("latitude", "${location.latitude}")
                }
            }
        }
    }

    /**
     * Reverse-geocodes a single match and copies its parts into the fields and into the preference
     * keys that onCreate reads on the next launch. The "lat" key is written here, and it is the
     * flag onCreate checks. Any exception, including an empty result list, goes to the catch and
     * is shown as a toast. Fields set before the failure keep their new values, but nothing is
     * saved.
     */
    fun getAddress(lat: Double, lng: Double){
        val geocoder = Geocoder(this@SignUpActivity, Locale.getDefault())
        try {
            val list = geocoder.getFromLocation(lat, lng, 1)
            address = list[0].getAddressLine(0);
            city = list[0].locality
            state = list[0].adminArea
            country = list[0].countryName
            postalcode = list[0].postalCode
            latitude = "${lat}"
            longitude = "${lng}"
            SharedPrefsManager.getInstance().setString("city",city)
            SharedPrefsManager.getInstance().setString("state",state)
            SharedPrefsManager.getInstance().setString("country",country)
            SharedPrefsManager.getInstance().setString("zipcode","${postalcode}")
            SharedPrefsManager.getInstance().setString("lat","${latitude}")
            SharedPrefsManager.getInstance().setString("long","${longitude}")
            SharedPrefsManager.getInstance().setString("address","${address}")

        } catch (e: Exception) {
            Toast.makeText(this, "" + e.toString(), Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Watches the shared LogInViewModel loading flag for this activity's lifecycle, showing the
     * progress overlay while the flag is true and hiding it when false.
     */
    private fun initializeProgress() {
        LogInViewModel.getInstance().isLoading.observe(this) { isLoading ->
            if (isLoading) {
                findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    /**
     * Sends the number without its "+91" prefix, so "+919876543210" goes out as "9876543210". It
     * also sends the FCM token that checkFcm saved and the current location fields, with "Android"
     * and "indian" as fixed values.
     */
    private fun userVerifyOtp() {
        LogInViewModel.getInstance().userVerifyOtpSignUp(
            findViewById<EditText>(R.id.etName).text.toString(),
            findViewById<EditText>(R.id.etMobileNo).text.toString().removePrefix("+91"),
            city,address,country,postalcode,latitude,longitude,"Android",
            SharedPrefsManager.getInstance().getString("token"),"indian"
        ).observe(this) {
            it ?: return@observe
            if (it.status) {
                // The mobile extra also has no prefix. When this activity is opened with that
                // extra, onCreate puts "+91" back.
                startActivity(Intent(this, OtpVerification::class.java)
                    .putExtra("mobile", findViewById<EditText>(R.id.etMobileNo).text.toString().removePrefix("+91"))
                    )
                finish()
            } else {
                Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                // When the response flags the user with isNon_exist, the screen restarts without
                // extras, so the form comes back empty with only "+91" in the number field.
                if (it.isNon_exist) {
                    startActivity(Intent(this, SignUpActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * Checks only whether notifications are enabled and, if not, offers a shortcut to this app's
     * settings screen. Registration is not blocked. The dialog uses the framework AlertDialog, and
     * the settings intent gets FLAG_ACTIVITY_NEW_TASK.
     */
    private fun checkNotificationEnabled() {
        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            val builder = android.app.AlertDialog.Builder(this@SignUpActivity)
            builder.setTitle(getString(R.string.alert))
            builder.setMessage(getString(R.string.enable_notification))
            builder.setPositiveButton("Ok",
                DialogInterface.OnClickListener { dialog, which ->
                    val settingsIntent =
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(settingsIntent)
                })
            builder.create().show()
        }
    }

}
