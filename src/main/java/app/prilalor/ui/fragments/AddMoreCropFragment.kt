/*
 * Shows a two-column grid of crops with their mandi rates, filtered by a category spinner and a
 * crop spinner. onCreateView finds the views, starts watching the shared loading flag, fills the
 * category spinner from getCropTypes, and loads the crop spinner and rate list with the current
 * filters. onViewCreated then attaches the selection listeners. Picking a category reloads both
 * the crop spinner and the rate list, while picking a crop reloads only the rate list, with
 * categoryId and categorycropId kept as the filters between calls. Tapping a grid card opens the
 * crop details destination with the crop's id, image and name in a bundle.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.CropCategorySpinner
import app.prilalor.ui.adapter.CropSpinner
import app.prilalor.ui.adapter.DashboardCropListAdapter
import app.prilalor.ui.adapter.DashboardMandiCropListAdapter
import app.prilalor.ui.model.CategoryCropType
import app.prilalor.ui.model.CropTypes
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.viewmodel.CropListViewModel
import app.prilalor.ui.viewmodel.DashboardViewModel

/**
 * The fragment is its own category-spinner listener and the click callback for both grid adapters,
 * so a tap runs the same navigation from either adapter.
 */
class AddMoreCropFragment : BaseFragment(), DashboardCropListAdapter.CropListInterface, DashboardMandiCropListAdapter.MandiListInterface,AdapterView.OnItemSelectedListener {
    /**
     * Rebuilt from scratch on every rate answer, with one entry per crop in the result.
     */
    lateinit var mandiCropsList: ArrayList<UserCrops.Mandi_rate>
    lateinit var root: View
    var rvMandiRate1: RecyclerView? = null
    lateinit var cropTypesList : List<CropTypes.Result>
    lateinit var categorycropTypesList : List<CategoryCropType.Result>
    var tvNotFoundMandiRate: TextView? = null
    var nav_products_catalog: LinearLayout? = null
    var relativelayout_mandi : RelativeLayout? = null
    /**
     * Id read from the selected spcategory row and sent as the category filter to getAllUserCrops.
     * spcrop is also reloaded with this value.
     */
    var categoryId: String = ""
    /**
     * Crop filter sent to getAllUserCrops. It stays empty until a row in spcrop is selected.
     */
    var categorycropId: String = ""
    /**
     * The crop list and the crops' rates asked for last. A new request stops observing the one
     * before it, so an earlier answer that lands later is not shown over the new one.
     */
    private var categoryCropsAnswer: LiveData<CategoryCropType?>? = null
    private var cropRatesAnswer: LiveData<UserCrops?>? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_mandi_rate_view_more, container, false)
        tvNotFoundMandiRate = root.findViewById(R.id.tvNotFoundMandiRate)
        nav_products_catalog = root.findViewById(R.id.nav_products_catalog)
        relativelayout_mandi = root.findViewById(R.id.relativelayout_mandi)
        rvMandiRate1 = root.findViewById(R.id.rvMandiRate1)
        // Two cards per row.
        rvMandiRate1!!.layoutManager = GridLayoutManager(requireActivity(), 2)
        rvMandiRate1!!.itemAnimator = DefaultItemAnimator()
        rvMandiRate1!!.isNestedScrollingEnabled = true
        initializeProgress()

        // When no network is found here, this method never gives the category spinner an adapter,
        // and nothing in this class asks again later.
        if (NetworkCheck.isNetworkAvailable(context)) {
            CropListViewModel.getInstance()!!.getCropTypes()!!
                .observe(viewLifecycleOwner) { types: CropTypes? ->
                    if (types != null) {
                        try {
                            // A null result throws here. The catch then leaves the spinner's
                            // previous adapter in place.
                            cropTypesList = types.result!!
                            val spinner =
                                CropCategorySpinner(requireContext(), cropTypesList)
                            // Observers tied to viewLifecycleOwner only run once the view's
                            // lifecycle is started, so requireView() returns the root inflated
                            // above.
                            requireView().findViewById<Spinner>(R.id.spcategory).adapter = spinner
                        } catch (ignore: java.lang.Exception) {
                        }
                    }
                }
        }
        // categoryId is still empty at this point, so the first crop spinner load and rate load
        // have no category filter. apicategorycropList checks the network itself.
        apicategorycropList(categoryId)
        if (NetworkCheck.isNetworkAvailable(context)) {
            apiCallCropList()
        }

        //BackPress
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true){
            // The callback is tied to viewLifecycleOwner, so it is dropped with the view. It pops
            // the navigation back stack instead of letting the activity handle back.
            override fun handleOnBackPressed() {
                findNavController().popBackStack()
            }
        })
        return root
    }

    /**
     * Fetches the crops under categoryId and puts them into spcrop. A null answer or a thrown
     * exception keeps the old adapter. Setting a new adapter can make the spinner select a row,
     * which runs the crop listener and reloads the rates.
     */
    private fun apicategorycropList(categoryId: String?) {
        if (NetworkCheck.isNetworkAvailable(context)) {
            CropListViewModel.getInstance()!!.getCategoryCropTypes(categoryId)!!
                .also { categoryCropsAnswer?.removeObservers(viewLifecycleOwner); categoryCropsAnswer = it }
                .observe(viewLifecycleOwner) { type: CategoryCropType? ->
                    if (type != null) {
                        try {
                            categorycropTypesList = type.result!!
                            val spinner =
                                CropSpinner(requireContext(), categorycropTypesList)
                            requireView().findViewById<Spinner>(R.id.spcrop).adapter = spinner
                        } catch (ignore: java.lang.Exception) {
                        }
                    }
                }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val categorySpinner: Spinner = requireView().findViewById(R.id.spcategory)
        // Category changes go to this fragment's own onItemSelected below.
        categorySpinner.onItemSelectedListener = this
        val cropSpinner: Spinner = requireView().findViewById(R.id.spcrop)

        cropSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                try {
                    // The id comes from a hidden TextView in the selected row, so the spinner row
                    // layouts must contain crop_category_id. If they don't, or the row view is
                    // null, the exception is swallowed and the selection is ignored.
                    val cropIdView: TextView = view!!.findViewById(R.id.crop_category_id)
                    categorycropId = cropIdView.text.toString()
                    // Both branches reload the rate list with the new crop id and the current
                    // categoryId.
                    if (categorycropId.equals("")) {
                        categorycropId = ""
                        apiCallCropList()
                    } else {
                        apiCallCropList()
                    }
                } catch (ignore: java.lang.Exception) {
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }



    /**
     * Requests the crop rates with an empty first argument, then categoryId and categorycropId.
     * The try only covers setting up the request. Exceptions inside the observer lambda are thrown
     * later and are not caught here.
     */
    private fun apiCallCropList() {
        try {
            CropListViewModel.getInstance()!!.getAllUserCrops("", categoryId, categorycropId)!!
                .also { cropRatesAnswer?.removeObservers(viewLifecycleOwner); cropRatesAnswer = it }
                .observe(viewLifecycleOwner) { type: UserCrops? ->
                    if (type != null) {
                        val cropData = type.result
                        mandiCropsList = ArrayList()
                        // This adapter is replaced below whenever the list is non-empty, so it
                        // only stays set when the answer is empty.
                        val mAdapter = DashboardCropListAdapter(requireContext(), cropData, this)
                        rvMandiRate1!!.adapter = mAdapter
                        for (i in cropData.indices) {
                            // A crop with a mandi_rate of max 2400 and min 2100 keeps those prices
                            // and its date. A crop without one gets 0, 0 and an empty date, so it
                            // still appears in the grid.
                            if (cropData[i].mandi_rate != null) mandiCropsList.add(
                                UserCrops.Mandi_rate(
                                    cropData[i].image,
                                    cropData[i].crop,
                                    cropData[i].id,
                                    cropData[i].mandi_rate.max_price,
                                    cropData[i].mandi_rate.min_price,
                                    cropData[i].mandi_rate.date,
                                    cropData[i].selected
                                )
                            ) else {
                                mandiCropsList.add(
                                    UserCrops.Mandi_rate(
                                        cropData[i].image,
                                        cropData[i].crop,
                                        cropData[i].id,
                                        0,
                                        0,
                                        "",
                                        cropData[i].selected
                                    )
                                )
                            }
                        }

                        // Every crop adds exactly one entry, so this is non-empty exactly when the
                        // result had crops. An empty result hides the grid and shows the not-found
                        // text.
                        if (mandiCropsList.size != 0) {
                            val mMandiAdapter = DashboardMandiCropListAdapter(
                                requireContext(), mandiCropsList,
                                this
                            )
                            rvMandiRate1!!.adapter = mMandiAdapter
                            tvNotFoundMandiRate!!.visibility = View.GONE
                            rvMandiRate1!!.visibility = View.VISIBLE
                        } else {
                            rvMandiRate1!!.visibility = View.GONE
                            tvNotFoundMandiRate!!.visibility = View.VISIBLE
                        }
                    }
                }
        } catch (ignore: java.lang.Exception) {
        }
    }


    /**
     * Shows the progressBar layout while the shared DashboardViewModel isLoading value is true and
     * hides it otherwise. This must run after root is assigned.
     */
    private fun initializeProgress() {
        DashboardViewModel.getInstance()!!.isLoading.observe(
            viewLifecycleOwner
        ) { aBoolean ->
            if (aBoolean) {
                root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
            } else {
                root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    override fun onClickCrop(cropData: UserCrops.Result) {
        // Hides the rate layout and shows the catalog layout before navigating.
        relativelayout_mandi!!.visibility = View.GONE
        nav_products_catalog!!.visibility = View.VISIBLE
        // The whole crop goes in under crops_data. bundleOf throws IllegalArgumentException if
        // that type is neither Parcelable nor Serializable.
        val bundle = bundleOf(
            "crops_id" to cropData.id.toString(),
            "crops_img" to cropData.image,
            "crops_name" to cropData.crop,
            "crops_data" to cropData
        )
        findNavController().navigate(R.id.navigation_mandi_crop_details, bundle)
    }


    override fun onClickMandiCrop(cropData: UserCrops.Mandi_rate) {
        relativelayout_mandi!!.visibility = View.GONE
        nav_products_catalog!!.visibility = View.VISIBLE
        // This bundle carries the rate date under cropdate instead of the whole crop object.
        val bundle = bundleOf(
            "crops_id" to cropData.id.toString(),
            "crops_img" to cropData.image,
            "crops_name" to cropData.crop,
            "cropdate" to cropData.date
        )
        findNavController().navigate(R.id.navigation_mandi_crop_details, bundle)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
            // The id comes from the crop_category_id TextView in the selected category row. A null
            // row or a missing view lands in the catch, and the selection is ignored.
            val categoryIdView: TextView? = view?.findViewById(R.id.crop_category_id)
            categoryId = categoryIdView!!.text.toString()
            // A category id of "0" is turned into an empty string, so the requests carry no
            // category filter. For example, picking that row reloads all crops.
            if (categoryId.equals("0")) {
                categoryId = ""
                apiCallCropList()
                apicategorycropList(categoryId)
            } else {
                // The rate request goes first, still using the current categorycropId. Then spcrop
                // is reloaded for the new category.
                apiCallCropList()
                apicategorycropList(categoryId)
            }
        } catch (ignore: java.lang.Exception) {
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("Not yet implemented")
    }


}
