/*
 * Shows the details of one crop: onCreate takes the crop passed in the arguments under
 * "crops_data", and onCreateView inflates the layout, starts watching the loading flag and, when
 * the network is up, asks the shared CropDetailViewModel for that crop's chart. Each chart result
 * fills the name, economics, spacing and general-info views, working out gross and net income on
 * the way. The fields cropData and root carry state between these steps, so onCreate must run
 * before onCreateView, and root must be assigned before any method or observer looks up a view.
 * Tapping the crop image opens the image screen with the crop's image address.
 */
package app.prilalor.ui.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.viewmodel.CropDetailViewModel
import app.prilalor.utils.SharedPrefsManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class SamanayJankariFragment : BaseFragment() {
    /**
     * Stays null when no arguments are given; then cropData?.id.toString() yields the text "null",
     * and that is the id sent to the chart request.
     */
    private var cropData: UserCrops.Result? = null
    /**
     * Assigned in onCreateView before initializeProgress and apiCallCropData run, since both of
     * them and their observers find every view through it.
     */
    lateinit var root: View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            cropData = arguments?.getParcelable("crops_data")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_samanay_jankari, container, false)

        // Runs whether or not the network is up, so the progress bar follows the loading flag in
        // both cases.
        initializeProgress()
        // With no network nothing is requested, and the views keep the content and visibility they
        // have in the layout.
        if (NetworkCheck.isNetworkAvailable(activity)) {
            Log.e("cropId", cropData?.id.toString())
            apiCallCropData()
        }
        // The image is interpolated into a string, so a missing crop or image is passed on as the
        // text "null" under the key "crops_img".
        root.findViewById<CircleImageView>(R.id.ivExpertAdvice).setOnClickListener {
            val bundle = bundleOf(
                "crops_img" to "${cropData?.image}",
            )
            findNavController().navigate(
                R.id.navigation_imageview,
                bundle
            )
        }


        return root
    }

    private fun apiCallCropData() {
        // Runs only while the fragment is attached to an activity; the activity itself is not
        // used.
        activity?.let { _ ->
            CropDetailViewModel.getInstance().getCropChart(cropData?.id.toString()).observe(viewLifecycleOwner) {
                if (it != null) {

                    // Only the first entry of each list is used; an empty list gives null, as a
                    // missing one does.
                    val plantation_chart = it.result?.plantation_chart?.firstOrNull()
                    val crop_economics = it.result?.crop_economics?.firstOrNull()

                    // Caches both the original and the resized image on disk, so a revisit can
                    // load it without the network.
                    val requestOptions = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                    activity?.let {
                        Glide.with(it).load(cropData?.image).apply(requestOptions).into(root.findViewById<CircleImageView>(R.id.ivExpertAdvice))
                    }
                    // The same crop name fills both the name field and the title.
                    root.findViewById<TextView>(R.id.tvCropName).text = plantation_chart?.crop_name
                    root.findViewById<TextView>(R.id.tvCropTitle).text = plantation_chart?.crop_name
                    root.findViewById<TextView>(R.id.tvAverageExpenditure).text = crop_economics?.average_expenditure
                    root.findViewById<TextView>(R.id.tvAverageProduction).text = crop_economics?.average_production
                    root.findViewById<TextView>(R.id.tvAverageCostTable).text = crop_economics?.average_price
                    // The price and the production are parsed as Float, so either may be a decimal.
                    // Example: price "20.5" and production "100" give 2050.0. Without economics the
                    // two incomes stay empty.
                    if (crop_economics != null) {
                        val grossIncome = crop_economics.average_price?.toFloat()!! * crop_economics.average_production?.toFloat()!!
                        root.findViewById<TextView>(R.id.tvGrossIncomeTable).text = grossIncome.toString()
                        val netIncome = grossIncome - crop_economics.average_expenditure?.toFloat()!!
                        root.findViewById<TextView>(R.id.tvNetIncome).text = netIncome.toString()
                    }
                    Log.e("cropChartData", Gson().toJson(plantation_chart))
                    // With no line pattern, neither bed layout is shown. A pattern of 1 shows the
                    // single-bed layout with two distances. Any other value shows the double-bed
                    // layout, which adds the distance between rows. Each distance is followed by
                    // the field_unit string.
                    if (plantation_chart?.line_pattern!=null){

                        if(plantation_chart?.line_pattern == 1){
                            root.findViewById<RelativeLayout>(R.id.lySinglebed).visibility = View.VISIBLE

                            root.findViewById<TextView>(R.id.tv_single_distance_between_columns).text = "${plantation_chart?.distance_between_columns_cm} ${context?.resources?.getString(R.string.field_unit)}"
                            root.findViewById<TextView>(R.id.tv_single_distance_between_plants).text = "${plantation_chart?.distance_between_plants_cm} ${context?.resources?.getString(R.string.field_unit)}"
                        }else{
                            root.findViewById<RelativeLayout>(R.id.lyDoublebed).visibility = View.VISIBLE

                            root.findViewById<TextView>(R.id.tv_distance_between_columns).text = "${plantation_chart?.distance_between_columns_cm} ${context?.resources?.getString(R.string.field_unit)}"
                            root.findViewById<TextView>(R.id.tv_distance_between_plants).text = "${plantation_chart?.distance_between_plants_cm} ${context?.resources?.getString(R.string.field_unit)}"
                            root.findViewById<TextView>(R.id.tv_double_distance_between_rows).text = "${plantation_chart?.distance_between_rows_cm} ${context?.resources?.getString(R.string.field_unit)}"
                        }

                    }


                       // The general info is HTML, loaded with no base URL as UTF-8 text. The
                       // label and the WebView stay hidden when it is null or empty.
                       if (!plantation_chart?.general_info.isNullOrEmpty()) {

                        root.findViewById<TextView>(R.id.tvGeneralInfo).visibility =
                            View.VISIBLE
                        root.findViewById<WebView>(R.id.webview).visibility =
                            View.VISIBLE
                        root.findViewById<WebView>(R.id.webview).loadDataWithBaseURL(

                            null,

                            plantation_chart?.general_info!!,

                            "text/html",

                            "UTF-8",

                            null

                        );
                    }


                    // Sets the saved "language" both as the default locale and on this fragment's
                    // resources. As a result, the getString calls below return text in that
                    // language.
                    val lang = SharedPrefsManager.getInstance().getString("language")
                    val locale = Locale(lang)
                    Locale.setDefault(locale)
                    val config: Configuration = resources.configuration
                    config.setLocale(locale)
                    resources.updateConfiguration(config, resources.displayMetrics)


                    // Sets the labels in code after the locale change, so they follow the chosen
                    // language and not the one used when the layout was inflated.
                    root.findViewById<TextView>(R.id.textview_net_income).text = getString(R.string.net_income)
                    root.findViewById<TextView>(R.id.textview_gross_income).text = getString(R.string.gross_income)
                    root.findViewById<TextView>(R.id.textview_average_cost).text = getString(R.string.average_cost)
                    root.findViewById<TextView>(R.id.textview_average_production).text = getString(R.string.average_production)
                    root.findViewById<TextView>(R.id.textview_average_expenditure).text = getString(R.string.average_expenditure)
                    root.findViewById<TextView>(R.id.textview_crop_econamic).text = getString(R.string.crop_economics)
                    root.findViewById<TextView>(R.id.textview_crop).text = getString(R.string.crop)
                    root.findViewById<TextView>(R.id.tv_buaai_header).text = getString(R.string.dip_buaai_roop_rekha)
                    root.findViewById<TextView>(R.id.textview_BedSize).text = getString(R.string.bed_size)
                    root.findViewById<TextView>(R.id.textview_distance1).text = getString(R.string.distance_between_plants_cm)
                    root.findViewById<TextView>(R.id.textview_distance11).text = getString(R.string.cemi)
                    root.findViewById<TextView>(R.id.textview_distance2).text = getString(R.string.distance_between_rows_cm)
                    root.findViewById<TextView>(R.id.textview_distance22).text = getString(R.string.cemi)
                    root.findViewById<TextView>(R.id.textview_distance3).text = getString(R.string.distance_between_columns_cm)
                    root.findViewById<TextView>(R.id.textview_distance33).text = getString(R.string.cemi)
                    root.findViewById<TextView>(R.id.tv_podha_rop).text = getString(R.string.crop_method)
                    root.findViewById<TextView>(R.id.textviewIdealProduction).text = getString(R.string.ideal_production)


                    // These show the raw distance text with a space on each side and no unit,
                    // unlike the bed-layout fields above.
                    root.findViewById<TextView>(R.id.tvDistanceBetweenColumns).text = " ${plantation_chart?.distance_between_columns_cm} "
                    root.findViewById<TextView>(R.id.tvDistanceBetweenPlants).text = " ${plantation_chart?.distance_between_plants_cm} "
                    root.findViewById<TextView>(R.id.tvDistanceBetweenRows).text = " ${plantation_chart?.distance_between_rows_cm} "

                    root.findViewById<TextView>(R.id.tvBedSize).text = plantation_chart?.bed_size


                    // A missing or empty value keeps this row hidden.
                    if (!plantation_chart?.ideal_production.isNullOrEmpty()) {
                        root.findViewById<LinearLayout>(R.id.llIdealProduction).visibility =
                            View.VISIBLE
                        root.findViewById<TextView>(R.id.tvIdealProductionValue).text =
                            plantation_chart?.ideal_production
                    }

                    // A missing value, "" and "0" count as no distance. The planting-method block is
                    // shown if any one of the three distances passes.
                    if (!plantation_chart?.distance_between_rows_cm.isNullOrEmpty() && plantation_chart?.distance_between_rows_cm != "0") {
                        root.findViewById<LinearLayout>(R.id.llDistanceBetweenRow).visibility =
                            View.VISIBLE
                        // The planting-method block is only ever made visible in this method, and
                        // nothing here hides it again.
                        root.findViewById<LinearLayout>(R.id.llPodhaRopanVidhi).visibility =
                            View.VISIBLE
                    }

                    if (!plantation_chart?.distance_between_plants_cm.isNullOrEmpty() && plantation_chart?.distance_between_plants_cm != "0") {
                        root.findViewById<LinearLayout>(R.id.llDistanceBetweenPlant).visibility =
                            View.VISIBLE
                        root.findViewById<LinearLayout>(R.id.llPodhaRopanVidhi).visibility =
                            View.VISIBLE
                    }

                    if (!plantation_chart?.distance_between_columns_cm.isNullOrEmpty() && plantation_chart?.distance_between_columns_cm != "0") {
                        root.findViewById<LinearLayout>(R.id.llDistanceBetweenColum).visibility =
                            View.VISIBLE
                        root.findViewById<LinearLayout>(R.id.llPodhaRopanVidhi).visibility =
                            View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * The observer is bound to the fragment's view lifecycle, so it goes with the view.
     */
    private fun initializeProgress() {
        // true shows the progress bar and false sets it to GONE, so it takes no space while
        // hidden.
        CropDetailViewModel.getInstance().isLoading
            .observe(viewLifecycleOwner) { loading_status: Boolean ->
                if (loading_status) {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility =
                        View.VISIBLE
                } else {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility =
                        View.GONE
                }
            }
    }


}
