/*
 * Feeds a spinner with crop categories, showing each entry's id and title in the custom_spinner
 * layout. getView reuses convertView when given and keeps the looked-up TextViews in the view's
 * tag, so findViewById runs only when a row is first inflated.
 */
package app.prilalor.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.prilalor.R
import app.prilalor.ui.model.CropTypes

class CropCategorySpinner(
    val context: Context,
    var dataSource: List<CropTypes.Result>
) :
    BaseAdapter() {
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    /**
     * The row position is returned as the id, not the category's own id field.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ItemHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.custom_spinner, parent, false)
            holder = ItemHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ItemHolder
        }
        holder.id.text = dataSource[position].id.toString()
        holder.label.text = dataSource[position].title
        return view
    }

    /**
     * Both lookups use !!, so a null row or a layout missing either TextView throws
     * NullPointerException when the holder is built.
     */
    private class ItemHolder(row: View?) {
        val id: TextView = row?.findViewById(R.id.crop_category_id)!!
        val label: TextView = row!!.findViewById(R.id.crop_category_text)
    }
}
