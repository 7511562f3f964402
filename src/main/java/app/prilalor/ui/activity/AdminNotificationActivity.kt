/*
 * Shows the three kinds of admin notification in a tabbed pager, each page rendering
 * server-supplied HTML in a WebView. onCreate applies the stored language to the resources, labels
 * the tabs, starts getAllNotification and links the TabLayout and ViewPager so each follows the
 * other. getAllNotification posts the vendor id to the backend, and on a "true" status builds a
 * SectionsPagerAdapter holding the three HTML strings. The adapter hands each string to a page
 * fragment, which keeps it in its arguments and loads it when its view is made. The pager has no
 * adapter, and so no pages, until that reply has been handled.
 */
package app.prilalor.ui.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.prilalor.R
import app.prilalor.ui.fragments.BaseFragment
import app.prilalor.utils.SharedPrefsManager
import app.prilalor.repository.WebService
import com.google.android.material.tabs.TabLayout
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class AdminNotificationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_notification)

        // The preferences singleton supplies the language here and the vendor id, language and
        // token in getAllNotification.
        var sharedPrefsManager: SharedPrefsManager = SharedPrefsManager.getInstance()

        val currentLanguage: String = sharedPrefsManager.getString("language")
        // The locale must be applied before any getString call below, or the tab labels and dialog
        // text would come from the previous locale; Locale.setDefault also changes the default for
        // the whole process.
        var locale: Locale = Locale(currentLanguage)
        Locale.setDefault(locale)
        var config: Configuration = resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)

        // The back arrow just closes this screen.
        findViewById<ImageView>(R.id.ivback).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv1).setText(getString(R.string.Notification))
        // getTabAt(...)!! requires the layout to declare at least three tabs; label order (news,
        // training, weather) must match the page order in SectionsPagerAdapter.getItem.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.setText(getString(R.string.agricultural_news))
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.setText(getString(R.string.farm_training))
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.setText(getString(R.string.weather_news))

        // Runs asynchronously: the listeners below are attached at once, and the pages only appear
        // when the reply sets the adapter.
        getAllNotification()

        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Passing false switches the page without the scroll animation.
                findViewById<ViewPager>(R.id.view_pager_welcome)
                    .setCurrentItem(tab.position, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        // This listener and the tab listener drive each other, keeping the selected tab index
        // equal to the current page index.
        findViewById<ViewPager>(R.id.view_pager_welcome).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Needs a tab for every page index the adapter reports, that is three.
                findViewById<TabLayout>(R.id.tabLayout).getTabAt(position)!!.select()
            }
        })
    }

    /**
     * Fetches all notification texts for the stored vendor and installs the pager adapter; the
     * progress dialog is dismissed on every path, including failure and parse errors.
     */
    fun getAllNotification() {
        val pd = ProgressDialog(this@AdminNotificationActivity)
        pd.setMessage(getString(R.string.please_wait))
        pd.show()

        // A fresh client is built for each call, sharing no connection pool with other requests.
        val client = OkHttpClient().newBuilder().build()
        // Multipart form body with the single field vendor_id read from preferences.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("vendor_id", SharedPrefsManager.getInstance().getString("vendorId"))
            .build()
        // X-localization carries the stored language, and Authorization sends the stored access
        // token exactly as saved, with no prefix added here.
        val request: Request = Request.Builder()
            .url(WebService.backendUrl + "getAllNotification").method("POST", body)
            .addHeader(
                "X-localization", SharedPrefsManager.getInstance().getString("language")
            )
            .addHeader(
                "Authorization",
                SharedPrefsManager.getInstance().getString("access_token")
            )
            .build()
        // enqueue returns at once and runs the callback on an OkHttp background thread, which is
        // why UI work below goes through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // The failure path only logs and closes the dialog; the user sees no message.
                    println("buildingList_result=" + e.message)
                    pd.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    pd.dismiss()
                    // The body is read fully into a string and trimmed; a missing body makes !!
                    // throw into the catch below.
                    val result = response.body!!.string().trim()
                    println("buildingList_result=$result")

                    // A reply that is not a JSON object throws here and lands in the catch below,
                    // which closes the dialog and shows the server error.
                    val jsonObject = JSONObject(result)

                    // optString yields "" for an absent key, and a JSON boolean true comes back as
                    // the string "true".
                    val status_string = jsonObject.optString("status")
                    val msgg = jsonObject.optString("message")

                    // Example: "status": true, "status": "TRUE" and "status": "true" all pass; a
                    // missing status gives "" and falls to the toast with the server message.
                    if (status_string.equals("true", ignoreCase = true)) {
                        // An absent key gives "", so that page loads an empty HTML document rather
                        // than failing.
                        val notificationNewsAndSchemes: String = jsonObject.optString("notification_news_and_schemes")
                        val notificationTranings: String = jsonObject.optString("notification_tranings")
                        val notificationWeather: String = jsonObject.optString("notification_weather")

                        runOnUiThread {
                            // A new adapter replaces any earlier one each time the call succeeds;
                            // the empty second argument is stored but never read by getItem.
                            var sectionsPagerAdapter: SectionsPagerAdapter =
                                SectionsPagerAdapter(
                                    getSupportFragmentManager(), "",
                                    notification_news_and_schemes = notificationNewsAndSchemes,
                                    notification_tranings = notificationTranings,
                                    notification_weather = notificationWeather
                                )
                            findViewById<ViewPager>(R.id.view_pager_welcome).setAdapter(sectionsPagerAdapter)
                        }

                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                this@AdminNotificationActivity,
                                "" + msgg,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    // Reached for non-JSON replies, a missing body or any other exception thrown
                    // while handling the response.
                    pd.dismiss()
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this@AdminNotificationActivity, getString(R.string.server_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Fixed three-page adapter that maps each position to one notification fragment; fm!! means a
     * null manager throws at construction.
     */
    class SectionsPagerAdapter
         /**
         * Constructor of SectionsPagerAdapter
         */(
            fm: FragmentManager?,
            notification_what_is_new: String?,
            notification_news_and_schemes: String?,
            notification_tranings: String?,
            notification_weather: String?
    ) :
        FragmentPagerAdapter(fm!!) {
        // Each field holds the HTML for one page; init overwrites these defaults, and any null
        // constructor argument throws there via !!.
        var notification_what_is_new = ""
        var notification_news_and_schemes = ""
        var notification_tranings = ""
        var notification_weather = ""
        var context: Context? = null
        // Page tags "1" to "3", indexed by position and passed to each fragment as its content
        // argument.
        protected val content: Array<String> = arrayOf<String>("1", "2", "3")

        init {
            this.notification_what_is_new = notification_what_is_new!!
            this.notification_news_and_schemes = notification_news_and_schemes!!
            this.notification_tranings = notification_tranings!!
            this.notification_weather = notification_weather!!
        }

        // FragmentPagerAdapter only calls this when the manager has no fragment for that position
        // yet, so a later adapter's text may not reach pages already created.
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> Notification_Two_Fragment.newInstance(content[position], this.notification_news_and_schemes)
                // Position 1 shows the training HTML, matching the second tab label.
                1 -> Notification_Three_Fragment.newInstance(content[position], this.notification_tranings)
                2 -> Notification_Four_Fragment.newInstance(content[position], this.notification_weather)
                else -> null!!
            }
        }

        // Must stay equal to the number of when branches above and the number of tabs, since the
        // pager only asks for positions below this count.
        override fun getCount(): Int {
            return 3
        }
    }

    /**
     * Page that renders one HTML string in a WebView, with the same structure as the three
     * fragments below.
     */
    class Notification_One_Fragment : BaseFragment() {
        /**
         * newInstance fills these fields and the arguments; onCreate reads them back from the
         * arguments, so a page the system recreates after the process was killed keeps them.
         */
        private var mContent: String? = "???"
        private var notification_value: String? = "???"

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Retain this fragment across configuration changes
            retainInstance = true
            // The elvis keeps the field's current value when a key is absent, so a fragment built
            // without arguments keeps its initial text.
            mContent = arguments?.getString("content") ?: mContent
            notification_value = arguments?.getString("notification_value") ?: notification_value
        }

        // Inflate the layout and show the notification HTML in the WebView
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // attachToRoot is false because the pager attaches the returned view itself.
            val rootView = inflater.inflate(R.layout.fragment_notification_one, container, false) as ViewGroup
            val wv_fragment_one_fl : WebView = rootView.findViewById<WebView>(R.id.webview_admin_notification)
            // notification_value never becomes null, since it starts non-null and only receives
            // non-null strings; with a null base URL the HTML has no base to resolve relative
            // links against.
            wv_fragment_one_fl.loadDataWithBaseURL(null, notification_value!!,
                "text/html", "UTF-8", null)
            return rootView
        }

        companion object {
            /**
             * Sets the fields directly and also copies them into the arguments bundle that
             * onCreate reads back.
             */
            fun newInstance(content: String, notification_value: String): Notification_One_Fragment {
                val fragment = Notification_One_Fragment()
                fragment.mContent = content
                fragment.notification_value = notification_value
                fragment.arguments = bundleOf("content" to content, "notification_value" to notification_value)
                return fragment
            }
        }
    }

    /**
     * Fragment for page 0, showing the news-and-schemes HTML.
     */
    class Notification_Two_Fragment : BaseFragment() {
        private var mContent: String? = "???"
        private var notification_value: String? = "???"

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Retain this fragment across configuration changes
            retainInstance = true
            // Arguments override the fields; without them the initial values remain.
            mContent = arguments?.getString("content") ?: mContent
            notification_value = arguments?.getString("notification_value") ?: notification_value
        }

        // Inflate the layout and show the notification HTML in the WebView
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Inflates the same layout and WebView id as the other notification fragments.
            val rootView = inflater.inflate(R.layout.fragment_notification_one, container, false) as ViewGroup
            val wv_fragment_one_fl : WebView = rootView.findViewById<WebView>(R.id.webview_admin_notification)
            wv_fragment_one_fl.loadDataWithBaseURL(null, notification_value!!,
                "text/html", "UTF-8", null)
            return rootView
        }

        companion object {
            /**
             * Stores content and HTML in both fields and arguments, as the other factories do.
             */
            fun newInstance(content: String, notification_value: String): Notification_Two_Fragment {
                val fragment: Notification_Two_Fragment = Notification_Two_Fragment()
                fragment.mContent = content
                fragment.notification_value = notification_value
                fragment.arguments = bundleOf("content" to content, "notification_value" to notification_value)
                return fragment
            }
        }
    }

    /**
     * Fragment for page 1, showing the training HTML.
     */
    class Notification_Three_Fragment : BaseFragment() {
        private var mContent: String? = "???"
        private var notification_value: String? = "???"

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Retain this fragment across configuration changes
            retainInstance = true
            // Restores content and HTML from the arguments when present.
            mContent = arguments?.getString("content") ?: mContent
            notification_value = arguments?.getString("notification_value") ?: notification_value
        }

        // Inflate the layout and show the notification HTML in the WebView
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_notification_one, container, false) as ViewGroup
            val wv_fragment_one_fl : WebView = rootView.findViewById<WebView>(R.id.webview_admin_notification)
            // Renders the HTML as UTF-8 text/html with no base URL and no history URL.
            wv_fragment_one_fl.loadDataWithBaseURL(null, notification_value!!,
                "text/html", "UTF-8", null)
            return rootView
        }

        companion object {
            /**
             * Same factory pattern: fields set directly, then mirrored into the arguments.
             */
            fun newInstance(content: String, notification_value: String): Notification_Three_Fragment {
                val fragment: Notification_Three_Fragment = Notification_Three_Fragment()
                fragment.mContent = content
                fragment.notification_value = notification_value
                fragment.arguments = bundleOf("content" to content, "notification_value" to notification_value)
                return fragment
            }
        }
    }

    /**
     * Fragment for page 2, showing the weather HTML.
     */
    class Notification_Four_Fragment : BaseFragment() {
        private var mContent: String? = "???"
        private var notification_value: String? = "???"

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Retain this fragment across configuration changes
            retainInstance = true
            // Arguments win over the initial field values when the keys exist.
            mContent = arguments?.getString("content") ?: mContent
            notification_value = arguments?.getString("notification_value") ?: notification_value
        }

        // Inflate the layout and show the notification HTML in the WebView
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_notification_one, container, false) as ViewGroup
            val wv_fragment_one_fl : WebView = rootView.findViewById<WebView>(R.id.webview_admin_notification)
            // The whole page content is this one HTML string; an empty string leaves a blank
            // WebView.
            wv_fragment_one_fl.loadDataWithBaseURL(null, notification_value!!,
                "text/html", "UTF-8", null)
            return rootView
        }

        companion object {
            fun newInstance(content: String, notification_value: String): Notification_Four_Fragment {
                // Builds the weather page; the content argument is stored but only read back into
                // mContent.
                val fragment: Notification_Four_Fragment = Notification_Four_Fragment()
                fragment.mContent = content
                fragment.notification_value = notification_value
                fragment.arguments = bundleOf("content" to content, "notification_value" to notification_value)
                return fragment
            }
        }
    }
}
