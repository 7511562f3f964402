/*
 * Backs a RecyclerView of notification rows inflated from item_notification, one for each entry of
 * masterList. onCreateViewHolder inflates a row, and ViewHolder resolves its image, text, button,
 * nested list and service card views once so later binding can reuse them. getItemCount treats a
 * null masterList as zero rows. The nested EducationInterface defines a view-profile callback
 * taking a MasterData.Response, and the adapter keeps one implementation in jobInterface.
 */
package app.prilalor.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.model.MasterData

class NotificationListAdapter(
    val context: FragmentActivity?,
    val masterList: List<MasterData.Response>?,
    private val jobInterface: EducationInterface
) : RecyclerView.Adapter<NotificationListAdapter.ViewHolder>() {
    /**
     * All lookups are nullable, so any id missing from item_notification leaves that field null
     * rather than failing while the holder is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivUserImg: ImageView? = itemView.findViewById(R.id.ivUserImg)
        val tvUserName: TextView? = itemView.findViewById(R.id.tvUserName)
        val tvLocation: TextView? = itemView.findViewById(R.id.tvLocation)
        val tvDiscription: TextView? = itemView.findViewById(R.id.tvDiscription)

        val btViewProfile: Button? = itemView.findViewById(R.id.btViewProfile)

        val recyclerList: RecyclerView? = itemView.findViewById(R.id.recyclerList)
        val llOfficeServices: LinearLayout? = itemView.findViewById(R.id.llOfficeServices)
        val cardOfficeServices: CardView? = itemView.findViewById(R.id.cardOfficeServices)
        val llTravelToClient: LinearLayout? = itemView.findViewById(R.id.llTravelToClient)
        val cardTravelToClient: CardView? = itemView.findViewById(R.id.cardTravelToClient)
        val llOfferRemoteServices: LinearLayout? = itemView.findViewById(R.id.llOfferRemoteServices)
        val cardOfferRemoteServices: CardView? = itemView.findViewById(R.id.cardOfferRemoteServices)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_notification,
                parent,
                false
            )
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // With a null masterList the count is 0, so the RecyclerView shows no rows instead of
        // throwing.
        return masterList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }

    /**
     * Contract for reacting to a view-profile action on a row, receiving that row's
     * MasterData.Response.
     */
    interface EducationInterface {
        fun onClickViewProfile(jobsData: MasterData.Response)
    }

}
