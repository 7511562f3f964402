/*
 * Shows one crop's disease kit. The crop image, name and disease data come in as arguments read in
 * onCreate, and onCreateView shows the image and name and lists the disease items in a two-column
 * grid. DiseasesAdapter calls onClickCropKit for a tapped item, which opens an image list for it.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.Utils.GridItemDecoration
import app.prilalor.ui.adapter.DiseasesAdapter
import app.prilalor.ui.model.CropDiseasesKit

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

class DiseasesDetailFragment : Fragment(), DiseasesAdapter.DiseasesKitInterface{

    var cropImage: String? = ""
    var cropName: String? = ""
    private var cropData: CropDiseasesKit.Diseases? = null
    lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            cropImage = requireArguments().getString("crops_img")
            cropName = requireArguments().getString("crops_name")
            cropData = requireArguments().getParcelable("crops_data")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_diseases_detail, container, false)

        // With no activity attached, the layout manager is set to null.
        root.findViewById<RecyclerView>(R.id.recyclerViewKit).layoutManager =
            activity?.let { GridLayoutManager(it, 2) }
        val itemDecoration = GridItemDecoration(10, 2)
        root.findViewById<RecyclerView>(R.id.recyclerViewKit).addItemDecoration(itemDecoration)

        Glide.with(requireActivity()).load(cropImage)
            .into(root.findViewById<CircleImageView>(R.id.ivExpertAdvice))
        root.findViewById<TextView>(R.id.tvCropTitle).text = cropName

        var isEmpty = false

        // As in the symptoms screen, only an items list that is present but has zero length skips
        // the adapter.
        if (cropData != null) {
            if (cropData!!.items != null && cropData!!.items?.size == 0) {
                isEmpty = true
            }
        }

        if (!isEmpty) {
            // Unlike the symptoms screen, the adapter is built even when cropData or its items is
            // null, and the possibly null list is passed straight to DiseasesAdapter.
            val adapter = DiseasesAdapter(activity,  cropData?.items, this )
            root.findViewById<RecyclerView>(R.id.recyclerViewKit).adapter = adapter
        }


        return root
    }

    /**
     * The item's title is sent under "crops_name", with the same keys and destination that the
     * symptoms screen uses.
     */
    override fun onClickCropKit(cropData: CropDiseasesKit.DiseasesItems) {
        val bundle = bundleOf(
            "crops_img" to cropData.big_image,
            "all_iamges" to cropData.multipleimage,
            "crops_name" to cropData.title,
            "crop_description" to cropData.description
        )
        findNavController().navigate(R.id.navigation_imageViewList, bundle)
    }
}
