/*
 * Shows crop symptom results as cards with an image and a title. A tap on a card passes that
 * result to `CropBimariInterface`, leaving the follow-up action to the caller. The list is
 * non-nullable, and its size sets the row count.
 */
package app.prilalor.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.model.CropSymptoms
import com.bumptech.glide.Glide

class LakOfUrwarkAdapter(
        val context: FragmentActivity?,
        val cropTypeList: List<CropSymptoms.Result>,
        private val cropBimariInterface: CropBimariInterface,
) : RecyclerView.Adapter<LakOfUrwarkAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCropImage = itemView.findViewById<ImageView>(R.id.ivCropImage)
        val tvCropName = itemView.findViewById<TextView>(R.id.tvCropName)
        val cardCrop = itemView.findViewById<CardView>(R.id.cardCrop)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_crop_lack_of_urwark, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = cropTypeList[position]
        if (context != null) {
            // `dontTransform` makes Glide skip the transformation it would otherwise apply from
            // the `ImageView` scale type.
            Glide.with(context).load(result.image).dontTransform().into(holder.ivCropImage)
        }
        holder.tvCropName?.text = result.title

        holder.cardCrop.setOnClickListener {
            // Sends the result captured when this row was bound.
            cropBimariInterface.onClickCrop(result)
        }
    }

    /**
     * Implemented by the owning screen to react to a chosen symptom result.
     */
    interface CropBimariInterface {
        fun onClickCrop(cropData: CropSymptoms.Result)
    }

    override fun getItemCount(): Int {
        return cropTypeList.size
    }
}
