/*
 * Lists the user's crops in a RecyclerView with an image and a name per row, and reports a tapped
 * image to the caller through the nested CropListInterface. Each row is inflated from
 * item_dashboard_crops, its views are looked up once in ViewHolder, and onBindViewHolder fills
 * them from the entry at that position.
 */
package app.prilalor.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.model.UserCrops
import com.bumptech.glide.Glide

class DashboardCropListAdapter(
    val context: Context?,
    val cropTypeList: List<UserCrops.Result>,
    private val cropListInterface: CropListInterface
) : RecyclerView.Adapter<DashboardCropListAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_crops, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cropData = cropTypeList[position]
        if (context != null)
            Glide.with(context).load(cropData.image).into(holder.ivCropImage)
        if (holder.tvCropName != null) {
            holder.tvCropName!!.text = cropData.crop
        }
        // Only the image takes taps in this row. The listener is set again on every bind, so a
        // recycled row reports the entry it currently shows.
        holder.ivCropImage.setOnClickListener { v: View? -> cropListInterface.onClickCrop(cropData) }
    }

    override fun getItemCount(): Int = cropTypeList.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCropImage: ImageView = itemView.findViewById(R.id.ivCropImage)
        val tvCropName: TextView? = itemView.findViewById(R.id.tvCropName)
    }

    /**
     * The host implements this to receive the UserCrops.Result whose image was tapped.
     */
    interface CropListInterface {
        fun onClickCrop(cropData: UserCrops.Result)
    }
}
