/*
 * Lists disease-kit entries in a RecyclerView as cards showing an image and a title, and sends the
 * tapped entry back through DiseasesKitInterface. Rows are inflated from item_crop_kit_types,
 * their views are cached in ViewHolder, and onBindViewHolder fills them for each position. The
 * list is nullable in the constructor but is dereferenced with !! for counting and binding, so it
 * must be set before the RecyclerView queries the adapter.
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
import app.prilalor.ui.model.CropDiseasesKit
import com.bumptech.glide.Glide

class DiseasesAdapter(
    val context: FragmentActivity?,
    val cropTypeList: List<CropDiseasesKit.DiseasesItems>?,
    private val diseasesInterface: DiseasesKitInterface
) : RecyclerView.Adapter<DiseasesAdapter.ViewHolder>() {

    interface DiseasesKitInterface {
        fun onClickCropKit(cropData: CropDiseasesKit.DiseasesItems)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_crop_kit_types, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cropData = cropTypeList!![position]
        if (context != null)
            // dontTransform stops Glide from applying its own transformation based on the
            // ImageView's scale type while loading. The view's scaleType still governs how the
            // loaded image is displayed.
            Glide.with(context).load(cropData.image).dontTransform().into(holder.ivCropImage)
        if (holder.tvCropName != null) {
            holder.tvCropName!!.text = cropData.title
        }

        // The listener captures this position's entry and is replaced on every bind, so a recycled
        // card reports the item it now shows.
        holder.cardCrop.setOnClickListener { v: View? ->
            diseasesInterface.onClickCropKit(
                cropData
            )
        }
    }

    override fun getItemCount(): Int {
        return cropTypeList!!.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCropImage: ImageView = itemView.findViewById(R.id.ivCropImage)
        /**
         * tvCropName is nullable, so a layout without that id still binds, just without a title.
         */
        val tvCropName: TextView? = itemView.findViewById(R.id.tvCropName)
        val cardCrop: CardView = itemView.findViewById(R.id.cardCrop)
    }
}
