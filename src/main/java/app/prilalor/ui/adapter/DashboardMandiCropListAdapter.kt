/*
 * Shows market-rate rows for the user's crops, each with an image, a name, a date, a minimum price
 * and a maximum price, and highlights any row whose selected flag is "1". Rows are inflated from
 * item_mandi_crops. ViewHolder caches their views, and onBindViewHolder fills them from the
 * Mandi_rate at that position. A tap anywhere on the card passes that entry to MandiListInterface.
 * This adapter never changes selected itself, so the highlight only moves when the data changes
 * and the rows are bound again.
 */
package app.prilalor.ui.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.model.UserCrops
import com.bumptech.glide.Glide

class DashboardMandiCropListAdapter(
    val context: Context?,
    val cropTypeList: List<UserCrops.Mandi_rate>,
    private val madiListInterface: MandiListInterface
) : RecyclerView.Adapter<DashboardMandiCropListAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_mandi_crops, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val cropData = cropTypeList[position]
        Log.e("user_crops2",cropTypeList.size.toString())
        if (context != null) {
            Glide.with(context).load(cropData.image).into(holder.ivCropImage)
        }
        if (holder.tvCropName != null) {
            holder.tvCropName.text = cropData.crop
        }
        if (holder.tvDate != null) {
            holder.tvDate.text = cropData.date
        }
        if (holder.tvCropMinPrice != null) {
            // Prices are shown through their toString output with no formatting applied.
            holder.tvCropMinPrice.text = cropData.min_price.toString()
        }
        if (holder.tvCropMaxPrice != null) {
            holder.tvCropMaxPrice.text = cropData.max_price.toString()
        }
        holder.cardMandi.setOnClickListener { v: View? ->
            madiListInterface.onClickMandiCrop(
                cropData
            )
        }
        // "1" marks the currently selected crop, which gets a highlighted background
        if(cropData.selected.trim()=="1"){
            // The else branch matters because rows are recycled: without it, a row reused from a
            // selected entry would keep the highlight. The drawable is only set when a context was
            // given, and without one the background becomes null.
            holder.rvCropBackground.background = context?.getDrawable(R.drawable.field_green_selecter)
        }else{
            holder.rvCropBackground.background = null
        }
    }

    override fun getItemCount(): Int = cropTypeList.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCropImage: ImageView = itemView.findViewById(R.id.ivCropImage)
        /**
         * Every view here is declared non-null, so item_mandi_crops must contain all seven ids. If
         * an id is missing, findViewById returns null and building the ViewHolder fails.
         */
        val tvCropName: TextView = itemView.findViewById(R.id.tvCropName)
        val tvCropMinPrice: TextView = itemView.findViewById(R.id.tvCropMinPrice)
        val tvCropMaxPrice: TextView = itemView.findViewById(R.id.tvCropMaxPrice)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val cardMandi: CardView = itemView.findViewById(R.id.cardMandi)
        val rvCropBackground: RelativeLayout = itemView.findViewById(R.id.rvCropBackground)
    }

    /**
     * The host implements this to receive the Mandi_rate whose card was tapped.
     */
    interface MandiListInterface {
        fun onClickMandiCrop(cropData: UserCrops.Mandi_rate)
    }
}
