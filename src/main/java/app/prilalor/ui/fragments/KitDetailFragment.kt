/*
 * Shows one crop's kit items in a two-column grid under the crop's image and name, all taken from
 * the arguments that onCreate reads before onCreateView builds the view. The fragment passes
 * itself to the adapter as the click callback. A tapped item's big image, image list, title and
 * description are bundled under the keys ImageViewListFragment reads, and the app navigates there.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import app.prilalor.R
import app.prilalor.ui.Utils.GridItemDecoration
import app.prilalor.ui.adapter.KitDetailAdapter
import app.prilalor.ui.model.CropDiseasesKit
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.fragment_kit_detail.view.*

class KitDetailFragment : Fragment(), KitDetailAdapter.DiseasesKitInterface {
    lateinit var root: View
    var cropImage: String? = ""
    var cropName: String? = ""
    private var cropData: CropDiseasesKit.Kits? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            cropImage = arguments?.getString("crops_img")
            cropName = arguments?.getString("crops_name")
            // The crop's kit data stays null when no "crops_data" parcelable was passed. Every
            // later use goes through safe calls.
            cropData = arguments?.getParcelable<CropDiseasesKit.Kits?>("crops_data")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_kit_detail, container, false)
        root.recyclerViewKit.layoutManager = if (activity != null) GridLayoutManager(activity, 2) else null
        root.recyclerViewKit.addItemDecoration(GridItemDecoration(10, 2))
        // requireActivity throws if the fragment is not attached. cropImage may be null when the
        // argument was missing.
        Glide.with(requireActivity()).load(cropImage).into(root.ivExpertAdvice)
        root.tvCropTitle.text = cropName
        // Only an explicitly empty item list skips the adapter
        if (cropData?.items?.size != 0) {
            // When cropData or its items are null, the check above compares null with 0 and
            // passes, so the adapter is still built, with a null list.
            val kitDetailAdapter = KitDetailAdapter(activity, cropData?.items, this)
            root.recyclerViewKit.adapter = kitDetailAdapter
        }
        return root
    }

    override fun onClickCropKit(cropData: CropDiseasesKit.Items) {
        // These keys must match what ImageViewListFragment reads, including the spelling
        // "all_iamges". That fragment's !! fails when the key or its string list is absent.
        val bundle = bundleOf(
                "crops_img" to cropData.big_image,
                "all_iamges" to cropData.multipleimage,
                "crops_name" to cropData.title,
                "crop_description" to cropData.description

        )
        findNavController().navigate(R.id.navigation_imageViewList, bundle)
    }
}
