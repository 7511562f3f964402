/*
 * Shows one crop image, taken from the crops_img argument and loaded by Glide into the banner view
 * without transformation, with default_crop as the error image.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.prilalor.R
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.fragment_image_view.view.*

class ImageViewFragment : Fragment() {
    lateinit var root: View
    var cropImage: String? = " "
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_image_view, container, false)
        // With no arguments, cropImage keeps its single-space default; with arguments that lack
        // the key, it becomes null.
        if (arguments != null) {
            cropImage = arguments?.getString("crops_img")
        }
        Glide.with(requireActivity()).load(cropImage).error(R.drawable.default_crop).dontTransform().into(root.ivBanner)
        return root
    }

}
