/*
 * Records on the fragment the soil-type id that matches the spinner position; nothing changes when
 * the selection clears.
 */
package app.prilalor.ui.fragments

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener

class SoilTypeSelectionListener(private val expertAdviceFragment: ExpertAdviceFragment,
                                private val typeOfSollIdList: ArrayList<String>) :
    OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View,
        position: Int,
        id: Long
    ) {
        // Requires the id list to match the spinner's entries index for index; a shorter list
        // throws.
        expertAdviceFragment.selected_type_of_soll_id = typeOfSollIdList[position]
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

}
