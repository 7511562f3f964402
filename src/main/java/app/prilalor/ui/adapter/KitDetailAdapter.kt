/*
 * Shows disease kit items as cards with an image and a title. A tap on a card passes that item to
 * `DiseasesKitInterface`, so what happens next is up to the caller. The list must be non-null,
 * because both binding and `getItemCount` use `!!` on it.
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

class KitDetailAdapter(
    val context: FragmentActivity?,
    val cropTypeList: List<CropDiseasesKit.Items>?,
    private val diseasesInterface: DiseasesKitInterface
) : RecyclerView.Adapter<KitDetailAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCropImage = itemView.findViewById<ImageView>(R.id.ivCropImage)
        val tvCropName = itemView.findViewById<TextView>(R.id.tvCropName)
        val cardCrop = itemView.findViewById<CardView>(R.id.cardCrop)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_crop_kit_types, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = cropTypeList!![position]
        if (context != null) {
            // `dontTransform` makes Glide skip the transformation it would otherwise apply from
            // the `ImageView` scale type.
            Glide.with(context).load(result.image).dontTransform().into(holder.ivCropImage)
        }
        holder.tvCropName?.text = result.title

        holder.cardCrop.setOnClickListener {
            // The item captured at bind time is the one sent, so the list should not change
            // without the adapter being notified.
            diseasesInterface.onClickCropKit(result)
        }
    }

    /**
     * Implemented by the screen that owns this adapter to react to a chosen kit item.
     */
    interface DiseasesKitInterface {
        fun onClickCropKit(cropData: CropDiseasesKit.Items)
    }

    override fun getItemCount(): Int {
        return cropTypeList!!.size
    }
}
