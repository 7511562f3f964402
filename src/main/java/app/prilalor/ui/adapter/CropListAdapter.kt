/*
 * Shows crop types in a RecyclerView, one card per entry, and hands the tapped entry back to the
 * caller through CropListInterface. onCreateViewHolder inflates an item_crop_types row, and
 * ViewHolder looks up its views once. onBindViewHolder then fills the image, the name and the
 * name's background from the entry at that position. The list is nullable in the constructor but
 * is dereferenced with !! for counting and binding, so it must be set before the RecyclerView
 * queries the adapter.
 */
package app.prilalor.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.model.CropList
import com.bumptech.glide.Glide

class CropListAdapter(
    val context: FragmentActivity?,
    val cropTypeList: List<CropList.Result>?,
    private val cropListInterface: CropListInterface
) : RecyclerView.Adapter<CropListAdapter.ViewHolder>() {

    interface CropListInterface {
        fun onClickCrop(cropData: CropList.Result)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_crop_types, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cropData = cropTypeList!![position]
        if (context != null)
            // When no activity was given, the load is skipped, so a recycled row keeps whatever
            // image it showed before.
            Glide.with(context).load(cropData.image).into(holder.ivCropImage)
        if (holder.tvCropName != null) {
            holder.tvCropName!!.text = cropData.crop
        }
        // bg_color goes through Color.parseColor, so it must be a form that method accepts, such
        // as "#RRGGBB" or a named colour; any other string makes it throw IllegalArgumentException
        // during binding.
        holder.tvCropName?.setBackgroundColor(Color.parseColor(cropData.bg_color))

        holder.cardCrop.setOnClickListener { v: View? ->
            cropListInterface.onClickCrop(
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
         * tvCropName is nullable, so a row layout without that id still binds, just without a
         * name.
         */
        val tvCropName: TextView? = itemView.findViewById(R.id.tvCropName)
        val cardCrop: CardView = itemView.findViewById(R.id.cardCrop)
    }
}
