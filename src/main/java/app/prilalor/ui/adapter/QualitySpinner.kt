/*
 * Feeds CropQuality.Result items to a spinner, with each row showing the item's id and title from
 * the custom_spinner layout. Rows are recycled through convertView. An ItemHolder is stored in
 * each new row's tag, so its two TextViews are looked up only once per inflated view.
 */
package app.prilalor.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import app.prilalor.R
import app.prilalor.ui.model.CropQuality

class QualitySpinner(
    val context: Context,
    var dataSource: List<CropQuality.Result>

) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        val view: View
        val viewHolder: ItemHolder

        if (convertView == null) {
            view = this.inflater.inflate(R.layout.custom_spinner, parent, false)
            viewHolder = ItemHolder(view)
            view.tag = viewHolder
        } else {
            view = convertView
            // A recycled view always came from this method, so its tag is an ItemHolder.
            viewHolder = view.tag as ItemHolder
        }
        // The id is shown with toString, so a numeric id appears as its decimal text.
        viewHolder.id.text = dataSource[position].id.toString()
        viewHolder.label.text = dataSource[position].title

        return view
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        // The position is used as the item id, not the Result's own id.
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    private class ItemHolder(row: View?) {
        val id: TextView = row?.findViewById(R.id.crop_category_id) as TextView
        val label: TextView = row?.findViewById(R.id.crop_category_text) as TextView
    }
}
