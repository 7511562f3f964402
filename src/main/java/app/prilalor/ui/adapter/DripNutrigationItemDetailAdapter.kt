/*
 * Lists the title and value of each option of one drip nutrigation stage.
 * DripNutrigationDetailAdapter creates one of these for each stage it binds and shows it in a
 * six-column grid.
 */
package app.prilalor.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.model.CropDetails

class DripNutrigationItemDetailAdapter(
        val context: FragmentActivity?,
        val cropTypeList: List<CropDetails.Options>?

) :
        RecyclerView.Adapter<DripNutrigationItemDetailAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       // The !! throws if the options list is null.
       val data = cropTypeList?.get(position)!!
        // Only these two texts are set, so nothing else on a recycled cell needs resetting.
        holder.tvTitle?.text= data.title
        holder.tvValue?.text= data.value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_crop_drip_nutrigation_items_details, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null options list throws here instead of giving an empty grid.
        return cropTypeList?.size!!
    }

    fun optToDouble(s: String): Double {
        var retVal = 0.0
        try {
            retVal = s.toDouble()
        } catch (e: Exception) {

        }

        return retVal
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle = itemView.findViewById(R.id.tvTitle) as TextView
        val tvValue = itemView.findViewById(R.id.tvValue) as TextView
    }

}
