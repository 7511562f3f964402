/*
 * Shows four crop types as cards, each with an image and a title, and opens the details screen for
 * the tapped one. onCreateView first binds a loading observer that swaps a progress bar with the
 * crop layout. Then, only when a network is available, it observes the crop types from
 * DashboardViewModel and fills the four cards from the first four results. The loaded list is kept
 * in cropTypesList, which the card click listeners read later, and root must be assigned before
 * either observer runs because both look up views through it.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.model.CropTypes
import app.prilalor.ui.viewmodel.DashboardViewModel

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class CropTypesFragment : BaseFragment() {

    lateinit var root: View
    lateinit var cropTypesList: List<CropTypes.Result?>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_crop_types, container, false)
        initializeProgress()

        if (NetworkCheck.isNetworkAvailable(context)) {
            // Without a network nothing is requested and no observer is added, so the cards keep
            // their layout defaults and cropTypesList stays uninitialized.
            DashboardViewModel.getInstance().getCropTypes().observe(viewLifecycleOwner) {

                // A null emission leaves the cards unchanged.
                if (it != null) {

                    // These options are applied only to the fourth image; the first three loads
                    // use Glide's defaults.
                    val requestOptions = RequestOptions()
                    requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)

                    // result must be non-null because of !!, and it must hold at least four
                    // entries because indexes 0 to 3 are read below; a list of three throws an
                    // index error at the fourth card.
                    cropTypesList = it.result!!
                    // A null entry makes toString() run on null, so the text "null" is loaded as
                    // the URL or shown as the title.
                    Glide.with(requireActivity()).load(cropTypesList[0]?.item_image.toString())
                        .into(root.findViewById<ImageView>(R.id.ivCropFirst))
                    Glide.with(requireActivity()).load(cropTypesList[1]?.item_image.toString())
                        .into(root.findViewById<ImageView>(R.id.ivCropSecond))
                    Glide.with(requireActivity()).load(cropTypesList[2]?.item_image.toString())
                        .into(root.findViewById<ImageView>(R.id.ivCropThird))
                    Glide.with(requireActivity()).load(cropTypesList[3]?.item_image.toString())
                        .apply(requestOptions)
                        .into(root.findViewById<ImageView>(R.id.ivCropFourth))

                    // Titles use the same index order as the images, so card N shows entry N-1 for
                    // both.
                    root.findViewById<TextView>(R.id.tvFirstCropType).text = cropTypesList[0]?.title.toString()
                    root.findViewById<TextView>(R.id.tvSecondCropType).text = cropTypesList[1]?.title.toString()
                    root.findViewById<TextView>(R.id.tvThirdCropType).text = cropTypesList[2]?.title.toString()
                    root.findViewById<TextView>(R.id.tvFourthCropType).text = cropTypesList[3]?.title.toString()
                }

            }
        }




        // Each card sends its crop's id as a string under "crops_id". Card order matches list
        // order, so the first card sends entry 0. Until the crop types have loaded (or with no
        // network, when none are requested) a tap does nothing.
        root.findViewById<CardView>(R.id.cardCropFirst).setOnClickListener {
            if (!::cropTypesList.isInitialized) return@setOnClickListener
            // The !! on the entry means a tap throws if the entry at that position is null.
            val bundle = bundleOf(
                "crops_id" to cropTypesList[0]!!.id.toString()
            )
            findNavController().navigate(R.id.action_crops_type_to_crops_details, bundle)
        }
        root.findViewById<CardView>(R.id.cardCropSecond).setOnClickListener {
            if (!::cropTypesList.isInitialized) return@setOnClickListener
            // Logs the second card's id at error level on every tap of that card.
            Log.e("id ==> ", cropTypesList[1]!!.id.toString())
            val bundle = bundleOf(
                "crops_id" to cropTypesList[1]!!.id.toString()
            )
            findNavController().navigate(R.id.action_crops_type_to_crops_details, bundle)
        }
        root.findViewById<CardView>(R.id.cardCropThird).setOnClickListener {
            if (!::cropTypesList.isInitialized) return@setOnClickListener
            val bundle = bundleOf(
                "crops_id" to cropTypesList[2]!!.id.toString()
            )
            findNavController().navigate(R.id.action_crops_type_to_crops_details, bundle)
        }
        root.findViewById<CardView>(R.id.cardCropFourth).setOnClickListener {
            if (!::cropTypesList.isInitialized) return@setOnClickListener
            val bundle = bundleOf(
                "crops_id" to cropTypesList[3]!!.id.toString()
            )
            findNavController().navigate(R.id.action_crops_type_to_crops_details, bundle)
        }

        return root
    }

    /**
     * true hides the crop layout and shows the progress bar; false does the reverse. The observer
     * is bound to the fragment view's lifecycle, so it goes with the view.
     */
    private fun initializeProgress() {
        // Visibility is set in both branches, so whichever value arrives last decides what is
        // shown.
        DashboardViewModel.getInstance()
            .isLoading.observe(viewLifecycleOwner) { aBoolean: Boolean ->
                if (aBoolean) {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
                    root.findViewById<ConstraintLayout>(R.id.cropsConstraints).visibility =
                        View.GONE
                } else {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
                    root.findViewById<ConstraintLayout>(R.id.cropsConstraints).visibility =
                        View.VISIBLE
                }
            }
    }

}
