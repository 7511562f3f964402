/*
 * Shows a title, a description and a one-row horizontal list of images, all read from the
 * fragment's arguments, which KitDetailFragment fills when a kit item is tapped.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.prilalor.R
import app.prilalor.ui.Utils.LinePagerIndicatorDecoration
import app.prilalor.ui.adapter.AllImageAdapter
import kotlinx.android.synthetic.main.fragment_image_list_view.view.*

class ImageViewListFragment : Fragment() {

    lateinit var root: View
    var cropImage: String? = " "
    var Title: String? = " "
    var Description: String? = " "
    var listimages: ArrayList<String> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_image_list_view, container, false)
        if (arguments != null)
            cropImage = arguments?.getString("crops_img")

        // Title and Description are read outside the null check above, so missing arguments leave
        // both null and both text views blank.
        Title = arguments?.getString("crops_name")
        Description = arguments?.getString("crop_description")
        root.tvTitle.text = Title
        root.tvDescription.text = Description
        // The "all_iamges" key must hold a string list, because the !! throws before anything is
        // shown if the arguments or that key are missing.
        listimages = arguments?.getStringArrayList("all_iamges")!!
        Log.e("TAG", "onCreateView:======="+listimages.size )
        // An empty list only shows a toast, and the RecyclerView then gets no layout manager and
        // no adapter.
        if (listimages.isEmpty()) {
            Toast.makeText(context,"start", Toast.LENGTH_SHORT).show()
        }
        else{
            // If the fragment has no activity, the RecyclerView gets a null layout manager and
            // lays out no items.
            root.recyclerImageList.layoutManager = if (activity != null) LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) else null
            val listImageAdapter = AllImageAdapter(activity,listimages)
            root.recyclerImageList.adapter = listImageAdapter
            root.recyclerImageList.addItemDecoration(LinePagerIndicatorDecoration())
            listImageAdapter.notifyDataSetChanged()
        }

        return root
    }

}
