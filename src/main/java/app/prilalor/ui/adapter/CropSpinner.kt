/*
 * Supplies spinner rows for crop categories, each showing the category id and the crop name in the
 * custom_spinner layout. getView reuses a row when convertView is passed in, and keeps that row's
 * ItemHolder in the view's tag, so the views are looked up only when a row is first inflated. The
 * inflater is fetched in init from the given Context, which happens before the spinner can ask for
 * any row.
 */
package app.prilalor.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.prilalor.R
import app.prilalor.ui.model.CategoryCropType

class CropSpinner(
    val context: Context,
    var dataSource: List<CategoryCropType.Result>,
) :
    BaseAdapter() {
    private val inflater: LayoutInflater
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: ItemHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.custom_spinner, parent, false)
            vh = ItemHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = convertView.tag as ItemHolder
        }
        // The category id is written into a text view in the row, because getItemId below reports
        // only the position.
        vh.id.text = dataSource[position].id.toString()
        vh.label.text = dataSource[position].crop
        return view

    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        // Returns the row index rather than the category id, so selection callbacks that receive
        // an id get the position, for example 0 for the first category.
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    private class ItemHolder(row: View?) {
        val id: TextView = row?.findViewById<TextView>(R.id.crop_category_id) as TextView
        val label: TextView = row?.findViewById<TextView>(R.id.crop_category_text) as TextView
    }

    init {
        inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    }
}
