/*
 * Shows market rate records in a RecyclerView, with one item_mandi_details row for each entry of
 * cropTypeList. onCreateViewHolder inflates a row, and ViewHolder looks up its text views once.
 * onBindViewHolder then copies one record's fields into those views. Both prices get the rs string
 * as a prefix, and the variety and quality views are hidden when their values are null or empty.
 */
package app.prilalor.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.model.MandiRate

class MandiDetailAdapter(
    val context: FragmentActivity?,
    val cropTypeList: List<MandiRate.Result>,
) :

    RecyclerView.Adapter<MandiDetailAdapter.ViewHolder>() {


    /**
     * If the layout lacks one of the views declared nullable, findViewById yields null here and
     * the safe calls in onBindViewHolder skip that view.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMandiName: TextView? = itemView.findViewById(R.id.tvMandiName)
        val tvCropMinPrice: TextView? = itemView.findViewById(R.id.tvCropMinPrice)
        val tvCropMaxPrice: TextView? = itemView.findViewById(R.id.tvCropMaxPrice)
        val tvRemark: TextView? = itemView.findViewById(R.id.tvRemark)
        val tvVariety: TextView = itemView.findViewById(R.id.tvVariety)
        val tvQuality: TextView = itemView.findViewById(R.id.tvQuality)
        val tvDate: TextView? = itemView.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_mandi_details,
                parent,
                false
            )
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return cropTypeList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = cropTypeList.get(position)
        holder.tvMandiName?.text = model.mandi_name
        // The price text is rs followed directly by the value with no separator, e.g. a min_price
        // of 1200 is shown as rs then 1200.
        val rs: String? = context?.resources?.getString(R.string.rs)
        holder.tvCropMinPrice?.text = rs + "" + model.min_price
        holder.tvCropMaxPrice?.text = rs + "" + model.max_price

        // Both branches set visibility because a recycled holder keeps the state of the row it
        // showed before. Without the VISIBLE branch, a view hidden once would stay hidden for
        // later rows.
        if (model.variety_title.isNullOrEmpty()) {
            holder.tvVariety.visibility = View.GONE
        } else {
            holder.tvVariety.visibility = View.VISIBLE
            holder.tvVariety.text = model.variety_title
        }
        if (model.quality_title.isNullOrEmpty()) {
            holder.tvQuality.visibility = View.GONE
        } else {
            holder.tvQuality.visibility = View.VISIBLE
            holder.tvQuality.text = model.quality_title
        }

        holder.tvRemark?.text = model.remark
        holder.tvDate?.text = model.date
    }
}
