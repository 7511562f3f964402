/*
 * Lists the crops for the id passed under "crops_id" in a two-column grid. On view creation it
 * watches CropListViewModel's loading flag to show or hide the progress bar. When a network is
 * available, it requests the list and either fills the grid or shows the no-data text. A tap comes
 * back through the adapter callback, which packs the crop into the five keys CropDetailFragment
 * reads and opens that screen.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.Utils.GridItemDecoration
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.CropListAdapter
import app.prilalor.ui.model.CropList
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.viewmodel.CropListViewModel

class CropListFragment : BaseFragment() ,
    CropListAdapter.CropListInterface {
    /**
     * This is null when the fragment has no arguments or the key is absent.
     */
    var cropTypeId: String? = null
    lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            cropTypeId = arguments?.getString("crops_id")

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_crop_lists, container, false)
        // The grid has two columns, and the decoration is added to the newly inflated list each
        // time the view is created.
        root.findViewById<RecyclerView>(R.id.recyclerViewCropList).layoutManager =
            activity?.let { GridLayoutManager(it, 2) }
        root.findViewById<RecyclerView>(R.id.recyclerViewCropList)
            .addItemDecoration(GridItemDecoration(10, 2))

        // Like the list observer, this one is tied to the view lifecycle, so both stop when the
        // view is destroyed.
        initializeProgress()

        // With no network nothing is requested, so the grid and the no-data text stay as inflated.
        if (NetworkCheck.isNetworkAvailable(context)) {
            apiCallCropList()
        }

        return root
    }

    ///////////////////////////////// Start api call   ///////////////////////////////////////////////////////////////

    private fun apiCallCropList() {
        Log.e("cropId","" + cropTypeId)
        // cropTypeId goes to the request as is, even when null. The observer goes with the view
        // that added it.
        CropListViewModel.getInstance().getCropsList(cropTypeId).observe(viewLifecycleOwner) {
            if (it != null) {

                // For example, a reply with three crops fills the grid and hides the no-data text,
                // while a null or empty result shows the text and keeps any earlier adapter.
                if (it.result != null && it.result?.size != 0) {
                    val adapter = it.result?.let { crops -> CropListAdapter(activity, crops, this) }
                    root.findViewById<RecyclerView>(R.id.recyclerViewCropList).adapter = adapter
                    root.findViewById<TextView>(R.id.tvNodata).visibility = View.GONE
                } else {
                    root.findViewById<TextView>(R.id.tvNodata).visibility = View.VISIBLE
                }

            }
        }
    }

    ///////////////////////////////// End api call  ///////////////////////////////////////////////////////////////


    private fun initializeProgress() {
        CropListViewModel.getInstance().isLoading.observe(viewLifecycleOwner) {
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
     * CropListAdapter calls this when a crop is tapped.
     */
    override fun onClickCrop(cropData: CropList.Result) {

        Log.e("cropssName", cropData.crop.toString())
        // The id goes in as a string. The crop goes under "crops_data" as the UserCrops.Result the
        // detail screen and its tabs read, with an empty "page".
        val userCrop = UserCrops.Result().apply { id = cropData.id; image = cropData.image; crop = cropData.crop }
        // CropDetailFragment reads all five keys; "page" is required there, and an empty value
        // means it does not jump on to expert advice.
        val bundle = bundleOf("crops_id" to cropData.id.toString(), "crops_img" to cropData.image,
            "crops_name" to cropData.crop, "crops_data" to userCrop, "page" to "")
        findNavController().navigate(R.id.action_crop_list_to_crops_details, bundle)
    }
}
