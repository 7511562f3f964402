/*
 * Hosts the main screen: it sets up a toolbar, a bottom navigation bar and a navigation host,
 * fills the header from values kept in SharedPrefsManager, and routes bottom-bar, header and
 * toolbar-menu taps to navigation destinations or other activities. While resumed it listens for
 * system connectivity broadcasts and a local "anEvent" broadcast. Both receivers are registered in
 * onResume and unregistered in onPause, so each registration has a matching release. The language
 * dialog saves the chosen code in preferences and relaunches the activity's own intent so the
 * screen is rebuilt.
 */
package app.prilalor.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController

import app.prilalor.R
import app.prilalor.ui.Utils.LocaleHelper
import app.prilalor.ui.reiever.MyReceiver
import app.prilalor.utils.SharedPrefsManager

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView

class HomeActivity : BaseActivity() {
    lateinit var navController: NavController
    /**
     * Receiver registered for connectivity changes in onResume and removed in onPause; the same
     * instance is reused on every resume.
     */
    var myReceiver: MyReceiver? = MyReceiver()
    var check = 0


    /**
     * Order matters: the content view must be set before findNavController can locate the nav
     * host, and navController must be assigned before any listener below can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        navController = findNavController(R.id.nav_host_fragment)
        setHeader()
        // Tapping the header title opens the image view destination with the stored
        // "vendorAddress" value under "crops_img"; concatenating with "" turns a missing
        // preference into the text "null" rather than a null extra.
        findViewById<TextView>(R.id.tvHeaderTitle).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("crops_img",""+SharedPrefsManager.getInstance().getString("vendorAddress"))
            navController.navigate(R.id.navigation_imageview,bundle)
        }
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        navView.setupWithNavController(navController)
        // This listener replaces the one installed by setupWithNavController, so the when block
        // alone decides what each item does; returning true marks every tapped item as selected,
        // including share.
        navView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_dashboard -> navController.navigate(R.id.navigation_dashboard)
                R.id.nav_price -> navController.navigate(R.id.nav_price)
                // The share item does not navigate; it only fires a send intent.
                R.id.nav_share -> openShare()
                R.id.navigation_soil_test -> navController.navigate(R.id.navigation_soil_test)
                R.id.navigation_expert_advice_list -> navController.navigate(R.id.navigation_expert_advice_list)
            }
            true
        }

        // Stores -1 under "notif_count" each time the activity is created.
        SharedPrefsManager.getInstance().setInt("notif_count",-1)
        findViewById<CardView>(R.id.cardview_products_catalog).setOnClickListener {
            startActivity(Intent(this,ProductCatalogActivity::class.java))
        }
        findViewById<ImageView>(R.id.floatingactionbutton_products_catalog).setOnClickListener {
            startActivity(Intent(this,ProductCatalogActivity::class.java))
        }

        checkCurrentAppVersion()
    }



    /**
     * Builds a plain-text ACTION_SEND intent carrying a recommendation message with the store
     * link, and starts it directly so the system resolves which app receives it.
     */
    private fun openShare() {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val shareBody =  "I suggest this app for you : https://play.google.com/store/apps/details?id=app.prilalor"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent(sharingIntent))
    }


    /**
     * Each header part is updated only when its preference is non-empty, so otherwise the layout's
     * default title and logo stay; the logo string is passed to Glide as the load source.
     */
    private fun setHeader(){
        if (!SharedPrefsManager.getInstance().getString("vendorTitle").isNullOrEmpty()){
            findViewById<TextView>(R.id.tvHeaderTitle).text = ""+SharedPrefsManager.getInstance().getString("vendorTitle")
        }
        if (!SharedPrefsManager.getInstance().getString("logo").isNullOrEmpty()){
            Glide.with(this).load(SharedPrefsManager.getInstance().getString("logo")).into(findViewById<ImageView>(R.id.ivHeaderLogo))
        }

    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.home_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }



    /**
     * Menu items navigate within the nav graph, open the language dialog or start
     * NotificationActivity; super's result is returned for every item, so unmatched ids get the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.homes_menu -> navController.navigate(R.id.navigation_dashboard)
            R.id.weather_menu -> navController.navigate(R.id.navigation_wheather)
            R.id.home_language ->  openLangDialog()

            R.id.homes_notifications -> {
                startActivity(Intent(this, NotificationActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(myReceiver, filter)
        LocalBroadcastManager.getInstance(this).registerReceiver(aLBReceiver, IntentFilter("anEvent"))

    }

    /**
     * Unregistering here balances onResume; unregistering a receiver that was never registered
     * throws IllegalArgumentException, so these two methods must stay paired.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aLBReceiver)
        unregisterReceiver(myReceiver)
    }

    private val SIREN_JSON_DOCUMENT_URL = "https://api.myjson.com/bins/198mf"

    /**
     * Shows the dialog built from the language layout, hands it to the base class through
     * setMAlertDialog, and reads it back through getMAlertDialog to wire its controls.
     */
    fun openLangDialog(){
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val mView: View = inflater.inflate(R.layout.language_info_dialog, null)
        val mAlertDialogBuilder = AlertDialog.Builder(this).setView(mView)
        setMAlertDialog(mAlertDialogBuilder.show())
        getMAlertDialog()?.setCanceledOnTouchOutside(false)
        setDialogShow(true)
        // The !! throws if the dialog has no window.
        getMAlertDialog()?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        getMAlertDialog()?.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
            getMAlertDialog()?.dismiss()
        }

        // lang starts as "hi"; a stored "hi" or "en" pre-checks that radio button, while any other
        // or missing value checks neither, yet pressing OK untouched still saves "hi".
        var lang = "hi"
        if (!SharedPrefsManager.getInstance().getString("language").isNullOrEmpty()){
            if (SharedPrefsManager.getInstance().getString("language") == "hi"){
                getMAlertDialog()?.findViewById<RadioButton>(R.id.rbHindi)?.isChecked = true
                lang = "hi"
            }else if (SharedPrefsManager.getInstance().getString("language") == "en") {
                getMAlertDialog()?.findViewById<RadioButton>(R.id.rbEnglish)?.isChecked = true
                lang = "en"
            }

        }


        // Radio clicks only change the local lang; nothing is saved until OK is pressed.
        getMAlertDialog()?.findViewById<RadioButton>(R.id.rbHindi)?.setOnClickListener {
            lang = "hi"
        }
        getMAlertDialog()?.findViewById<RadioButton>(R.id.rbEnglish)?.setOnClickListener {
            lang = "en"
        }

        mView.findViewById<Button>(R.id.dialOkayBtn).setOnClickListener {
            setDialogShow(false)
            getMAlertDialog()?.dismiss()
            SharedPrefsManager.getInstance().setString("language",lang)

            SharedPrefsManager.getInstance().setString("language",lang)

            // LocaleHelper.setLocale runs only up to API 24 (N); on newer versions this step is
            // skipped and only the stored value and the restart below take effect.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                LocaleHelper.setLocale(this, lang)
            }

            // Restart the activity so the chosen language is applied
            val handler = Handler(Looper.getMainLooper())
            // Posting to the main looper runs the relaunch after the click handler returns; the
            // activity's own intent is reused with NEW_TASK and CLEAR_TOP, and
            // overridePendingTransition(0, 0) around finish and start suppresses the transition
            // animation.
            handler.post {
                val intent = intent
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                overridePendingTransition(0, 0)
                finish()
                overridePendingTransition(0, 0)
                startActivity(intent)

            }
        }

    }
    /**
     * Local receiver for the "anEvent" action; every such broadcast calls the inherited
     * checkConection.
     */
    private val aLBReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            checkConection()
        }
    }
}
