/*
 * Shows notifications as three swipeable tabs (agricultural news, farm training and weather news),
 * each a fragment held by NotificationAdapter, after switching the app's locale to the stored
 * language.
 */
package app.prilalor.ui.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.prilalor.R
import app.prilalor.ui.adapter.NotificationAdapter
import app.prilalor.ui.fragments.AgricultureFragment
import app.prilalor.ui.fragments.FarmersFragment
import app.prilalor.ui.fragments.WeatherNewFragment
import app.prilalor.utils.SharedPrefsManager
import com.google.android.material.tabs.TabLayout
import java.util.Locale

@Suppress("DEPRECATION")
class NotificationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        // The locale changes only after the layout is inflated, so it applies to strings read from
        // resources below, such as the tab titles and the heading.
        val language=SharedPrefsManager.getInstance().getString("language")
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
        val adapter= NotificationAdapter(supportFragmentManager)
        adapter.addFragment(AgricultureFragment(), resources.getString(R.string.agricultural_news))
        adapter.addFragment(FarmersFragment(), resources.getString(R.string.farm_training))
        adapter.addFragment(WeatherNewFragment(), resources.getString(R.string.weather_news))
        val viewPager: ViewPager = findViewById(R.id.viewPager)
        viewPager.adapter=adapter
        val tabLayout: TabLayout = findViewById(R.id.tabs)
        // setupWithViewPager makes one tab per adapter page, in the order the pages were added,
        // and keeps tab and page selection in step.
        tabLayout.setupWithViewPager(viewPager)

        // The back icon only closes this screen.
        val back:ImageView=findViewById(R.id.ivback)
        back.setOnClickListener{
            finish()
        }
        val heading:TextView=findViewById(R.id.tv1)
        heading.text= getString(R.string.Notification)
    }
}
