/*
 * Shows drip-nutrigation details for one crop passed in as a parcelable under "crops_data".
 * onCreate reads that crop. onCreateView then sets up a three-column attribute grid and a vertical
 * detail list, starts watching the loading flag, and requests data keyed by the crop id, but only
 * when the network check passes. The response observer fills the title, the crop image, both lists
 * and an HTML note. A tap on the image opens the image screen with the crop's image URL.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.Utils.GridItemDecoration
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.DripNutrigationCropAttributeAdapter
import app.prilalor.ui.adapter.DripNutrigationDetailAdapter
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.viewmodel.CropDetailViewModel

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

class DripNutrigationFragment(): BaseFragment() {

    lateinit var root:View
    /**
     * Null when no arguments or no "crops_data" entry were supplied; the string templates below
     * then turn its id and image into the text "null".
     */
    private var cropData: UserCrops.Result? = null
    /**
     * Builds a fresh instance with no arguments, unrelated to the fragment it is called on.
     */
    fun getInstance(): Fragment {
        return DripNutrigationFragment()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            cropData = it.getParcelable("crops_data")

        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        root= inflater.inflate(R.layout.fragment_drip_nutrigation, container, false)
        // Layout managers are set only while attached to an activity; activity?.let leaves them
        // null otherwise.
        root.findViewById<RecyclerView>(R.id.rvDripNutrigationCropAttrib).layoutManager = activity?.let {
            GridLayoutManager(
                it, 3)
        }
        root.findViewById<RecyclerView>(R.id.rvDripNutrigationCropAttrib).addItemDecoration(GridItemDecoration(10, 3))

        root.findViewById<RecyclerView>(R.id.recyclerViewDripNutrigation).layoutManager = activity?.let {
            LinearLayoutManager(
                it, LinearLayoutManager.VERTICAL, false)
        }

        // Must come after the inflate above, since the loading observer writes into root.
        initializeProgress()
        // Without a connection no request is made, so the lists stay empty and the no-data text is
        // not shown.
        if(NetworkCheck.isNetworkAvailable(context)){
            Log.e("cropId", cropData?.id.toString())
            apiCallCropDripNutrition()
        }
        root.findViewById<CircleImageView>(R.id.ivExpertAdvice).setOnClickListener {
            // A null image becomes the string "null" in the bundle.
            val bundle = bundleOf("crops_img" to "${cropData?.image}")
            findNavController().navigate(R.id.navigation_imageview, bundle)
        }
        return root
    }
    private fun apiCallCropDripNutrition() {
        CropDetailViewModel.getInstance()
            .getCropsDripNutrigation("${cropData?.id}")
            .observe(viewLifecycleOwner, { responseDripNutrigation ->
                if (null != responseDripNutrigation) {
                    val requestOptions: RequestOptions = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)

                    // The image comes from the passed-in crop, not from the response, but it is
                    // loaded only once a response arrives. DiskCacheStrategy.ALL caches it on
                    // disk.
                    Glide.with(requireActivity())
                        .load(cropData?.image)
                        .apply(requestOptions)
                        .into(root.findViewById<CircleImageView>(R.id.ivExpertAdvice))

                    root.findViewById<TextView>(R.id.tvCropTitle).text = responseDripNutrigation.result?.crop
                    root.findViewById<TextView>(R.id.tvCropCatTitle).text = resources.getString(R.string.aadhar_kg)
                    // A null or empty attribute list shows the no-data text; the detail list below
                    // has no such fallback and simply gets no adapter.
                    if(responseDripNutrigation.result?.crop_attribute != null &&
                        !(responseDripNutrigation.result?.crop_attribute?.size == 0)){
                        val adapterNutrigationCrop =
                            DripNutrigationCropAttributeAdapter(activity, responseDripNutrigation.result?.crop_attribute)
                        root.findViewById<RecyclerView>(R.id.rvDripNutrigationCropAttrib).adapter = adapterNutrigationCrop
                    }else{
                        root.findViewById<TextView>(R.id.tvNodata).visibility = View.VISIBLE
                    }

                    if (responseDripNutrigation.result?.details != null &&
                        !(responseDripNutrigation.result?.details?.size == 0)){
                        val adapterDripNutrigation =
                            DripNutrigationDetailAdapter(activity,
                                responseDripNutrigation.result?.details?.let { responseDripNutrigation.result?.details })
                        root.findViewById<RecyclerView>(R.id.recyclerViewDripNutrigation).adapter = adapterDripNutrigation
                    }

                    // The note is rendered as HTML with no base URL; the isNullOrEmpty check means
                    // the !! below is only reached when a note is present.
                    if (!responseDripNutrigation.result?.note.isNullOrEmpty()) {
                        root.findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                            null,
                            responseDripNutrigation.result?.note!!,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }
                }
            })
    }

    private fun initializeProgress() {
        // Each emitted flag toggles the progress layout: true shows it, and false uses GONE so it
        // takes no space.
        CropDetailViewModel.getInstance().isLoading
            .observe(viewLifecycleOwner) { bool ->
                if (bool) {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
                } else {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
                }
            }
    }
}
