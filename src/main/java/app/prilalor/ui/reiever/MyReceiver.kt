/*
 * Reacts to two broadcasts: a custom action shows a toast, and a connectivity change re-sends a
 * fixed local "anEvent" broadcast that carries no network state. Separately, openDialog shows a
 * connection dialog whose OK button reopens it while isNetworkReacheable finds no Wi-Fi or
 * cellular transport. The dialog and its shown flag are per-instance state that openDialog sets.
 */
package app.prilalor.ui.reiever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.prilalor.R
import com.google.android.material.button.MaterialButton

class MyReceiver : BroadcastReceiver() {

    /**
     * Becomes true when openDialog shows the dialog; only the OK button sets it back to false, and
     * the close icon leaves it unchanged.
     */
    var isDialogShow = false
    /**
     * Reassigned on each openDialog call; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAlertDialog: AlertDialog

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        if (action == "com.journaldev.AN_INTENT") {
            Toast.makeText(context, "Explicit Broadcast was triggered", Toast.LENGTH_SHORT).show()
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION == action) {

            // Forward connectivity changes as a local event
            val intent = Intent("anEvent")
            // The extra is a fixed string, so listeners of "anEvent" must check connectivity
            // themselves, for example with isNetworkReacheable.
            intent.putExtra("key", "This is an event")
            val manager = LocalBroadcastManager.getInstance(context)
            manager.sendBroadcast(intent)
        }


    }

    fun openDialog(message: String, context: Context) {
        val dialogView: View = LayoutInflater.from(context).inflate(
            R.layout.alert_connection_info_dialog,
            null
        )

        val dialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(context)
        val title = dialogView.findViewById<TextView>(R.id.dialogNameEt)
        title.text = message

        dialogBuilder.setView(dialogView)
        mAlertDialog = dialogBuilder.show()
        mAlertDialog.setCanceledOnTouchOutside(false)

        isDialogShow = true

        mAlertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        // Looked up on the shown dialog through ?., so a layout without ivClose simply gets no
        // close handler.
        val ivClose = mAlertDialog.findViewById<ImageView>(R.id.ivClose)
        ivClose?.setOnClickListener {
            mAlertDialog.dismiss()
        }
        val dialOkayBtn = dialogView.findViewById<MaterialButton>(R.id.dialOkayBtn)
        dialOkayBtn.setOnClickListener {

            // Cleared before the check below, so while the device stays offline each OK press
            // dismisses the dialog and opens a fresh one.
            isDialogShow = false
            mAlertDialog.dismiss()

            // Show the dialog again while the network is still unreachable
            if(!isNetworkReacheable(context) && !isDialogShow)
                    openDialog(context.getString(R.string.internet_conection),context)

        }


    }
    companion object {

        /**
         * To check internet network is available or not.
         *
         * @param context Context to determine which context currently running.
         */

        fun isNetworkReacheable(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(
                    connectivityManager.activeNetwork
                )
                // && binds tighter than ||, so this reads null || (!wifi && !cellular): an
                // Ethernet-only network returns false. Wi-Fi with no working internet still
                // returns true, since only the transport type is checked.
                if (networkCapabilities == null || !networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    ) && !networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    )
                ) {
                    return false
                }
            } else {
                val networkInfo = connectivityManager.activeNetworkInfo
                // The pre-M fallback uses the same rule: only TYPE_WIFI or TYPE_MOBILE counts as
                // reachable.
                if (networkInfo == null || networkInfo.type != ConnectivityManager.TYPE_WIFI && networkInfo.type != ConnectivityManager.TYPE_MOBILE) {
                    return false
                }
            }
            return true
        }
    }
}
