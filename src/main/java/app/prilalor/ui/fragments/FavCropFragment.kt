/*
 * Lists the user's favourite crops in a three-column grid and opens the crop details screen on a
 * tap, passing the page value along. The page, city name and temperature given to the constructor
 * are copied into arguments and read back in onCreate. onCreateView inflates the view and starts
 * the crop fetch, whose observer builds the adapter and gathers the crops that carry a mandi rate
 * into mandiCropsList. While the fragment is resumed, its view takes focus and catches the back
 * key to go to the dashboard.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.DashboardCropListAdapter
import app.prilalor.ui.adapter.HomeCropListAdapter
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.model.WeatherCelciousData
import app.prilalor.ui.reiever.MyReceiver
import app.prilalor.ui.viewmodel.CropListViewModel
import kotlinx.android.synthetic.main.fragment_fav_crop.view.*

class FavCropFragment(var page: String = "", var cityName: String = "", var cityTempreture: String = "") : BaseFragment(), DashboardCropListAdapter.CropListInterface, HomeCropListAdapter.CropListInterface {
    // The values go in the arguments too: the system makes the fragment again through the
    // no-argument constructor (rotation, process restore) and hands it the saved arguments.
    init {
        arguments = bundleOf("page" to page, "cityName" to cityName, "cityTempreture" to cityTempreture)
    }
    lateinit var root: View
    var myReceiver: MyReceiver? = MyReceiver()
    private var forecastsList: List<WeatherCelciousData.Forecasts> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading back with the current field as the default keeps the constructor value if a key
        // is missing; after recreation the fields start empty and the saved arguments fill them.
        page = requireArguments().getString("page", page)
        cityName = requireArguments().getString("cityName", cityName)
        cityTempreture = requireArguments().getString("cityTempreture", cityTempreture)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // root must be set before callApis, because the observer writes into
        // root.rvFavouriteCrops.
        root = inflater.inflate(R.layout.fragment_fav_crop, container, false)
        root.rvFavouriteCrops.layoutManager = activity?.let { GridLayoutManager(it, 3) }
        callApis()
        return root
    }

    private fun callApis() {
        // The fetch is observed with the view's lifecycle and toasts through requireActivity(),
        // which throws when the fragment is detached, so it only runs while attached and online.
        if (NetworkCheck.isNetworkAvailable(context) && isAdded && activity != null) {
            apiCallCropList()
        }
    }

    private fun apiCallCropList() {
        // All three arguments are empty strings; a null emission does nothing, and a false status
        // shows the server message as a long toast.
        CropListViewModel.getInstance().getAllUserCrops("", "", "").observe(viewLifecycleOwner, {
            if (it != null) {
                if (it.status) {
                    // The list is made anew on each emission, so it holds only crops from the
                    // latest result.
                    mandiCropsList = ArrayList()
                    val adapter = DashboardCropListAdapter(activity, it.result, this)
                    root.rvFavouriteCrops.adapter = adapter
                    for (i in it.result.indices) {
                        // A crop with a null mandi_rate is left out; each entry copies image,
                        // crop, id, max, min and date, with an empty string as the last value.
                        if (it.result[i].mandi_rate != null) {
                            mandiCropsList.add(UserCrops.Mandi_rate(it.result[i].image, it.result[i].crop, it.result[i].id, it.result[i].mandi_rate.max_price, it.result[i].mandi_rate.min_price, it.result[i].mandi_rate.date, ""))
                        }
                    }
                } else {
                    Toast.makeText(requireActivity(), it.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    override fun onClickCrop(cropData: UserCrops.Result) {
        // The whole Result object goes into the bundle next to its id as a String, image and name,
        // so its type must be one bundleOf can store, or bundleOf throws.
        val bundle = bundleOf("crops_id" to cropData.id.toString(),
                "crops_img" to cropData.image,
                "crops_name" to cropData.crop,
                "crops_data" to cropData,
                "page" to page
        )
        findNavController().navigate(R.id.action_dashboard_crop_list_to_crops_details, bundle)
    }

    // Because this is lateinit, reading it before the first successful fetch throws
    // UninitializedPropertyAccessException.
    lateinit var mandiCropsList : ArrayList<UserCrops.Mandi_rate>

    override fun onResume() {
        super.onResume()
        // The view has to be focusable and focused before its key listener receives key events,
        // hence these two lines.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        // Only the back key's ACTION_UP is handled and consumed; every other event returns false
        // and is left unhandled here.
        requireView().setOnKeyListener { v, keyCode, event ->
            if (event.action === KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                findNavController().navigate(R.id.navigation_dashboard)
                return@setOnKeyListener true
            }
            false
        }
    }

    override fun onClickCrops(cropData: ArrayList<Int>) {
    }
}
