/*
 * Shows expert-advice entries as cards with the crop image, description, serial number, crop name
 * and creation time. A tapped card hands its entry back through ExpertInterface. The list is
 * non-null and indexed directly, so its size is the row count.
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
import app.prilalor.ui.model.ExpertAdviceList

import com.bumptech.glide.Glide

class ExpertListAdapter(
        val context: FragmentActivity?,
        val cropTypeList: List<ExpertAdviceList.Result>,
        private val expertInterface: ExpertInterface

) : RecyclerView.Adapter<ExpertListAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = cropTypeList[position]
        // The image loads only when a context is present, and dontTransform stops Glide from
        // applying a transformation when it puts the image into the view.
        context?.let {
            Glide.with(it)
                    .load(data.crop.image)
                    .dontTransform()
                    .into(holder.ivCropImage)
        }
        holder.tvDescription?.text = data.description
        // With id 7, the text is the serial_num string followed by " - 7".
        holder.tvId?.text = "${context?.resources?.getString(R.string.serial_num)}${" - "}${data.id}"
        // The crop title is shown with one leading space.
        holder.tvCropName?.text = " ${data.crop.title}"
        holder.tvDate?.text = data.created_at
        // The listener is replaced on each bind and captures this row's data, so a recycled card
        // reports the entry it now shows.
        holder.cardExpertAdvice.setOnClickListener {
            expertInterface.onClickAdvice(data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_expert_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return cropTypeList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDescription = itemView.findViewById(R.id.tvDescription) as TextView
        val tvId = itemView.findViewById(R.id.tvId) as TextView
        val tvCropName = itemView.findViewById(R.id.tvCropName) as TextView
        val tvDate = itemView.findViewById(R.id.tvDate) as TextView
        val cardExpertAdvice = itemView.findViewById(R.id.cardExpertAdvice) as CardView
        val ivCropImage = itemView.findViewById(R.id.ivCropImage) as ImageView
    }

    /**
     * Implemented by whoever builds the adapter; it receives the whole result of the tapped card.
     */
    interface ExpertInterface {
        fun onClickAdvice(expData: ExpertAdviceList.Result)
    }
}
