/*
 * Shows crops as rows with an image and a name, and reacts to taps in one of two ways depending on
 * `page`. When `page` is "fav", a tap replaces the nav host content with a `CropDetailFragment`
 * built from that crop. On any other page, a tap toggles the crop's `selectedCrop` flag (1
 * selected, 0 not), with at most 10 crops selected at once, and reports the selected ids through
 * `CropListInterface`. The flags stored on the shared `Result` objects hold the selection state.
 * `getSelected` rebuilds the id list from those flags whenever it is needed.
 */
package app.prilalor.ui.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.AppController
import app.prilalor.R
import app.prilalor.ui.fragments.CropDetailFragment
import app.prilalor.ui.model.CropList
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

class HomeCropListAdapter(
        val context: FragmentActivity?,
        val cropTypeList: ArrayList<CropList.Result>?,
        private val cropListInterface: CropListInterface,
        private val page: String
) : RecyclerView.Adapter<HomeCropListAdapter.ViewHolder>() {

    /**
     * Reassigned to a new list on every `getSelected` call, so the adds and removes made in the
     * click handler are replaced by the next rebuild.
     */
    var cropSelectedList: ArrayList<Int> = arrayListOf()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCropImage = itemView.findViewById<ImageView>(R.id.ivCropImage)
        val tvCropName = itemView.findViewById<TextView>(R.id.tvCropName)
        val rvCropBackground: RelativeLayout = itemView.findViewById(R.id.rvCropBackground)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_crops, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // `cropTypeList` must be non-null here and in `getItemCount`, or `!!` throws.
        val result = cropTypeList!![position]
        if (context != null) {
            Glide.with(context).load(result.image).into(holder.ivCropImage)
        }
        holder.tvCropName?.text = result.crop

        // On the "fav" page the background is never set, so no highlight is shown there.
        if (page.trim() != "fav") {
            // Setting the background in both branches clears a highlight left on a recycled row; a
            // null flag counts as unselected here.
            if (result.selectedCrop == 1) {
                holder.rvCropBackground.background = context?.getDrawable(R.drawable.field_green_selecter)
            } else {
                holder.rvCropBackground.background = null
            }
        }

        // Favourites open the crop detail; otherwise the click toggles the selection (at most 10 crops)
        holder.rvCropBackground.setOnClickListener {
            // The comparison trims `page` first, so " fav " also opens the detail.
            if (page.trim() == "fav") {
                val crop = cropTypeList!![position]
                val fragment: CropDetailFragment = CropDetailFragment()
                // `bundleOf` throws `IllegalArgumentException` if `crop` is not a type a Bundle
                // can hold, such as Parcelable or Serializable.
                fragment.arguments = bundleOf("crops_id" to crop.id.toString(),
                        "crops_img" to crop.image,
                        "crops_name" to crop.crop,
                        "crops_data" to crop,
                        "page" to page)
                context!!.supportFragmentManager.beginTransaction().replace(R.id.nav_host_fragment, fragment).commit()
            } else {
                // Any value other than 0, including null, counts as selected, so a tap on it
                // clears the flag.
                if (result.selectedCrop != 0) {
                    result.selected = false
                    result.selectedCrop = 0
                    holder.rvCropBackground.background = null
                    cropSelectedList.remove(result.id)
                } else if (getSelected(cropTypeList!!).size < 10) {
                    holder.rvCropBackground.background = context?.getDrawable(R.drawable.field_green_selecter)
                    cropSelectedList.add(result.id)
                    result.selected = true
                    result.selectedCrop = 1
                } else {
                    // At the limit no flag changes, but the row is still rebound and the callback
                    // still fires with the unchanged list.
                    showAlert()
                }
                cropTypeList!![position] = result
                // Rebinding reapplies the background from the updated flag.
                notifyItemChanged(position)
                // The listener receives the list freshly rebuilt from the flags after this tap.
                cropListInterface.onClickCrops(getSelected(cropTypeList))
                Log.e("selectedCrops", "" + AppController.gson?.toJson(getSelected(cropTypeList)))
            }
        }
    }

    override fun getItemCount(): Int {
        return cropTypeList!!.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Receives the ids of all crops whose flag is 1, in list order.
     */
    interface CropListInterface {
        fun onClickCrops(cropData: ArrayList<Int>)
    }

    /**
     * Collects the ids of items whose `selectedCrop` is exactly 1. For example, flags [1, 0, 1]
     * with ids [5, 7, 9] give [5, 9].
     */
    private fun getSelected(cropTypeList: ArrayList<CropList.Result>): ArrayList<Int> {
        cropSelectedList = ArrayList()
        for (i in 0 until cropTypeList.size) {
            if (cropTypeList[i].selectedCrop != null && cropTypeList[i].selectedCrop == 1) {
                cropSelectedList.add(cropTypeList[i].id)

            }
        }
        return cropSelectedList
    }

    /**
     * Shows the max-selection message in a custom layout. The dialog cannot be dismissed by an
     * outside touch, and the OK button closes it.
     */
    private fun showAlert() {
        val li = LayoutInflater.from(context)
        val promptsView: View = li.inflate(R.layout.alert_info_dialog, null)
        val alertDialog = context?.let { AlertDialog.Builder(it).setView(promptsView) }
        val textView = promptsView.findViewById<TextView>(R.id.dialogNameEt)
        textView.text = context?.getString(R.string.hint_max_item_selection)
        val alertD = alertDialog?.show()
        alertD?.setCanceledOnTouchOutside(false)
        // A transparent window background lets the layout's own background show.
        alertD?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val okBtn = promptsView.findViewById<MaterialButton>(R.id.dialOkayBtn)
        okBtn.setOnClickListener {
            alertD?.dismiss()
        }
    }

}
