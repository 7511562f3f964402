/*
 * Lists the current vendor's expert-advice queries and opens a detail screen for the one tapped.
 * onCreateView sets up a reversed vertical list, starts watching the loading flag, picks a support
 * image by stored language, and requests the list for the stored vendorId when the network check
 * passes. The fragment passes itself to the adapter as its ExpertInterface, so taps come back
 * through onClickAdvice.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.adapter.ExpertListAdapter
import app.prilalor.ui.model.ExpertAdviceList
import app.prilalor.ui.viewmodel.ExpertAdviceViewModel
import app.prilalor.utils.SharedPrefsManager

class ExpertAdviceListFragment : Fragment(), ExpertListAdapter.ExpertInterface {
    lateinit var root:View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        root= inflater.inflate(R.layout.fragment_expert_advice_list, container, false)

        root.findViewById<RecyclerView>(R.id.recyclerViewExpAdvice).layoutManager = activity?.let {
            // reverseLayout is true, so the first item sits at the bottom and the list fills
            // upward.
            LinearLayoutManager(
                it, LinearLayoutManager.VERTICAL, true)
        }

        initializeProgress()

        // Only the stored value "hi" selects ic_support; any other value gets ic_support_en.
        if (SharedPrefsManager.getInstance().getString("language")
                .equals("hi")
        ) {
            root.findViewById<ImageView>(R.id.ivExpertAdvice).setImageResource(R.drawable.ic_support);
        }else{
            root.findViewById<ImageView>(R.id.ivExpertAdvice).setImageResource(R.drawable.ic_support_en);
        }
        if(NetworkCheck.isNetworkAvailable(context)){
            getExpertAdvicesList()
        }
        return root
    }
    private fun getExpertAdvicesList() {
        ExpertAdviceViewModel.getInstance()
            .getExpertAdvicesList(
                "" + SharedPrefsManager.getInstance().getString("vendorId")
            )
            .observe(viewLifecycleOwner, { response ->
                if (null != response) {
                    // The no-data text appears in three cases: a null response, a false status, or
                    // an empty result list.
                    if (response.status) {
                        if (response.result?.size == 0) {
                            root.findViewById<TextView>(R.id.tvNodata).visibility = View.VISIBLE
                        } else {
                            val expertListAdapter =
                                ExpertListAdapter(activity, response.result, this)
                            root.findViewById<RecyclerView>(R.id.recyclerViewExpAdvice).adapter = expertListAdapter
                        }
                    } else {
                        root.findViewById<TextView>(R.id.tvNodata).visibility = View.VISIBLE
                    }
                } else {
                    root.findViewById<TextView>(R.id.tvNodata).visibility = View.VISIBLE
                }
            })
    }

    private fun initializeProgress() {
        // Same toggle as in the response handling: true shows the progress layout, and false hides
        // it with GONE.
        val expertAdviceViewModel = ExpertAdviceViewModel.getInstance()
        expertAdviceViewModel.isLoading
            .observe(viewLifecycleOwner, { loading ->
                if (loading) {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
                } else {
                    root.findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
                }
            })

    }

    override fun onClickAdvice(expData:ExpertAdviceList.Result) {
        // The id is put into the bundle as a string under "queryId".
        var bundle: Bundle?= bundleOf("queryId" to "${expData.id}")
        findNavController().navigate(R.id.action_expert_list_to_detail, bundle)
    }
}
