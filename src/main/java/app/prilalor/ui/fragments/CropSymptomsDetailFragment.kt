/*
 * Shows one crop's symptoms. The crop image, name and symptom data arrive as arguments and are
 * read in onCreate, and onCreateView then shows the image and name and fills a two-column grid
 * from the symptoms. SymptomsAdapter calls back into onClickCropKit when a symptom is tapped,
 * which opens an image list for that symptom. Tapping the crop image opens a single-image view of
 * the data's own image.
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
import app.prilalor.ui.adapter.SymptomsAdapter
import app.prilalor.ui.model.CropSymptoms

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

class CropSymptomsDetailFragment : Fragment(), SymptomsAdapter.DiseasesKitInterface {

    var cropImage: String? = ""
    var cropName: String? = ""
    private var cropData: CropSymptoms.Result? = null
    lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read in onCreate so the fields are set before onCreateView uses them; with no arguments
        // they keep their defaults of empty strings and null data.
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
        root = inflater.inflate(R.layout.fragment_crop_symptoms_detail, container, false)

        root.findViewById<RecyclerView>(R.id.recyclerViewKit).layoutManager =
            activity?.let { GridLayoutManager(it, 2) }
        val itemDecoration = GridItemDecoration(10, 2)
        root.findViewById<RecyclerView>(R.id.recyclerViewKit).addItemDecoration(itemDecoration)

        Glide.with(requireActivity()).load(cropImage)
            .into(root.findViewById<CircleImageView>(R.id.ivCropImage))
        root.findViewById<TextView>(R.id.tvCropTitle).text = cropName

        var isEmpty = false

        // The adapter is skipped only when the data has a symptoms list of size zero; missing data
        // or a missing list still reaches the adapter step below.
        if (cropData != null) {
            if (cropData!!.symptoms != null && cropData!!.symptoms?.size == 0) {
                isEmpty = true
            }
        }

        if (!isEmpty) {
            // When cropData or its symptoms is null, let yields null, so the RecyclerView is given
            // no adapter.
            val adapter = cropData?.symptoms?.let { symptoms -> SymptomsAdapter(activity, symptoms, this) }
            root.findViewById<RecyclerView>(R.id.recyclerViewKit).adapter = adapter
        }

        root.findViewById<CircleImageView>(R.id.ivCropImage).setOnClickListener {

            // Appending an empty string turns the nullable image into a plain string; with no data
            // or no image the value sent is the text "null".
            val bundle = bundleOf(
                "crops_img" to cropData?.image + ""
            )
            findNavController().navigate(R.id.navigation_imageview, bundle)
        }


        return root
    }

    /**
     * Called by SymptomsAdapter for the tapped symptom; the symptom's reason is the value sent
     * under "crops_name".
     */
    override fun onClickCropKit(cropData: CropSymptoms.Symptoms) {
        val bundle = bundleOf(
            "crops_img" to cropData.big_image,
            "all_iamges" to cropData.multipleimage,
            "crops_name" to cropData.reason,
            "crop_description" to cropData.description
        )
        findNavController().navigate(R.id.navigation_imageViewList, bundle)
    }

}
