package app.prilalor.ui.adapter

import android.app.Activity
import android.widget.ArrayAdapter

import app.prilalor.R

/**
 * Spinner adapter for plain text items. Both the closed spinner and its drop-down list use
 * item_dropdown, whose root is the TextView tvDropdownItem, so a spinner's child 0 is that
 * TextView.
 */
class DropdownAdapter(activity: Activity, items: ArrayList<String>) :
    ArrayAdapter<String>(activity, R.layout.item_dropdown, R.id.tvDropdownItem, items)
