/*
 * Shows farmer notifications in a vertical, divided list and opens a detail screen when one is
 * tapped. onViewCreated sets up the RecyclerView and then, only if the network check passes,
 * starts observing the farmer notification LiveData from the shared NotificationsViewModel
 * instance. Each non-null emission either replaces the adapter with one built on the new results
 * or hides the list and shows the not-found text. The fragment is its own adapter listener, so
 * taps come back to Clickitem, which packs the chosen notification into extras for
 * AdminNotificationDetail.
 */
package app.prilalor.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import kotlinx.android.synthetic.main.fragment_farmers.view.*

class FarmersFragment : Fragment(), WheatherNotificationAdapter.Listner {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_farmers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager is set only when the fragment has an activity; without one it is set
        // to null.
        requireView().recyclerViewFarmer.layoutManager = activity?.let { LinearLayoutManager(it, RecyclerView.VERTICAL, false) }
        requireView().recyclerViewFarmer.addItemDecoration(DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL))
        requireView().recyclerViewFarmer.itemAnimator = DefaultItemAnimator()
        // With no network, no observer is registered, so the list stays empty until the view is
        // created again.
        if (NetworkCheck.isNetworkAvailable(context)) {
            apiWeatherNotificationData()
        }
    }

    private fun apiWeatherNotificationData() {
        // Clearing the adapter first means no earlier list is shown while the observer waits for
        // its first value.
        requireView().recyclerViewFarmer.adapter = null
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed; a
        // null emission is ignored and leaves the screen as it was.
        NotificationsViewModel.getInstance().getFarmerNotification().observe(viewLifecycleOwner, {
            if (it != null) {
                if (it.result?.size != 0) {
                    Log.e("apiCallCropData2", "" + it.result)
                    if (it.result?.size != 0) {
                        // A new adapter is built for each emission, with this fragment as its
                        // listener, so row taps call Clickitem.
                        val adapter = WheatherNotificationAdapter(requireContext(), it.result, this)
                        requireView().recyclerViewFarmer.adapter = adapter
                        adapter.notifyDataSetChanged()
                    } else {
                        requireView().recyclerViewFarmer.visibility = View.GONE
                        requireView().tvNotFoundFarmerNotification.visibility = View.VISIBLE
                    }
                } else {
                    requireView().recyclerViewFarmer.visibility = View.GONE
                    requireView().tvNotFoundFarmerNotification.visibility = View.VISIBLE
                }
            }
        })
    }
    // The id is turned into a String, and every value goes under a notification_ key, which the
    // detail activity must read back with the same keys.
    override fun Clickitem(notificationData: WheatherNotificationModel.Result) {
        val bundle = bundleOf("notification_id" to notificationData.id.toString(),
            "notification_image" to notificationData.image,
            "notification_title" to notificationData.title,
            "notification_content" to notificationData.content,
            "notification_time" to notificationData.created_at)
        val intent = Intent(requireContext(), AdminNotificationDetail::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }
}
