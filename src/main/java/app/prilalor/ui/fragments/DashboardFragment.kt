/*
 * Shows the home dashboard: weather for a city, the user's favourite crops in a five-column grid,
 * their mandi prices in a two-column grid, and links to videos, weather details, crop picking and
 * expert advice. Data comes from the shared CropListViewModel instance as LiveData. Weather is
 * fetched first for the default city, then again for the city geocoded from the last known
 * location once the location permission is granted and a provider is on. The permission prompt,
 * the provider dialog and the settings screens loop back through onActivityResult with request
 * codes 100 and 101. A floating button sits on its own full-size layer over the main layout, a
 * local "anEvent" broadcast reloads the data while resumed, and a second back press within two
 * seconds finishes the activity with its affinity.
 */
package app.prilalor.ui.fragments

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AbsoluteLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.FloatTouchListener
import app.prilalor.ui.Utils.GridItemDecoration
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.activity.AddMoreCrops
import app.prilalor.ui.adapter.DashboardCropListAdapter
import app.prilalor.ui.adapter.DashboardMandiCropListAdapter
import app.prilalor.ui.adapter.SliderAdapterExample
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.model.WeatherCelciousData
import app.prilalor.ui.reiever.MyReceiver
import app.prilalor.ui.viewmodel.CropListViewModel
import app.prilalor.utils.SharedPrefsManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.util.Locale
import kotlin.math.max

/**
 * Implements the click callbacks of the favourite crop, slider and mandi adapters; each one
 * navigates with a bundle built from the tapped item's fields.
 */
class DashboardFragment : BaseFragment(), DashboardCropListAdapter.CropListInterface,
    SliderAdapterExample.ClickSlider, DashboardMandiCropListAdapter.MandiListInterface {

    /**
     * Set in onCreateView; every method that looks up views through it, including the LiveData
     * observers, must run after that.
     */
    lateinit var root: View




    var myReceiver = MyReceiver()
    /**
     * City used for the first weather request, before any location is known; getAddress falls back
     * to the same literal name when an address has no locality.
     */
    var defaultCityName = "indore"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_dashboard, container, false)




        // Favourite crops are laid out five per row; when no activity is attached the layout
        // manager stays null.
        root.findViewById<RecyclerView>(R.id.rvFavouriteCrops).layoutManager =
            if (activity != null) GridLayoutManager(activity, 5) else null
        root.findViewById<RecyclerView>(R.id.rvFavouriteCrops).addItemDecoration(
            GridItemDecoration(5, 2)
        )

        // Mandi rates are laid out two per row.
        root.findViewById<RecyclerView>(R.id.rvMandiRate).layoutManager =
            if (activity != null) GridLayoutManager(activity, 2) else null
        root.findViewById<RecyclerView>(R.id.rvMandiRate).addItemDecoration(
            GridItemDecoration(1, 2)
        )

        // Shows or hides the progress bar as the view model's isLoading changes. callApis then
        // starts the weather and crop requests, but only when the network is up.
        initializeProgress()
        callApis()


        root.findViewById<RelativeLayout>(R.id.rvViedoView).setOnClickListener {
            findNavController().navigate(R.id.action_dashboard_to_video_play)
        }
        root.findViewById<TextView>(R.id.tvMoreWeatherInfo).setOnClickListener {
            findNavController().navigate(R.id.action_dashboard_to_wheather_info)
        }
        // Opens AddMoreCrops as a separate activity rather than through the nav graph, with
        // isFromMain set to true.
        root.findViewById<TextView>(R.id.tvMoreCrops).setOnClickListener {
            startActivity(
                Intent(requireActivity(), AddMoreCrops::class.java)
                    .putExtra("isFromMain", true)
            )
        }
        root.findViewById<TextView>(R.id.tvMoreMandiCrops).setOnClickListener {

            findNavController().navigate(R.id.addMoreCropFragment)

        }
        // Starts the location chain: permission, then provider check, then last location, then
        // geocoding, then a second weather request for the city found. It runs again on every view
        // creation.
        requestPermission()
        //language conversion
        val lang = SharedPrefsManager.getInstance().getString("language")
        // Applies the saved language to the JVM default locale and to the resources'
        // configuration. Locale.getDefault() is later read by the Geocoder in getAddress, so
        // address names follow this language too.
        val myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        val conf: Configuration = resources.configuration
        conf.setLocale(myLocale)
        resources.updateConfiguration(conf, resources.displayMetrics)
        
        // The layout was inflated before the locale change, so its texts were resolved under the
        // previous configuration. Each label is set again here so its string is read with the new
        // locale.
        root.findViewById<TextView>(R.id.tvMoreWeatherInfo).text = requireActivity().getString(R.string.more_info)
        root.findViewById<TextView>(R.id.tvCityName).text = requireActivity().getString(R.string.current_weather)
        root.findViewById<TextView>(R.id.tvCropsTitle).text = requireActivity().getString(R.string.select_your_fav_crops)
        root.findViewById<TextView>(R.id.tvMoreCrops).text = requireActivity().getString(R.string.add_more)
        root.findViewById<TextView>(R.id.tvMandiRateTitle).text = requireActivity().getString(R.string.mandi_rate)
        root.findViewById<TextView>(R.id.tvNotFoundMandiRate).text = requireActivity().getString(R.string.no_data_found)
        root.findViewById<TextView>(R.id.tvCropName1).text = requireActivity().getString(R.string.app_name)
        root.findViewById<TextView>(R.id.tvCropName2).text = requireActivity().getString(R.string.app_name)

        root.findViewById<TextView>(R.id.tvTitle).text = requireActivity().getString(R.string.see_how_to_use_app)
        root.findViewById<TextView>(R.id.tvMoreMandiCrops).text = requireActivity().getString(R.string.view_all_mandi_rate)

// Both entry points open FavCropFragment with the city and temperature texts as currently shown.
// It is a direct fragment transaction, not the nav controller, in the nav host's own manager, so
// the crop list replaces the dashboard there and the nav controller's next screen replaces it.
root.findViewById<ImageView>(R.id.floatingactionbutton_support).setOnClickListener {
    // The texts are read at tap time, so before any weather arrives the city text is still the
    // plain current_weather label set above.
    parentFragmentManager.beginTransaction()
        .replace(R.id.nav_host_fragment, FavCropFragment("come_from_home",root.findViewById<TextView>(R.id.tvCityName).text.toString().trim(),root.findViewById<TextView>(R.id.tvTemprature).text.toString().trim()))
        .commit()
}
root.findViewById<RelativeLayout>(R.id.relative_layout_expert_advice).setOnClickListener {
    parentFragmentManager.beginTransaction()
        .replace(R.id.nav_host_fragment, FavCropFragment("come_from_home",root.findViewById<TextView>(R.id.tvCityName).text.toString().trim(),root.findViewById<TextView>(R.id.tvTemprature).text.toString().trim()))
        .commit()
}
        // mMainLayout must be set before addFloatBtn, which adds the float layer to it, and
        // setTouchListener needs the layer that addFloatBtn creates.
        mMainLayout = root.findViewById<View>(R.id.main_layout) as ConstraintLayout
        addFloatBtn()
        setTouchListener()
        return root
    }

    private fun callApis() {

        // Network availability and attachment are checked once for both requests. When offline
        // nothing is requested, and aLBReceiver calls this again on each anEvent broadcast.
        if (NetworkCheck.isNetworkAvailable(context) && isAdded && activity != null) {
            callApi(defaultCityName)
            getUserCrops()
        }
    }

    /**
     * Created anew in getLocation on each call; it is only read there.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient


    /**
     * Requests the user's crops with an empty argument and fills both grids from one response.
     * Every crop goes to the favourites grid, and only crops that carry a mandi_rate go to the
     * mandi grid.
     */
    private fun getUserCrops() {

        // The view is the lifecycle owner, so nothing is delivered after this fragment's view is
        // gone.
        CropListViewModel.getInstance().getUserCrops("")
            .observe(viewLifecycleOwner, {
                // A null response is ignored and the grids stay as they were; a response whose
                // status is false shows its message as a long toast.
                if (it != null) {
                    if (it.status) {

                        Log.e("user crops", it.message)

                        val userCropsList: List<UserCrops.Result> = it.result


                            // A fresh list is made on each emission, so entries from an earlier
                            // response never accumulate.
                            mandiCropsList = ArrayList<UserCrops.Mandi_rate>()

                            val cropAdapter = DashboardCropListAdapter(activity, userCropsList, this)
                            root.findViewById<RecyclerView>(R.id.rvFavouriteCrops).adapter = cropAdapter

                            // For example, three crops of which only the second has a mandi_rate
                            // give one Mandi_rate. It is built from that crop's image, name, id,
                            // max and min price and date, with an empty last field.
                            for (i in 0..<userCropsList.size) {


                                if (userCropsList[i].mandi_rate != null) {
                                    mandiCropsList.add(
                                        UserCrops.Mandi_rate(

                                            userCropsList[i].image,
                                            userCropsList[i].crop,
                                            userCropsList[i].id,

                                            userCropsList[i].mandi_rate.max_price,
                                            userCropsList[i].mandi_rate.min_price,
                                            userCropsList[i].mandi_rate.date,
                                            ""
                                        )
                                    )
                                }

                            }
                            // Exactly one of the mandi grid and the "no data found" text is
                            // visible after each successful response.
                            if (mandiCropsList.size != 0) {

                                val adapter = DashboardMandiCropListAdapter(
                                    activity, mandiCropsList, this
                                )

                                root.findViewById<RecyclerView>(R.id.rvMandiRate).adapter = adapter

                                root.findViewById<TextView>(R.id.tvNotFoundMandiRate).visibility =
                                    View.GONE
                                root.findViewById<RecyclerView>(R.id.rvMandiRate).visibility =
                                    View.VISIBLE
                            } else {
                                root.findViewById<RecyclerView>(R.id.rvMandiRate).visibility =
                                    View.GONE
                                root.findViewById<TextView>(R.id.tvNotFoundMandiRate).visibility =
                                    View.VISIBLE
                            }


                    } else {
                        Toast.makeText(requireActivity(), it.message, Toast.LENGTH_LONG).show()
                    }
                }
            })


    }


    /**
     * Queries both the GPS and network providers. An exception from either query, including one
     * from a missing LocationManager, counts as that provider being off. Only when both are off is
     * the enable dialog shown; otherwise the last location is read right away.
     */
    private fun checkGPSStatus() {
        val locationManager: LocationManager? =
            requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        var gps_enabled = false
        var network_enabled = false
        try {
            gps_enabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }
        try {
            network_enabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }
        if (!gps_enabled && !network_enabled) {
            val alert_dialog_box: View =
                LayoutInflater.from(requireContext()).inflate(R.layout.alert_info_dialog, null)

            val dialog_Box = AlertDialog.Builder(requireContext()).setView(alert_dialog_box)
            alert_dialog_box.findViewById<TextView>(R.id.dialogNameEt).text =
                getString(R.string.gps_not_enable)
            alert_dialog_box.findViewById<MaterialButton>(R.id.dialOkayBtn).text = getString(R.string.enable_location)
            val dialog = dialog_Box.show()
            // The dialog cannot be closed by tapping outside it. isDialogShow is cleared
            // before dismissal when the button is pressed.
            dialog.setCanceledOnTouchOutside(false)
            isDialogShow = true

            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            //// dialog click listner here
            alert_dialog_box.findViewById<MaterialButton>(R.id.dialOkayBtn).setOnClickListener { v: View? ->
                isDialogShow = false
                dialog.dismiss()
                // Request code 100 routes the return from the location settings screen to the
                // first branch of onActivityResult.
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    100
                )
            }
        } else {
            getLocation()
        }
    }




    /**
     * Asks the fused provider for the last known location, which is null when none is cached. A
     * null location, or any fix with a latitude or longitude of exactly 0.0, is dropped, so no
     * second weather request is made. The callback arrives later, so attachment is checked again
     * before geocoding.
     */
    private fun getLocation() {

        fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(requireActivity())
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                if (location == null) return@addOnSuccessListener
                if (location.longitude != 0.0 && location.latitude != 0.0) {
                    val latitude = location.latitude
                    val longitude = location.longitude

                    if (isAdded && activity != null) {
                        getAddress(latitude, longitude)


                    }

                }
            }


    }


    /**
     * Request 100 comes back from the location settings screen. A location read is always tried,
     * and a cancelled result re-runs the provider check, which shows the enable dialog again while
     * both providers are off. Request 101 comes back from the app details screen. It re-runs the
     * provider check if the location permission was granted there, and a cancelled result asks
     * for the permission again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            getLocation()
            if (resultCode==Activity.RESULT_CANCELED){
                checkGPSStatus()
            }
        }
        if (requestCode == 101) {
            // Checks the same single permission that requestPermission asks for.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) checkGPSStatus()

            if (resultCode==Activity.RESULT_CANCELED){
                requestPermission()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Turns coordinates into a city name and requests its weather. The Geocoder is asked for at
     * most one address. An empty result returns silently, and a failed lookup shows the exception
     * text in a short toast and returns; in both cases the weather already shown stays on screen.
     */
    fun getAddress(lat: Double, lng: Double) {
        val geocoder = Geocoder(activity, Locale.getDefault())
        val address: Address
        var addressLine = ""

        try {
            // getFromLocation blocks until the lookup finishes, and here it runs in the location
            // success listener's thread.
            val addresses: MutableList<Address> = geocoder.getFromLocation(lat, lng, 1)

            if (addresses.size == 0) {

                return
            } else {
                address = addresses[0]
                addressLine = address.getAddressLine(0)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity, "" + e.toString(), Toast.LENGTH_SHORT).show()
            return
        }



        try {


            // Attachment is checked again after the lookup. An address without a locality falls
            // back to "indore", the same name as defaultCityName.
            if (isAdded && activity != null) {
                if (address.locality != null) {


                    val cityName: String = address.locality

                    callApi(cityName)

                } else callApi("indore")
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Runs only while an activity is attached. The observer is tied to the view's lifecycle, so it
     * goes away with the view. callApi also sets the same bar directly, so either source can show
     * or hide it.
     */
    private fun initializeProgress() {
        activity?.let {
            CropListViewModel
                .getInstance()
                .isLoading.observe(viewLifecycleOwner, Observer {
                    if (it) root.findViewById<LinearLayout>(R.id.progressBar).visibility =
                        View.VISIBLE
                    else root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
                })
        }
    }


    /**
     * Passes the crop id as a string, the image, the name, the whole Result object and an empty
     * page value to the crop details destination.
     */
    override fun onClickCrop(cropData: UserCrops.Result) {
        val args = bundleOf(
            "crops_id" to cropData.id.toString(),
            "crops_img" to cropData.image,
            "crops_name" to cropData.crop,
            "crops_data" to cropData,
            "page" to ""
        )
        findNavController().navigate(
            R.id.action_dashboard_crop_list_to_crops_details, args
        )
    }



    /**
     * Requests weather for the given city and writes the city line and the temperature line. The
     * progress bar is shown here directly and hidden when any response arrives, null or not. The
     * observer's owner is the activity, not the view, so the isAdded check guards the view writes
     * for results that come after the fragment has left. Each call adds another observer.
     */
    private fun callApi(cityName: String) {
        Log.e("search city", cityName)
        root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
        // Reset to an empty list on every weather request.
        forecastsList = ArrayList<WeatherCelciousData.Forecasts>()

        CropListViewModel.getInstance().getWeatherApi(cityName)
            .observe(requireActivity(), {

                if (isAdded && activity != null) {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE

                    if (it != null) {


                        // For a response named Indore with temp 31.5 and first description "haze",
                        // the first line is "Indore | " plus the current_weather string, and the
                        // second is "31.5 ℃   haze" with three spaces. The weather list must hold
                        // at least one entry.
                        root.findViewById<TextView>(R.id.tvCityName).text =
                            it.name + " | " + getString(R.string.current_weather)
                        root.findViewById<TextView>(R.id.tvTemprature).text =
                            it.main.temp.toString() + " ℃" +
                                    "   " + it.weather[0].description
                    }
                }
            })

    }


    /**
     * Asks for fine location through Dexter. A full grant moves on to the provider check. A
     * permanent denial opens the settings dialog instead, since the system prompt no longer
     * appears. For this single permission the two outcomes cannot both hold. onSameThread delivers
     * the callbacks on the calling thread.
     */
    private fun requestPermission() {
        Dexter.withContext(activity)
            .withPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION


            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    /* check here before getting location */

                    if (report.areAllPermissionsGranted()) {
                        checkGPSStatus()
                    }
                    if (report.isAnyPermissionPermanentlyDenied) {
                        // show alert dialog navigating to Settings
                        openSettingsDialog()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Goes straight on to the system prompt without showing an explanation first.
                    token.continuePermissionRequest()
                }
            }).withErrorListener {
                Toast.makeText(
                    activity,
                    "Some Error! ",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .onSameThread()
            .check()
    }

    /**
     * Uses the same dialog layout as the provider dialog, but with the permission message. Its
     * button opens this app's details page in system settings, addressed by a "package" URI of the
     * app's package name. Request code 101 lets onActivityResult recheck the permission on return.
     */
    private fun openSettingsDialog() {
        var inflater = LayoutInflater.from(activity);
        var alert_dialog_box: View =
            inflater.inflate(R.layout.alert_info_dialog, null)
        val builder =
            activity?.let {
                AlertDialog.Builder(it)
                    .setView(alert_dialog_box)
            }
        alert_dialog_box.findViewById<TextView>(R.id.dialogNameEt).text =
            getString(R.string.gps_permission_check)
        alert_dialog_box.findViewById<MaterialButton>(R.id.dialOkayBtn).text =getString(R.string.enable_location)

        val dialog = builder?.show()
        dialog?.setCanceledOnTouchOutside(false)
        isDialogShow = true
        dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        alert_dialog_box.findViewById<MaterialButton>(R.id.dialOkayBtn)
            .setOnClickListener { v: View? ->
                isDialogShow = false
                dialog.dismiss()

                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts(
                    "package",
                    requireActivity().packageName, null
                )
                intent.data = uri
                startActivityForResult(intent, 101)
            }
    }

    /**
     * Pairs with the registration in onResume, so anEvent broadcasts are received only between
     * those two callbacks.
     */
    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(aLBReceiver)

    }

    /**
     * Reloads the default city's weather and both crop lists when the anEvent local broadcast
     * arrives; callApis still checks the network first.
     */
    private val aLBReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            callApis()
        }
    }

    /**
     * Opens the image view destination with the tapped slider image under the crops_img key.
     */
    override fun onClickSlider(image: String) {

        val args = bundleOf(
            "crops_img" to image,

            )
        findNavController().navigate(
            R.id.action_dashboard_to_image_view, args
        )

    }

    /**
     * Rebuilt on each successful crop response; since it is lateinit, reading it before the first
     * one throws.
     */
    lateinit var mandiCropsList: ArrayList<UserCrops.Mandi_rate>

    /**
     * Sends the mandi entry's id as a string, plus its image, name and date; the date goes under
     * the cropdate key.
     */
    override fun onClickMandiCrop(cropData: UserCrops.Mandi_rate) {
        val args = bundleOf(
            "crops_id" to cropData.id.toString(),
            "crops_img" to cropData.image,
            "crops_name" to cropData.crop,
            "cropdate" to cropData.date

        )


        findNavController().navigate(
            R.id.action_dashboard_mandi_crop_list_to_mandi_details, args
        )

    }
    /**
     * Edge gap in pixels, computed in setTouchListener and handed to FloatTouchListener.
     */
    private var mEdgePadding = 0
    /**
     * Full-size layer added on top of mMainLayout; it holds only the float button wrapper.
     */
    private var mFloatRootView: AbsoluteLayout? = null
    private var mMainLayout: ConstraintLayout? = null
    private var mImageView: ImageView? = null
    private var mFloatBtnWrapper: RelativeLayout? = null
    /**
     * Absolute position of the wrapper within the layer, starting at 0,0; the same object is
     * handed to FloatTouchListener.
     */
    private var mFloatBtnWindowParams: AbsoluteLayout.LayoutParams? = null
    /**
     * Screen rectangle of the main layout, filled on the first layout pass.
     */
    private var mFloatViewBoundsInScreens: Rect? = null
    private var mFloatTouchListener: FloatTouchListener? = null
    /**
     * Inflates the floating button layout without a parent, keeps its root as the wrapper and the
     * image inside it, and places the wrapper at the top left of a new AbsoluteLayout that fills
     * mMainLayout. Added as the last child, the layer is drawn over the earlier children by
     * default.
     */
    private fun addFloatBtn() { // inflate float button view from xml
        val floatBtnView =
            LayoutInflater.from(requireActivity()).inflate(R.layout.floating_button, null, false)
        mFloatBtnWrapper = floatBtnView as RelativeLayout
        mImageView = floatBtnView.findViewById<View>(R.id.floatingactionbutton_support) as ImageView
        mFloatBtnWindowParams = AbsoluteLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0
        )
        // add addfloat view on the base of layout
        mFloatRootView = AbsoluteLayout(requireActivity())
        mMainLayout!!.addView(
            mFloatRootView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        mFloatRootView!!.addView(mFloatBtnWrapper, mFloatBtnWindowParams)
    }

    /**
     * Converts 10 dp to pixels with rounding: a density of 2.75 gives 27.5 + 0.5, which truncates
     * to 28 px. Screen coordinates are only known after layout, so the rest waits for the first
     * global layout and then removes its own listener, so it runs once.
     */
    private fun setTouchListener() { // 设置边缘缝隙
        mEdgePadding = (10 * requireActivity().resources.displayMetrics.density + 0.5f).toInt()
        mFloatRootView!!.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                mFloatRootView!!.viewTreeObserver.removeGlobalOnLayoutListener(this)

                mFloatViewBoundsInScreens = Rect()
                val statusBarHeightSpace = IntArray(2)

                val statusBarHeight = statusBarHeightSpace[1]


                val contentTop = max(statusBarHeight, mFloatBtnWrapper!!.top)
                // getLocationOnScreen fills the array with the main layout's x and y on screen.
                // The indexed assignment calls Rect.set(left, top, right, bottom), so a layout at
                // (0, 80) sized 1080 by 2000 gives (0, 80, 1080, 2080).
                mMainLayout!!.getLocationOnScreen(statusBarHeightSpace)
                mFloatViewBoundsInScreens!![statusBarHeightSpace[0], statusBarHeightSpace[1], statusBarHeightSpace[0] + mMainLayout!!.width] =
                    statusBarHeightSpace[1] + mMainLayout!!.height


                // Receives the screen bounds, the wrapper with its layout params, the main
                // layout's top on screen and the edge gap. It is installed below as the layer's
                // touch listener, with a callback that does nothing.
                mFloatTouchListener = FloatTouchListener(
                    requireActivity(), mFloatViewBoundsInScreens, mFloatBtnWrapper,
                    mFloatBtnWindowParams, statusBarHeightSpace[1], mEdgePadding
                )
                mFloatTouchListener!!.setFloatButtonCallback(object :
                    FloatTouchListener.FloatButtonCallback {
                    override fun onTouch() {
                    }

                    override fun onPositionChanged(
                        x: Int,
                        y: Int,
                        gravityX: Int,
                        percentY: Float
                    ) {
                    }
                })

                mFloatRootView!!.setOnTouchListener(mFloatTouchListener)



                mFloatRootView!!.setOnClickListener {
                    // A click on the layer spins the float image around its centre four times, one
                    // run plus three repeats, at one second per turn, and shows a toast.
                    val rotate = RotateAnimation(
                        0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                    )
                    rotate.duration = 1000L
                    rotate.repeatCount = 3
                    mImageView!!.startAnimation(rotate)
                    Toast.makeText(requireActivity(), "Click to show effect", Toast.LENGTH_SHORT)
                        .show()
                }
                // The layer covers the whole dashboard: left unclickable, touches off the button
                // reach the views below; a tap on the button still clicks it (FloatTouchListener).
                mFloatRootView!!.isClickable = false
            }
        })
    }
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")

        // Registered for the anEvent action only, and unregistered in onStop.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(aLBReceiver, IntentFilter("anEvent"))



        //exit the app code on double tap
        requireView().isFocusableInTouchMode = true
        // Key events go to the focused view, so the root must be focusable in touch mode and hold
        // focus for the listener below to see the back key.
        requireView().requestFocus()

        requireView().setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
                // Only the release of the back key is handled; every other event, including the
                // press, returns false and is passed on.
                if (keyEvent.action != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
                    return false
                }
                // A second release within two seconds finishes this activity and those below it
                // with the same affinity. The first release only sets the flag and shows the
                // toast.
                if (doubleBackToExitPressedOnce) {
                    requireActivity().finishAffinity()
                }
                doubleBackToExitPressedOnce = true
                Toast.makeText(requireActivity(), "Please click BACK again to exit", Toast.LENGTH_SHORT)

                    .show()

                // Clears the flag after 2000 ms; the no-argument Handler posts to the looper of
                // the current thread, the one running this key listener.
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)

                return true
            }
        })

    }

    /**
     * Set by the first back release and cleared two seconds later by the posted runnable.
     */
    var doubleBackToExitPressedOnce = false
    private var forecastsList: List<WeatherCelciousData.Forecasts> = ArrayList()
    var lm: LocationManager? = null
    var gps_enabled = false
}
