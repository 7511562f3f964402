/*
 * Shows a list of image URLs, each loaded into its row with Glide. Tapping an image navigates the
 * `nav_host_fragment` controller to `navigation_imageview`, passing that URL under "crops_img".
 */
package app.prilalor.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import com.bumptech.glide.Glide

class ImageDetailAdapter(
        val context: FragmentActivity?,
        val cropTypeList: List<String>
) : RecyclerView.Adapter<ImageDetailAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage = itemView.findViewById<ImageView>(R.id.ivImage)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_images, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With no activity, the image is not loaded but the row still binds.
        if (context != null) {
            Glide.with(context).load(cropTypeList[position]).into(holder.ivImage)
        }
        holder.ivImage.setOnClickListener {
            // Concatenating with an empty string makes the value a String in the bundle.
            val bundle = bundleOf("crops_img" to "" + cropTypeList[position])
            if (context != null) {
                // `findNavController` throws `IllegalStateException` if that view has no
                // NavController.
                context.findNavController(R.id.nav_host_fragment)?.let {
                    it.navigate(R.id.navigation_imageview, bundle)
                };
            }
        }
    }

    override fun getItemCount(): Int {
        return cropTypeList.size
    }
}
