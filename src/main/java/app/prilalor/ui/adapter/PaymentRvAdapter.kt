/*
 * Lists payment records, one recycler_amount_layout row each, showing the creation date and five
 * amounts prefixed with a currency string from resources. Each row's download icon is visible only
 * when the record's bill is non-empty. Tapping the icon starts DownloadPdfTask with the bill and
 * the extension taken from its text.
 */
package app.prilalor.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.Utils.DownloadPdfTask
import app.prilalor.ui.model.PaymentModel
import com.google.android.material.textview.MaterialTextView

class PaymentRvAdapter(
    val list: ArrayList<PaymentModel.Result.Payment>,
    val context: Context
) :
    RecyclerView.Adapter<PaymentRvAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: MaterialTextView = itemView.findViewById(R.id.tvDate)
        val tvBuyValue: MaterialTextView = itemView.findViewById(R.id.tvBuyValue)
        val tvDiscountAmount: MaterialTextView = itemView.findViewById(R.id.tvDiscountAmount)
        val tvPaidAmount: MaterialTextView = itemView.findViewById(R.id.tvPaidAmount)
        val tvRemainAmount: MaterialTextView = itemView.findViewById(R.id.tvRemainAmount)
        val tvExtraAmount: MaterialTextView = itemView.findViewById(R.id.tvExtraAmount)
        val imgDownload: ImageView = itemView.findViewById(R.id.imgDownload)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.recycler_amount_layout, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.tvDate.text = list[position].created_at
        // The leading "" makes the expression a String, so the CharSequence from getText can be
        // appended. The discount and purchase amounts use R.string.rs, while the paid, remaining
        // and extra amounts use R.string.Rs.
        holder.tvDiscountAmount.text = "" + context.getText(R.string.rs) + list[position].discount_amount
        holder.tvPaidAmount.text = "" + context.getText(R.string.Rs) + list[position].paid_amount
        holder.tvRemainAmount.text = "" + context.getText(R.string.Rs) + list[position].remaining_amount
        holder.tvExtraAmount.text = "" + context.getText(R.string.Rs) + list[position].extra_amount
        holder.tvBuyValue.text = "" + context.getText(R.string.rs) + list[position].purchase_amount

        // INVISIBLE keeps the icon's space in the layout, unlike GONE. Both branches are set
        // because recycled holders keep the previous row's visibility.
        if (list[position].bill.isNotEmpty()) {
            holder.imgDownload.visibility = View.VISIBLE
        } else {
            holder.imgDownload.visibility = View.INVISIBLE
        }

        // The click checks again that the bill is non-empty before starting the download, matching
        // the visibility rule above.
        holder.imgDownload.setOnClickListener {
            if (list[position].bill.isNotEmpty()) {
                // The extension is the text after the last dot, or empty when there is no dot,
                // e.g. a bill ending in report.pdf gives pdf.
                val ext = list[position].bill.substringAfterLast('.', "")
                DownloadPdfTask(context, list[position].bill, ext) {}
            }


        }


    }

    override fun getItemCount(): Int {
        return list.size
    }
}
