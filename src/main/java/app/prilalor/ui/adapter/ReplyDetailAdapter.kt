/*
 * Lists the replies to an expert-advice entry, with one item_replies row per reply showing its
 * creation date, the replier's name and the reply text. The reply list is fixed when the adapter
 * is built, and each bind reads the entry at its position directly.
 */
package app.prilalor.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.model.ExpertAdviceDetail

class ReplyDetailAdapter(
    val context: FragmentActivity?,
    val cropTypeList:List<ExpertAdviceDetail.Replies>
) : RecyclerView.Adapter<ReplyDetailAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.tvDate.text = cropTypeList[position].created_at
        // The "Reply By : " prefix is a hard-coded string, not a string resource, so it is never
        // localized.
        holder.tvReplyBy.text = "Reply By : ${cropTypeList[position].replied_by.name}"
        holder.tvReply.text =  cropTypeList[position].reply

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =  LayoutInflater.from(parent.context)
                .inflate(R.layout.item_replies, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return cropTypeList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvReply: TextView = itemView.findViewById(R.id.tvReply)
        val tvReplyBy: TextView = itemView.findViewById(R.id.tvReplyBy)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
    }
    }
