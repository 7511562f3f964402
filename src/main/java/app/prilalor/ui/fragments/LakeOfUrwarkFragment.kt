/*
 * Shows a crop's image and name above a vertical list of results for that crop, loaded through the
 * shared CropDetailViewModel, with a progress bar bound to its loading flag. onCreate reads the
 * crop from the arguments. onCreateView then sets up the layout manager, starts watching the
 * loading flag, and requests data only when the network check passes. Offline, the image, the
 * titles and the list stay unset. Tapping the image opens an image view of the crop picture, and
 * tapping a list item opens symptom details with the crop's image, its name and the tapped item.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.LakOfUrwarkAdapter
import app.prilalor.ui.model.CropSymptoms
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.viewmodel.CropDetailViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.fragment_lakeof_urwark.view.*

class LakeOfUrwarkFragment : Fragment(), LakOfUrwarkAdapter.CropBimariInterface {
    lateinit var root: View
    // This is null when no "crops_data" argument was passed, and every use goes through safe
    // calls.
    private var cropData: UserCrops.Result? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            if (arguments != null)
                cropData = requireArguments().getParcelable("crops_data")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_lakeof_urwark, container, false)
        root.recyclerViewUrwark.layoutManager = if (activity != null) LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false) else null
        // root must already be inflated here, because this observer writes to root.progressBar.
        initializeProgress()
        // No request is made and nothing is shown about it when the check fails, so the screen
        // stays without data until it is recreated.
        if (NetworkCheck.isNetworkAvailable(context)) {
            Log.e("cropId", cropData?.id.toString())
            apiCallCropData()
        }
        root.ivExpertAdvice.setOnClickListener {
            val bundle = bundleOf(
                    "crops_img" to "${cropData?.image}"
            )
            findNavController().navigate(R.id.navigation_imageview, bundle)

        }

        return root
    }

    private fun apiCallCropData() {
        // A missing cropData or id yields the string "null" as the crop id. The observer is tied
        // to this fragment's view, so it goes with the view.
        CropDetailViewModel.getInstance().getFertilizerOfCrop(cropData?.id.toString())
                .observe(viewLifecycleOwner, Observer { cropFertilize ->
                    if (cropFertilize != null) {
                        // DiskCacheStrategy.ALL keeps both the fetched and the transformed image
                        // on disk for later loads.
                        val requestOptions = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                        Glide.with(requireActivity()).load(cropData?.image).apply(requestOptions).into(root.ivExpertAdvice)
                        // The image and crop title are set only when a non-null result arrives,
                        // not when the view is built.
                        root.tvCropTitle.text = cropData?.crop
                        // As in the kit screen, a null result list compares null with 0 and
                        // passes, so the adapter gets null. Only an empty list skips it.
                        if (cropFertilize.result?.size != 0) {
                            val lakOfUrwarkAdapter = LakOfUrwarkAdapter(activity, cropFertilize.result, this)
                            root.recyclerViewUrwark.adapter = lakOfUrwarkAdapter
                        }
                        // The category heading is set again on every non-null emission.
                        root.tvCropCatTitle.text = resources.getString(R.string.upwarak)
                    }
                })


    }

    private fun initializeProgress() {
        // The flag comes from the shared getInstance() view model. True shows the bar and false
        // hides it, for as long as this fragment's view lives.
        CropDetailViewModel.getInstance().isLoading.observe(viewLifecycleOwner, Observer {
            if (it) root.progressBar.visibility = View.VISIBLE
            else root.progressBar.visibility = View.GONE
        })
    }

    override fun onClickCrop(symptomData: CropSymptoms.Result) {
        // The tapped symptom item travels with the crop's image and name, both of which may be
        // null if no crop data was passed.
        val bundle = bundleOf(
                "crops_img" to cropData?.image,
                "crops_name" to cropData?.crop,
                "crops_data" to symptomData
        )
        findNavController().navigate(R.id.navigation_symptoms_details, bundle)
    }


}
