/*
 * Shows a three-column grid of crops loaded from the server, lets the user pick crops and submits
 * the chosen ids. onCreate wires the grid and a loading indicator, then fetches the list only when
 * NetworkCheck reports a connection. The fetch result fills the adapter and also seeds
 * cropSelectedIds with the crops the server already marks as selected. The adapter reports later
 * picks through onClickCrops, which replaces that list, and the Next button submits it through
 * CropListViewModel. The isFromMain extra decides whether a successful submit just closes the
 * screen or opens HomeActivity first.
 */
package app.prilalor.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.Utils.GridItemDecoration
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.HomeCropListAdapter
import app.prilalor.ui.model.CropList
import app.prilalor.ui.viewmodel.CropListViewModel
import app.prilalor.utils.SharedPrefsManager
import com.google.android.material.button.MaterialButton

class AddMoreCrops : BaseActivity(), HomeCropListAdapter.CropListInterface {
    /**
     * Holds the ids sent on submit. getSelected replaces it after loading and onClickCrops
     * replaces it on each pick, so it holds whichever of those ran last.
     */
    var cropSelectedIds: ArrayList<Int> = ArrayList()
    /**
     * Defaults to false, so a launch without the extra goes on to HomeActivity after a successful
     * submit.
     */
    var isFromMain = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_more_crops)
        if (intent.hasExtra("isFromMain")) isFromMain =
            intent.getBooleanExtra("isFromMain", false)
        findViewById<RecyclerView>(R.id.rvHomeCropsList).setLayoutManager(GridLayoutManager(this, 3))
        findViewById<RecyclerView>(R.id.rvHomeCropsList).addItemDecoration(GridItemDecoration(10, 3))
        initializeProgress()
        // Without a connection the list is never requested and the grid stays empty, and nothing
        // in this screen requests it again.
        if (NetworkCheck.isNetworkAvailable(this)) {
            apiCallCropList()
        }
        val btNext = findViewById<MaterialButton>(R.id.btNext)
        btNext.setOnClickListener {
            // An empty selection shows the error dialog instead of calling the server.
            if (cropSelectedIds.size == 0) {
                openErrorDialog(getString(R.string.select_minimum_crops))
            } else submitCrop(cropSelectedIds)
        }
    }

    private fun submitCrop(idS: ArrayList<Int>) {
        Log.e("crop ids: ", "" + idS)
        CropListViewModel.getInstance().submitCropsList(idS).observe(
            this
        ) { cropList: CropList? ->
            if (cropList != null) if (cropList.status) {
                // Sets the crop_add preference to true before either exit path runs.
                SharedPrefsManager.getInstance().setBoolean("crop_add", true)
                if (isFromMain) {
                    finish()
                } else {
                    val intent = Intent(this@AddMoreCrops, HomeActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                Log.e("crop submit", "" + cropList.message)
            } else {
                Log.e("crop submit", "" + cropList.message)
                Toast.makeText(this, cropList.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun apiCallCropList() {
        CropListViewModel.getInstance().getCropsList("15").observe(
            this
        ) { cropTypeList: CropList? ->
            if (cropTypeList != null && cropTypeList.status) {
                val result = cropTypeList.result
                findViewById<RecyclerView>(R.id.rvHomeCropsList).setAdapter(
                    HomeCropListAdapter(
                        this, result,
                        this, ""
                    )
                )
                // Runs after the adapter is set, so crops already marked as selected on the server
                // are submitted even if the user taps nothing.
                getSelected(result)
            } else if (cropTypeList != null) {
                openDialog(cropTypeList.message.toString())
            }
        }
    }

    private fun initializeProgress() {
        CropListViewModel.getInstance().isLoading.observe(
            this
        ) { isLoading: Boolean ->
            if (isLoading) {
                findViewById<LinearLayout>(R.id.progressBar).setVisibility(View.VISIBLE)
            } else {
                findViewById<LinearLayout>(R.id.progressBar).setVisibility(View.GONE)
            }
        }
    }


    /**
     * Stores the list object as given, so any later change the caller makes to that list also
     * changes what gets submitted.
     */
    override fun onClickCrops(cropData: ArrayList<Int>) {
        cropSelectedIds = ArrayList()
        cropSelectedIds = cropData
    }

    fun openErrorDialog(message: String) {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.error_info_dialog, null)
        val builder = AlertDialog.Builder(this).setView(dialogView)
        val titleTextView =
            dialogView.findViewById<TextView>(R.id.dialogNameEt)
        titleTextView.text = message
        // Stores the shown dialog through the base activity, so the close icon and the Okay button
        // below dismiss the same instance.
        setMAlertDialog(builder.show())
        getMAlertDialog()?.setCanceledOnTouchOutside(false)
        setDialogShow(true)
        getMAlertDialog()?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        if (getMAlertDialog() != null) {
            val ivClose = getMAlertDialog()!!.findViewById<ImageView>(R.id.ivClose)
            ivClose?.setOnClickListener { v: View? ->
                getMAlertDialog()?.dismiss()
            }
        }
        val dialOkayBtn =
            dialogView.findViewById<Button>(R.id.dialOkayBtn)
        dialOkayBtn.setOnClickListener { v: View? ->
            setDialogShow(false)
            getMAlertDialog()?.dismiss()
            val networkerror_txt = getString(R.string.internet_conection)
            if (!isNetworkReacheable(this)) {
                if (!isDialogShow()) openDialog(networkerror_txt)
            }
        }
    }

    // Collects the ids of crops the server already marks as selected (selectedCrop == 1)
    private fun getSelected(cropTypeList: ArrayList<CropList.Result>?): ArrayList<Int> {
        cropSelectedIds = ArrayList()
        // Throws if the list is null. Crops whose selectedCrop is null or not 1 are skipped, so
        // values 1, 0 and null keep only the first crop's id.
        val arrSize = cropTypeList!!.size
        for (position in 0 until arrSize) {
            val selectedCrop = cropTypeList[position].selectedCrop
            if (selectedCrop != null && selectedCrop == 1) cropSelectedIds.add(cropTypeList[position].id)
        }
        return cropSelectedIds
    }

}
