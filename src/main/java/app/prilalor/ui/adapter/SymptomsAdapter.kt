/*
 * Shows crop symptoms as cards in a RecyclerView. Each row inflates item_crop_kit_types, loads the
 * symptom image with Glide, shows the symptom's reason as its label, and hands the tapped symptom
 * back through DiseasesKitInterface. Rows read the list by position only; the adapter never
 * changes it.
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

class SymptomsAdapter(val context: FragmentActivity?, val cropTypeList: MutableList<CropSymptoms.Symptoms>, private val diseasesInterface: DiseasesKitInterface) :
    RecyclerView.Adapter<SymptomsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivCropImage: ImageView = itemView.findViewById(R.id.ivCropImage)
        /**
         * Nullable, so a layout without tvCropName still binds; the text is then just not set.
         */
        val tvCropName: TextView? = itemView.findViewById(R.id.tvCropName)
        val cardCrop : CardView = itemView.findViewById(R.id.cardCrop)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_crop_kit_types, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cropData = cropTypeList?.get(position)!!
        // With no activity, Glide is not called and the image view keeps whatever it held before.
        if (context != null) {
            Glide.with(context).load(cropData.image).dontTransform().into(holder.ivCropImage)
        }
        // The label shows the reason field, not a crop name.
        holder.tvCropName?.text = cropData.reason


        // The listener is set again on every bind, so a recycled card reports the item now at its
        // position.
        holder.cardCrop.setOnClickListener {
            diseasesInterface.onClickCropKit(cropData)
        }


    }

    override fun getItemCount(): Int {
        return cropTypeList?.size!!
    }


    interface DiseasesKitInterface {
        fun onClickCropKit(cropData: CropSymptoms.Symptoms)
    }
}
