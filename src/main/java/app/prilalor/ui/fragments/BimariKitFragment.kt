/*
 * Shows the diseases and kits for one crop, which arrives as a parcel under "crops_data". On view
 * creation it gives both lists a vertical layout manager and watches the shared loading flag of
 * CropDetailViewModel to show or hide the progress bar. When a network is available, it requests
 * the crop's kit data and fills the header image, title and both lists from the reply. Taps on
 * list rows come back through the two adapter callbacks and open a detail screen with the crop's
 * image and name plus the tapped item.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.CropBimariAdapter
import app.prilalor.ui.adapter.CropKitAdapter
import app.prilalor.ui.model.CropDiseasesKit
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.viewmodel.CropDetailViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The fragment is the click listener for both adapters, so each adapter is given this as its
 * callback.
 */
class BimariKitFragment : BaseFragment(), CropBimariAdapter.CropBimariInterface,
    CropKitAdapter.CropKitInterface {

    lateinit var root: View
    /**
     * This stays null when there is no argument bundle, and every later read uses ?., so the id
     * sent to the request becomes the text "null" and the image and title are null.
     */
    private var cropData: UserCrops.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            cropData = arguments?.getParcelable("crops_data")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_bimari_kit, container, false)
        // Both lists get their layout manager before any adapter arrives; if the fragment has no
        // activity, the manager is null.
        root.findViewById<RecyclerView>(R.id.recyclerViewBimari).layoutManager =
            activity?.let { LinearLayoutManager(it, RecyclerView.VERTICAL, false) }

        root.findViewById<RecyclerView>(R.id.recyclerViewKit).layoutManager =
            activity?.let { LinearLayoutManager(it, RecyclerView.VERTICAL, false) }

        // This is registered even without a network, so the bar follows the view model's shared
        // flag whatever set it.
        initializeProgress()

        // Without a network nothing is requested, so the lists, image and title stay as the layout
        // leaves them.
        if (NetworkCheck.isNetworkAvailable(context)) {
            Log.e("cropId", cropData?.id.toString())
            apiCallCropData()
        }

        // Tapping the round image opens the image screen with the crop image as a string; through
        // the template, a null image is sent as the text "null".
        root.findViewById<CircleImageView>(R.id.ivExpertAdvice).setOnClickListener {
            val bundle = bundleOf("crops_img" to "${cropData?.image}")
            findNavController().navigate(R.id.navigation_imageview, bundle)
        }


        return root
    }

    private fun apiCallCropData() {
        // The view is the lifecycle owner, so this observer goes with the view that added it.
        CropDetailViewModel.getInstance().getCropKit(cropData?.id.toString()).observe(
                viewLifecycleOwner
            ) {
                // A null reply is ignored, and the screen stays as it was.
                if (it != null) {
                    val requestOptions =
                        RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)

                    activity?.let { hostActivity ->
                        Glide.with(hostActivity).load(cropData?.image).apply(requestOptions)
                            .into(root.findViewById<CircleImageView>(R.id.ivExpertAdvice))
                    }
                    root.findViewById<TextView>(R.id.tvCropTitle).text = cropData?.crop
                    // An empty list shows the not-found text; a null list falls to the else
                    // branch, where let yields a null adapter, so the list stays empty with no
                    // message.
                    if (it.result?.diseases != null && it.result?.diseases!!.isEmpty()) {
                        root.findViewById<TextView>(R.id.tvNotFoundKeet).visibility = View.VISIBLE
                    } else {
                        val adapter = it.result?.diseases?.let { diseases ->
                            CropBimariAdapter(activity, diseases, this)
                        }
                        root.findViewById<RecyclerView>(R.id.recyclerViewBimari).adapter = adapter
                    }
                    // Kits follow the same rule: an empty list shows the other not-found text, and
                    // a null list leaves the kit list with a null adapter.
                    if (it.result?.kits != null && it.result?.kits!!.isEmpty()) {
                        root.findViewById<TextView>(R.id.tvNotFoundBimari).visibility = View.VISIBLE
                    } else {
                        val adapter = it.result?.kits?.let { kits -> CropKitAdapter(activity, kits, this) }
                        root.findViewById<RecyclerView>(R.id.recyclerViewKit).adapter = adapter
                    }

                }
            }
    }

    private fun initializeProgress() {
        CropDetailViewModel.getInstance().isLoading.observe(viewLifecycleOwner) {
            if (it) {
                root.findViewById<LinearLayout>(R.id.progressBar).visibility =
                    View.VISIBLE
            } else {
                root.findViewById<LinearLayout>(R.id.progressBar).visibility =
                    View.GONE
            }
        }

    }

    /**
     * The kit adapter calls this on a tap; the kit takes the "crops_data" key, so the kit detail
     * screen gets the crop only as its image and name.
     */
    override fun onClickCropKit(kitData: CropDiseasesKit.Kits) {
        val bundle = bundleOf(
            "crops_img" to this.cropData?.image,
            "crops_name" to this.cropData?.crop,
            "crops_data" to kitData
        )
        findNavController().navigate(R.id.navigation_kit_detail, bundle)
    }

    override fun onClickCrop(diseasesData: CropDiseasesKit.Diseases) {
        val bundle = bundleOf(
            "crops_img" to this.cropData?.image,
            "crops_name" to this.cropData?.crop,
            "crops_data" to diseasesData
        )
        findNavController().navigate(R.id.navigation_diseases_detail, bundle)
    }


}
