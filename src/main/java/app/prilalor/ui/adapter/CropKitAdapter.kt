/*
 * Lists crop kits as rows of image and title, and passes the tapped kit to the CropKitInterface
 * given by the caller. Rows are inflated from item_crop_kit and filled by position from
 * cropTypeList; Glide loads the image only when the activity reference is non-null. The holder
 * looks up the ids ivCropType, tvCropName and rvCropBimari, so item_crop_kit must define them.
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

class CropKitAdapter(
    val context: FragmentActivity?,
    val cropTypeList: List<CropDiseasesKit.Kits>,
    private val cropKitInterface: CropKitInterface

) : RecyclerView.Adapter<CropKitAdapter.ViewHolder>() {


    /**
     * The host implements this to handle a tap; it receives the whole Kits item for that row.
     */
    interface CropKitInterface {
        fun onClickCropKit(cropData: CropDiseasesKit.Kits)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_crop_kit, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val diseases = cropTypeList[position]
        context?.let {
            Glide.with(
                it
            ).load(diseases.image).dontTransform().into(holder.ivCropImage)
        }
        // A missing tvCropName in the layout leaves the title unset instead of throwing.
        holder.tvCropName?.text = diseases.title
        // Set on each bind so a recycled row reports its current kit.
        holder.rvCropBimari.setOnClickListener {
            cropKitInterface.onClickCropKit(diseases)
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
