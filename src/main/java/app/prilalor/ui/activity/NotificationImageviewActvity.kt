/*
 * Shows one image from the address string in the "crops_img" extra, loaded with Glide without size
 * transformations.
 */
package app.prilalor.ui.activity

import android.os.Bundle
import app.prilalor.R
import app.prilalor.ui.Utils.TouchImageView
import com.bumptech.glide.Glide

class NotificationImageviewActvity : BaseActivity() {
    var cropImage = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_image_view)
        // A missing extra becomes the text "null", whose load fails and shows default_crop
        // instead.
        cropImage = intent.getStringExtra("crops_img").toString()
        Glide.with(this).load(cropImage).error(R.drawable.default_crop).dontTransform().into(
            findViewById<TouchImageView>(R.id.ivBanner)
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

}
