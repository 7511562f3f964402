/*
 * Shows one row per crop stage with a duration line built from that stage's start day, end day and
 * life cycle. Each row also nests a six-column grid whose cells come from
 * DripNutrigationItemDetailAdapter over that stage's options. The inner layout manager and adapter
 * are built afresh on every bind, while the grid decoration is added only once per holder.
 */
package app.prilalor.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.Utils.GridItemDecoration
import app.prilalor.ui.model.CropDetails

class DripNutrigationDetailAdapter(
        val context: FragmentActivity?,
        val cropTypeList: List<CropDetails.Details>?

) :
        RecyclerView.Adapter<DripNutrigationDetailAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       val data = cropTypeList?.get(position)!!
        // A new six-span GridLayoutManager is set on each bind; with a null context the inner list
        // is given a null layout manager.
        holder.rvDripNutrigationCropAttrib.layoutManager =context?.let { GridLayoutManager(it, 6) }
        // A recycled holder keeps the decoration it was given on its first bind.
        if (holder.rvDripNutrigationCropAttrib.itemDecorationCount == 0) {
            holder.rvDripNutrigationCropAttrib.addItemDecoration(GridItemDecoration(0, 6))
        }
        // A new child adapter is built per bind, so a recycled row shows only the options of the
        // stage now bound to it.
        holder.rvDripNutrigationCropAttrib.adapter = DripNutrigationItemDetailAdapter(context,data.options)
        // Joins three string resources with the stage numbers, separated by spaces; e.g. start_day
        // 10 and end_day 25 give the ropan_k text, 10, the se text, 25 and the din_bad text,
        // followed by " - " and life_cycle.
        holder.tvCropDuration?.text= "${context?.resources?.getString(R.string.ropan_k)}${" "}${data.start_day}${" "}${context?.resources?.getString(R.string.se)}${" "}${data.end_day}${" "}${context?.resources?.getString(R.string.din_bad)}${" - "}${data.life_cycle}"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_crop_drip_nutrigation_details, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Throws if the list is null rather than showing no rows.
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
        val tvUrea = itemView.findViewById(R.id.tvUrea) as TextView
        val tvPhasporicAcid = itemView.findViewById(R.id.tvPhasporicAcid) as TextView
        val tvWhitePotas = itemView.findViewById(R.id.tvWhitePotas) as TextView
        val tvAmoniumSalphet = itemView.findViewById(R.id.tvAmoniumSalphet) as TextView
        val tvMgso4 = itemView.findViewById(R.id.tvMgso4) as TextView
        val tvCano3 = itemView.findViewById(R.id.tvCano3) as TextView
        val tvCropDuration = itemView.findViewById(R.id.tvCropDuration) as TextView
        val rvDripNutrigationCropAttrib =itemView.findViewById(R.id.rvDripNutrigationCropAttribList) as RecyclerView


    }

}
