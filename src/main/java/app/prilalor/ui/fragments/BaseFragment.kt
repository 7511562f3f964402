/*
 * Gives subclass fragments shared helpers for dialogs, connectivity and text input. There are two
 * dialogs: a plain info dialog and a connection dialog, and they share the isDialogShow flag.
 * checkConection calls isNetworkReacheable, opens the connection dialog once while offline and
 * dismisses it when the network returns. An EditText extension reports the text after each edit.
 */
package app.prilalor.ui.fragments

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import app.prilalor.R

import com.google.android.material.button.MaterialButton

open class BaseFragment : Fragment() {
    val PLACE_PICKER:Int=100
     /**
      * Set when either dialog is shown and cleared by either OK button or by checkConection
      * finding a network; while it is true, checkConection will not open another connection
      * dialog.
      */
     var isDialogShow=false
    /**
     * Assigned only by openConnectionDialog, so checkConection must test isInitialized before
     * reading it, or the lateinit access throws.
     */
    lateinit var mAlertDialog: AlertDialog
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


    }
    /**
     * The dialog here lives in a local val rather than in mAlertDialog, so checkConection never
     * dismisses it; only its OK button closes it and clears the flag. The transparent window
     * background lets the layout's own shape show through.
     */
    fun openDialog(message: String) {
        val mDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.alert_info_dialog, null)
        val builder = AlertDialog.Builder(requireContext()).setView(mDialogView)
        //show dialog
        mDialogView.findViewById<TextView>(R.id.dialogNameEt).text = message
        val mAlertDialog = builder.show()
        mAlertDialog.setCanceledOnTouchOutside(false)
        isDialogShow=true
        mAlertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        mDialogView.findViewById<MaterialButton>(R.id.dialOkayBtn).setOnClickListener {
            isDialogShow=false
            mAlertDialog.dismiss()
        }
    }

    // Passes the current text to the callback after every edit
    fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged(editable.toString())
            }
            override fun beforeTextChanged(s: CharSequence, start: Int,count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }
    /**
     * Offline with no dialog flagged, it opens the connection dialog. Online, it dismisses
     * mAlertDialog if that dialog is flagged and showing, and it clears the flag in every online
     * case.
     */
    fun checkConection(){
        if (!isNetworkReacheable(requireActivity())){
            if (!isDialogShow){
                openConnectionDialog(getString(R.string.internet_conection))
            }

        }else{
            if (isDialogShow&&::mAlertDialog.isInitialized&&mAlertDialog.isShowing){
                mAlertDialog.dismiss()
            }
            isDialogShow=false
        }
    }

    fun openConnectionDialog(message: String) {
        val mDialogView = LayoutInflater.from(requireActivity())
                .inflate(R.layout.alert_connection_info_dialog, null)
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity()).setView(mDialogView)
        //show dialog
        mDialogView.findViewById<TextView>(R.id.dialogNameEt).text = message

        mAlertDialog = builder.show()
        mAlertDialog.setCanceledOnTouchOutside(false)
        isDialogShow=true
        mAlertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // The close icon dismisses without clearing isDialogShow. checkConection therefore treats
        // a dialog as still open and will not reopen one until a network is seen again.
        mAlertDialog.findViewById<ImageView>(R.id.ivClose)!!.setOnClickListener {
            mAlertDialog.dismiss()
        }
        // The flag is cleared before the re-check, so if the device is still offline the plain
        // info dialog opens with the same message instead of a second connection dialog.
        mDialogView.findViewById<MaterialButton>(R.id.dialOkayBtn).setOnClickListener {
            isDialogShow=false
            mAlertDialog.dismiss()
            if (!isNetworkReacheable(requireActivity())&&!isDialogShow){
                openDialog(getString(R.string.internet_conection))
            }
        }
    }

    /**
     * Returns true only when the active network uses Wi-Fi or cellular transport. No active
     * network, or one with another transport such as Ethernet, gives false. This checks only the
     * transport, not whether the internet is actually reachable. API 23 and above uses
     * NetworkCapabilities; older versions read the type from activeNetworkInfo.
     */
    fun isNetworkReacheable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var result = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                result = when {
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    else -> false
                }
            }
        } else {
            cm.activeNetworkInfo?.run {
                if (type == ConnectivityManager.TYPE_WIFI) {
                    result = true
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    result = true
                }
            }
        }
        return result
    }
}
