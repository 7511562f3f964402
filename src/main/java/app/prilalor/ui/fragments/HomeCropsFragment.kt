/*
 * Shows the crop catalogue in a spaced three-column grid and collects the ids the user picks. The
 * loading flag and the crop list both come from the shared CropListViewModel instance and are
 * observed with the view's lifecycle. The adapter reports selections through onClickCrops, and the
 * Next button reads that list to either ask for at least one crop or show the ids as JSON.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import app.prilalor.AppController
import app.prilalor.R
import app.prilalor.ui.Utils.GridItemDecoration
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.HomeCropListAdapter
import app.prilalor.ui.viewmodel.CropListViewModel
import kotlinx.android.synthetic.main.fragment_home_crops.view.*

class HomeCropsFragment : BaseFragment(), HomeCropListAdapter.CropListInterface {
    lateinit var root: View
    var cropSelectedIds = arrayListOf<Int>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_home_crops, container, false)
        root.rvHomeCropsList.layoutManager = activity?.let { GridLayoutManager(it, 3) }

        root.rvHomeCropsList.addItemDecoration(
            GridItemDecoration(10,3)
        )
        initializeProgress()
        if (NetworkCheck.isNetworkAvailable(context)) {
            apiCallCropList()
        }
        root.btNext.setOnClickListener {
            // An empty selection shows the minimum-crops message; otherwise the selected ids go to
            // openDialog as a JSON array.
            if (cropSelectedIds.size == 0){
                openDialog(getString(R.string.select_minimum_crops))
            }else{
                openDialog(AppController.gson?.toJson(cropSelectedIds).toString())
            }
        }
        return root
    }

    private fun apiCallCropList() {
        // getCropsList gets "15"; a null emission shows a server-not-responding toast instead of a
        // list.
        CropListViewModel.getInstance().getCropsList("15").observe(viewLifecycleOwner, {
            if (it != null) {
                val adapter = HomeCropListAdapter(activity, it.result, this,"")
                root.rvHomeCropsList.adapter = adapter
            } else {
                Toast.makeText(activity, "Server not responding" , Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun initializeProgress() {
        CropListViewModel.getInstance().isLoading.observe(viewLifecycleOwner, {
            // The progress bar follows the shared loading flag, showing on true and hiding on
            // false.
            if (it) {
                root.progressBar.visibility = View.VISIBLE
            } else {
                root.progressBar.visibility = View.GONE
            }
        })
    }

    override fun onClickCrops(cropSelectedData:ArrayList<Int>) {
        // The field holds the list the adapter passes in, and the Next button reads it on each
        // tap, so it reflects the last selection reported.
        cropSelectedIds = cropSelectedData
    }

}
