/*
 * Shows agriculture notifications from a shared view model in a vertical list and opens a detail
 * screen when one is tapped. onViewCreated sets up the RecyclerView first, and only if the network
 * check passes does it subscribe to the view model's LiveData. Each emission then either installs
 * a fresh adapter or, for an empty result list, hides the list and shows a not-found text. The
 * fragment is its own adapter click listener, and Clickitem copies the tapped item's fields into
 * intent extras for AdminNotificationDetail.
 */
package app.prilalor.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.prilalor.R
import app.prilalor.ui.Utils.NetworkCheck
import app.prilalor.ui.activity.AdminNotificationDetail
import app.prilalor.ui.adapter.WheatherNotificationAdapter
import app.prilalor.ui.model.WheatherNotificationModel
import app.prilalor.ui.viewmodel.NotificationsViewModel

class AgricultureFragment : Fragment(), WheatherNotificationAdapter.Listner {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_agriculture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // If the fragment has no activity at this point, the let yields null and the list is left
        // without a layout manager, so it cannot lay out items.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAgriculture).layoutManager =
            activity?.let { LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false) }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAgriculture).addItemDecoration(
            DividerItemDecoration(
                requireActivity(),
                DividerItemDecoration.VERTICAL
            )
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAgriculture).itemAnimator = DefaultItemAnimator()
        // Without a network no observer is registered, so the list never gets an adapter and the
        // not-found text keeps whatever visibility the layout gives it.
        if (NetworkCheck.isNetworkAvailable(context)){
            apiWeatherNotificationData()
        }
    }

    private fun apiWeatherNotificationData(){

        // Clearing the adapter first leaves the list blank until the view model's first emission
        // arrives.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAgriculture).adapter=null
        // The view is the lifecycle owner here, so updates arrive only while this fragment's view
        // exists. A null model is ignored.
        NotificationsViewModel.getInstance().getAgricultureNotification().observe(viewLifecycleOwner,
        { weatherNotificationByDeviceModel ->
            if (weatherNotificationByDeviceModel != null) {
                // A null result list passes this test and goes on to the adapter; only a non-null
                // list of size zero takes the else branch. For example, result = [] hides the list
                // and shows tvNotFoundAgricultureNotification.
                if (!(weatherNotificationByDeviceModel.result != null && weatherNotificationByDeviceModel.result.size == 0)
                ) {
                    Log.e("apiCallCropData2", "" + weatherNotificationByDeviceModel.result)
                    if(!(weatherNotificationByDeviceModel.result != null && weatherNotificationByDeviceModel.result.size == 0)) {

                        // A new adapter is built for every emission, so each update replaces the
                        // previous adapter and its items outright.
                        val adapter = WheatherNotificationAdapter(
                            requireContext(),
                            weatherNotificationByDeviceModel.result,
                            this@AgricultureFragment
                        )

                        requireView().findViewById<RecyclerView>(R.id.recyclerViewAgriculture).adapter = adapter
                        adapter.notifyDataSetChanged()
                    }else{
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewAgriculture).visibility=View.GONE
                        requireView().findViewById<TextView>(R.id.tvNotFoundAgricultureNotification).visibility=View.VISIBLE
                    }
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewAgriculture).visibility=View.GONE
                    requireView().findViewById<TextView>(R.id.tvNotFoundAgricultureNotification).visibility=View.VISIBLE
                }
            }

        })
    }

    /**
     * The id is passed as its string form, and the other fields go in unchanged, all under keys
     * starting with notification_, for the detail activity started below.
     */
    override fun Clickitem(notificationData: WheatherNotificationModel.Result) {
        val bundle = bundleOf("notification_id" to notificationData.id.toString(),
            "notification_image" to notificationData.image ,
            "notification_title" to notificationData.title,
            "notification_content" to notificationData.content,
            "notification_time" to notificationData.created_at )
        val intent = Intent(requireContext(), AdminNotificationDetail::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }
}
