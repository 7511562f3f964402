/*
 * Shows the market rates for one crop on a chosen date, filtered by variety and quality. onCreate
 * reads the crop and an optional date from the arguments. onCreateView fills the header and date
 * field, starts a rate fetch and loads both spinner lists. Selecting a spinner row stores
 * varietyId or qualityId and fetches again. Each rate request reads the date field's text when it
 * is made, so the field must be filled before apiCallCropData runs. All results come from the
 * shared CropDetailViewModel instance and are observed with viewLifecycleOwner.
 */
package app.prilalor.ui.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.MandiDetailAdapter
import app.prilalor.ui.adapter.QualitySpinner
import app.prilalor.ui.adapter.VarietySpinner
import app.prilalor.ui.model.CropQuality
import app.prilalor.ui.model.CropVarieties
import app.prilalor.ui.model.MandiRate
import app.prilalor.ui.viewmodel.CropDetailViewModel
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MandiDetailsFragment : Fragment(), AdapterView.OnItemSelectedListener {
    var dateCalendar: Calendar? = null
    var cropImage: String? = ""
    var cropName: String? = ""
    var cropId: String? = ""
    var cropdate: String? = ""
    var varietyId: String = ""
    var qualityId: String = ""
    /**
     * True when no "cropdate" argument came, so the date field shows today; false means cropdate
     * holds the passed text.
     */
    var availabledate: Boolean = true
    /**
     * The rates asked for last. A new request stops observing the one before it, so an earlier
     * answer that lands later is not shown over the new one.
     */
    private var ratesAnswer: LiveData<MandiRate>? = null


    /**
     * Set in onCreateView; apiCallCropData and every observer find their views through it.
     */
    lateinit var root: View
    var dateSetListener: DatePickerDialog.OnDateSetListener? = null
    lateinit var cropQualityList: ArrayList<CropQuality.Result>
    lateinit var cropVarietyList: MutableList<CropVarieties.Result>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            cropImage=it.getString("crops_img")
            cropName=it.getString("crops_name")
            cropId=it.getString("crops_id")
            // isNullOrEmpty treats a missing argument and an empty one the same way.
            if (it.getString("cropdate").isNullOrEmpty()) {
                availabledate = true
            } else{
                availabledate = false
                cropdate=it.getString("cropdate")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_mandi_details, container, false)
        // Stays null if the fragment has no activity at this point.
        root.findViewById<RecyclerView>(R.id.recyclerViewMandiRate).layoutManager = activity?.let {
            LinearLayoutManager(
                it,
                LinearLayoutManager.VERTICAL, false
            )
        }
        // Starts at the current time even when a passed date is shown, so the picker first opens
        // on today.
        dateCalendar = Calendar.getInstance()

        Glide.with(requireActivity()).load(cropImage)
            .into(root.findViewById<CircleImageView>(R.id.ivExpertAdvice))
        root.findViewById<TextView>(R.id.tvCropTitle).text=cropName

        initializeProgress()

        if (availabledate){
            root.findViewById<EditText>(R.id.edittext_date).setText(getcurrenttime())

        }else{
            // Changedateformate rewrites the passed date as yyyy-MM-dd; text that Date.parse
            // cannot read throws here.
            root.findViewById<EditText>(R.id.edittext_date).setText(Changedateformate(cropdate.toString()))

        }


        // Only this first rate fetch is gated here; the variety and quality calls check the
        // network themselves, and spinner selections fetch without a check.
        if (NetworkCheck.isNetworkAvailable(context)){
            apiCallCropData()
        }
        apiCallCropVariety()
        apiCallCropQuality()
        root.findViewById<CircleImageView>(R.id.ivExpertAdvice).setOnClickListener {
            // String concatenation turns a null cropImage into the text "null".
            val bundle = bundleOf("crops_img" to "" + cropImage)
            findNavController().navigate(R.id.action_mandi_detail_to_imageView, bundle)
        }

        // The picked values are written into dateCalendar, so the next picker opens on that date.
        // Calendar and DatePicker both count months from 0, so month 0 is formatted as "01".
        dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            dateCalendar!![Calendar.YEAR] = year
            dateCalendar!![Calendar.MONTH] = month
            dateCalendar!![Calendar.DAY_OF_MONTH] = dayOfMonth
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            root.findViewById<EditText>(R.id.edittext_date).setText(sdf.format(dateCalendar!!.time))
            if (NetworkCheck.isNetworkAvailable(context)){
                apiCallCropData()
            }

        }

        root.findViewById<EditText>(R.id.edittext_date).setOnClickListener {
            DatePickerDialog(
                requireActivity(), dateSetListener, dateCalendar!![Calendar.YEAR], dateCalendar!![Calendar.MONTH],

                dateCalendar!![Calendar.DAY_OF_MONTH]
            ).show()
        }


        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the list observers later set an adapter, the spinner selects its first row and
        // reports it here, which stores an id and fetches the rates.
        requireView().findViewById<Spinner>(R.id.spvariety).onItemSelectedListener = this
        requireView().findViewById<Spinner>(R.id.spquality).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    // The id comes from the hidden crop_category_id view in the selected row. Any
                    // exception, such as a null row view, leaves qualityId unchanged and skips
                    // the fetch.
                    qualityId = view?.findViewById<TextView>(R.id.crop_category_id)!!.text.toString()
                    // Both branches fetch with the stored qualityId; an empty id is sent as empty.
                    if (qualityId == ""){
                        qualityId = ""
                        apiCallCropData()
                    }else{
                        apiCallCropData()
                    }
                }catch (e: Exception){}
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Tied to viewLifecycleOwner, so the callback is removed with the view; back pops this
        // destination off the nav stack.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                findNavController().popBackStack()
            }
        })
    }

    /**
     * Asks for rates with cropId, the trimmed date text, qualityId and varietyId. Before
     * observing, it drops the observers on the previous answer.
     */
    private fun apiCallCropData() {
        // Clearing the adapter first keeps old rows from showing while the new answer is pending.
        root.findViewById<RecyclerView>(R.id.recyclerViewMandiRate).adapter=null
        Log.e("apiCallCropData", cropId+"<>"+root.findViewById<EditText>(R.id.edittext_date).text.toString().trim())
        CropDetailViewModel.getInstance()
            .getMandiCropDetail(
                cropId,root.findViewById<EditText>(R.id.edittext_date).text.toString().trim(),qualityId,varietyId)
            .also { ratesAnswer?.removeObservers(viewLifecycleOwner); ratesAnswer = it }
            .observe(
                viewLifecycleOwner,
                { mandiData: MandiRate? ->
                    if (mandiData != null) {
                        // A non-empty result shows the list. An empty list or a null result shows
                        // the not-found text. A null answer changes nothing, so the list stays
                        // without an adapter.
                        if (mandiData.result!=null && mandiData.result.size==0){
                            root.findViewById<RecyclerView>(R.id.recyclerViewMandiRate).visibility = View.GONE
                            root.findViewById<TextView>(R.id.tvNotFoundMandiRate).visibility = View.VISIBLE
                        }else if (mandiData.result != null && mandiData.result.size != 0) {
                            root.findViewById<RecyclerView>(R.id.recyclerViewMandiRate).adapter =
                                MandiDetailAdapter(activity, mandiData.result)
                            root.findViewById<TextView>(R.id.tvNotFoundMandiRate).visibility = View.GONE
                            root.findViewById<RecyclerView>(R.id.recyclerViewMandiRate).visibility = View.VISIBLE
                        }else{
                            root.findViewById<RecyclerView>(R.id.recyclerViewMandiRate).visibility = View.GONE
                            root.findViewById<TextView>(R.id.tvNotFoundMandiRate).visibility = View.VISIBLE
                        }
                    }
                })
    }

    /**
     * Fetched only when online. A null result throws at the !! and leaves the spinner as it was.
     * An empty list is stored, but reading index 0 in the log throws before the adapter is set.
     */
    private fun apiCallCropVariety() {
        if (NetworkCheck.isNetworkAvailable(context)) {
            CropDetailViewModel.getInstance()
                .getCropVarietiesList(cropId.toString()).observe(viewLifecycleOwner, { varietyData ->
                    if (varietyData != null) {
                        try {
                            cropVarietyList = varietyData.result!!
                            Log.e("TAG", "variety=======: " + varietyData.result!![0].title)
                            val adapter = VarietySpinner(requireContext(), cropVarietyList)
                            requireView().findViewById<Spinner>(R.id.spvariety).adapter = adapter
                        }catch (e: Exception){}

                    }else {
                        Log.e("TAG", "variety=======: ")
                    }
                })
        }

    }

    /**
     * Works like apiCallCropVariety, with the same outcomes on a null or empty result. The quality
     * list needs no crop id.
     */
    private fun apiCallCropQuality() {
        if (NetworkCheck.isNetworkAvailable(context)) {
            CropDetailViewModel.getInstance()
                .getCropQualityList().observe(viewLifecycleOwner, { qualityData ->
                    if (qualityData != null) {
                        try {
                            cropQualityList= qualityData.result!!
                            Log.e("TAG", "quality=== " + qualityData.result!![0].title)
                            val adapter = QualitySpinner(requireContext(), cropQualityList)
                            requireView().findViewById<Spinner>(R.id.spquality).adapter = adapter
                        }catch (e: Exception){}
                    }
                })
        }

    }

    /**
     * show hide progress
     */
    private fun initializeProgress() {
        // isLoading belongs to the shared view model instance, so any of its requests can show or
        // hide the progress overlay.
        CropDetailViewModel.getInstance()
            .isLoading.observe(viewLifecycleOwner, { isLoading: Boolean ->
                if (isLoading) {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE

                } else {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE

                }
            })
    }

    /**
     * Today's date as yyyy-MM-dd, with ASCII digits (Locale.US) as the request needs.
     */
    fun getcurrenttime():String{
        //current date ========
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return simpleDateFormat.format(calendar.time)
    }

    /**
     * Date.parse takes loose date text and throws IllegalArgumentException when it cannot read it.
     * The result is re-emitted as yyyy-MM-dd, with ASCII digits.
     */
    fun Changedateformate(date: String):String{

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return  simpleDateFormat.format(Date.parse(date))
    }

    /**
     * Listener for the variety spinner. It reads the id from the hidden crop_category_id view in
     * the selected row, as the quality listener does. A failure leaves varietyId unchanged and
     * skips the fetch.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
            varietyId = view?.findViewById<TextView>(R.id.crop_category_id)!!.text.toString()
            if (varietyId == "") {
                varietyId = ""
                apiCallCropData()
            } else {
                apiCallCropData()
            }
        }catch (e: Exception){}
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("Not yet implemented")
    }
}
