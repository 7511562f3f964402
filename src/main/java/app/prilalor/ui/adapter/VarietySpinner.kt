package app.prilalor.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.prilalor.R
import app.prilalor.ui.model.CropVarieties

/**
 * Spinner adapter in which each row shows both the numeric id and the title of a variety.
 */
class VarietySpinner(val context: Context, var dataSource: MutableList<CropVarieties.Result>) : BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val view: View
        val holder: ItemHolder

        /* check for reusable view*/
        if (convertView == null) {
            /* no reusable view, inflate new*/
            view = inflater.inflate(R.layout.custom_spinner, parent, false)
            /* give the view a holder with references to the views we need to modify */
            holder = ItemHolder(view)
            // The holder is kept on the tag so reused rows skip the findViewById lookups.
            view.tag = holder
        } else {
            /* we have a reusable view, so extract the holder, which gives us references to the views*/
            view = convertView
            // Every convertView is expected to come from this method; a view tagged otherwise
            // fails the cast.
            holder = view.tag as ItemHolder
        }

        /* set values into the widgets associated with our view*/
        holder.id.text = dataSource[position].id.toString()
        holder.label.text = dataSource[position].title

        return view
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    /**
     * Row ids are positions, not variety ids, so they shift if dataSource is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Both ids must exist in custom_spinner; a missing one throws while the holder is built.
     */
    private class ItemHolder(row: View?) {
        val id: TextView = row?.findViewById<TextView>(R.id.crop_category_id)!!
        val label: TextView = row?.findViewById<TextView>(R.id.crop_category_text)!!
    }

}
