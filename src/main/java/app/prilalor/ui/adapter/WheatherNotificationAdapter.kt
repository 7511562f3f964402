/*
 * Binds weather notification entries into RecyclerView rows. onCreateViewHolder inflates
 * item_notification_details, and onBindViewHolder fills in the title, the creation time and a
 * Glide-loaded image. A tap on a row is forwarded to the Listner supplied by the host. The list
 * parameter is nullable, but both the count and binding unwrap it with !!, so the adapter needs a
 * non-null list.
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
import app.prilalor.ui.model.WheatherNotificationModel
import com.bumptech.glide.Glide

class WheatherNotificationAdapter(val context: Context, val notificationList: MutableList<WheatherNotificationModel.Result>?, private val listner: Listner) : RecyclerView.Adapter<WheatherNotificationAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
       val notificationimage : ImageView = itemView.findViewById(R.id.imageview_notification_photo)
        /**
         * Both text views are nullable, so a layout lacking either id still binds; that field is
         * then skipped.
         */
        val tvnotificationtitle :TextView? = itemView.findViewById(R.id.tv_notification_title)
        val tvnotificationtime :TextView? = itemView.findViewById(R.id.tv_notification_time)
  }

    interface Listner{
        fun Clickitem( notificationData: WheatherNotificationModel.Result)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification_details, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val notificationData = notificationList?.get(position)!!
        holder.tvnotificationtitle?.text = notificationData.title
        // created_at is shown exactly as received, with no date formatting.
        holder.tvnotificationtime?.text =notificationData.created_at

        // If the image fails to load, default_crop is shown instead; dontTransform keeps Glide
        // from cropping or scaling it to the view.
        Glide.with(context)
            .load(notificationData.image)
            .error(R.drawable.default_crop)
            .dontTransform()
            .into(holder.notificationimage)

        // The listener is attached to the whole row and replaced on each bind, so a recycled row
        // passes the current entry.
        holder.itemView.setOnClickListener {
            listner.Clickitem(notificationData)
        }

    }

    override fun getItemCount(): Int {
        // The count comes straight from the list, so rows match entries one to one.
        return notificationList?.size!!
    }
}
