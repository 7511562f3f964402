/*
 * Shows a list of image URLs as zoomable pages, one per item, loading each into the row's
 * TouchImageView with Glide without any transformation.
 */
package app.prilalor.ui.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.Utils.TouchImageView
import com.bumptech.glide.Glide
import java.util.ArrayList

class AllImageAdapter(
    var context: FragmentActivity?,
    var listimages: ArrayList<String>
) :
    RecyclerView.Adapter<AllImageAdapter.ViewHolder>() {


    override fun onBindViewHolder(holder:ViewHolder, position: Int) {
        Log.e("TAG", "onBindViewHolder:====" + listimages[position])
        // When no activity was supplied, no image is loaded and a recycled row keeps whatever
        // image it showed before.
        context?.let {
            Glide.with(
                it
            ).load(listimages[position]).dontTransform().into(holder.imPager)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.pager_fragment_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The count follows listimages directly, so changes to that list need a notify call before
        // the RecyclerView reflects them.
        return listimages.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imPager: TouchImageView

        init {
            imPager = itemView.findViewById(R.id.imPager)
        }
    }
}
