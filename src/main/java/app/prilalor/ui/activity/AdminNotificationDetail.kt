/*
 * Shows one admin notification passed in through intent extras: a title, a time, an HTML body with
 * tappable links, and an image loaded by Glide. The stored language is applied before the layout
 * is inflated. Tapping the image opens ImageViewFragment over the screen with the same image
 * string.
 */
package app.prilalor.ui.activity

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.prilalor.R
import app.prilalor.ui.Utils.TouchImageView
import app.prilalor.ui.fragments.ImageViewFragment
import app.prilalor.utils.SharedPrefsManager

import com.bumptech.glide.Glide
import com.google.android.material.textview.MaterialTextView

import java.util.Locale

class AdminNotificationDetail : AppCompatActivity() {
    /**
     * Filled from the intent extras in onCreate, and shown on screen; the image string is also
     * handed on to the full-screen fragment.
     */
    var notificationtitle:String = ""
    var notificationcontent:String = ""
    var notificationtime:String = ""
    var notificationimage:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val selectedlang = SharedPrefsManager.getInstance().getString("language")

        //setting app language with selected language locale
        val locale = Locale(selectedlang)
        Locale.setDefault(locale)
        val resources = this.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
        // Inflated once the locale is set, so the layout's own texts are in the chosen language.
        setContentView(R.layout.activity_admin_notification_detail)

        // A missing extra or extras bundle gives null here, and toString() turns it into the text
        // "null", so these fields never hold null.
        notificationtitle = intent.extras?.getString("notification_title").toString()
        notificationcontent = intent.extras?.getString("notification_content").toString()
        notificationtime = intent.extras?.getString("notification_time").toString()
        notificationimage = intent.extras?.getString("notification_image").toString()

        Log.e ("TAG", "title==== $notificationtitle")
        Log.e ("TAG", "content=== $notificationcontent")
        Log.e ("TAG", "time=== $notificationtime")
            Log.e ("TAG", "image==== $notificationimage")

        findViewById<MaterialTextView>(R.id.textnotificationtitle).text = notificationtitle
        // The body is parsed as HTML; API 24 and later take the compact mode flag, while older
        // versions only have the one-argument form.
        findViewById<MaterialTextView>(R.id.textnotificationdescription).text = if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            Html.fromHtml(notificationcontent, Html.FROM_HTML_MODE_COMPACT)
        }else{
            Html.fromHtml(notificationcontent)
        }
        // LinkMovementMethod lets the links produced by the HTML parse respond to taps.
        findViewById<MaterialTextView>(R.id.textnotificationdescription).movementMethod = LinkMovementMethod.getInstance()

        findViewById<MaterialTextView>(R.id.textnotificationtime).text = notificationtime

        // default_crop is shown while the image string is loading.
        Glide.with(this).load(notificationimage).placeholder(R.drawable.default_crop).into(findViewById<TouchImageView>(R.id.shownotiimage))

        findViewById<ImageView?>(R.id.ivback)!!.setOnClickListener {
            finish()
        }

        findViewById<TextView?>(R.id.tv1)!!.text = getString(R.string.admin_notification)

        // Each tap adds another ImageViewFragment into container rl, passing the image string
        // under the key crops_img; nothing is replaced or put on the back stack.
        findViewById<TouchImageView>(R.id.shownotiimage).setOnClickListener{
            val fr = ImageViewFragment()
            val args = Bundle()
            args.putString("crops_img", notificationimage)
            fr.arguments = args
            supportFragmentManager.beginTransaction().add(R.id.rl, fr).commit()
        }
    }
}
