/*
 * Fills a RecyclerView with title and value rows of crop attributes, each row inflated from the
 * attribute item layout. Rows alternate between two background shades by position.
 */
package app.prilalor.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.model.CropDetails

class DripNutrigationCropAttributeAdapter(
        val context: FragmentActivity?,
        val cropTypeList: List<CropDetails.Crop_attribute>?

) :
        RecyclerView.Adapter<DripNutrigationCropAttributeAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list is indexed directly, and the !! throws if the list is null.
        val data = cropTypeList?.get(position)!!

        holder.tvCropTitle?.text = data.title
        holder.tvCropValue?.text = data.value
        // Even positions (0, 2, 4…) take the first shade and odd ones the second; setting a colour
        // in both branches keeps a recycled row from keeping the shade of its last position.
        if (position % 2 == 0) {
            holder.rlCropBack.setBackgroundColor(Color.parseColor("#a5dfa2"))
        } else {
            holder.rlCropBack.setBackgroundColor(Color.parseColor("#bbe9b8"))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_crop_drip_nutrigation_crop_attribute, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list throws here instead of reporting zero rows.
        return cropTypeList?.size!!
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCropTitle = itemView.findViewById(R.id.tvCropTitle) as TextView
        val tvCropValue = itemView.findViewById(R.id.tvCropValue) as TextView
        val rlCropBack = itemView.findViewById(R.id.rlCropBack) as RelativeLayout
    }

}
