/*
 * Lists crop diseases as rows of image and title, and hands the tapped disease to the
 * CropBimariInterface supplied by the caller. onCreateViewHolder inflates item_crop_bimari_types,
 * the ViewHolder looks up its three views once, and onBindViewHolder fills them from cropTypeList
 * by position. Images load through Glide only when the activity reference is non-null.
 */
package app.prilalor.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.model.CropDiseasesKit
import com.bumptech.glide.Glide

class CropBimariAdapter(
    val context: FragmentActivity?,
    val cropTypeList: List<CropDiseasesKit.Diseases>,
    private val cropBimariInterface: CropBimariInterface

) : RecyclerView.Adapter<CropBimariAdapter.ViewHolder>() {


    /**
     * Implemented by the host to react to a row tap; it receives the full Diseases item of that
     * row.
     */
    interface CropBimariInterface {
        fun onClickCrop(cropData: CropDiseasesKit.Diseases)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_crop_bimari_types, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val diseases = cropTypeList[position]
        context?.let {
            Glide.with(
                it
            ).load(diseases.image).dontTransform().into(holder.ivCropImage)
        }
        // tvCropName is nullable, so if the layout has no such view the title is skipped rather
        // than failing.
        holder.tvCropName?.text = diseases.title
        // The listener is reset on every bind so a recycled row reports the item now bound to it,
        // not the earlier one.
        holder.rvCropBimari.setOnClickListener {
            cropBimariInterface.onClickCrop(diseases)
        }

    }

    override fun getItemCount(): Int {
        return cropTypeList.size

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCropImage: ImageView
        val tvCropName: TextView?
        val rvCropBimari: RelativeLayout

        init {
            ivCropImage = itemView.findViewById(R.id.ivCropType)
            tvCropName = itemView.findViewById(R.id.tvCropName)
            rvCropBimari = itemView.findViewById(R.id.rvCropBimari)


        }
    }
}
