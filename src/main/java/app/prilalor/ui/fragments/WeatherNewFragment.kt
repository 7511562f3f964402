/*
 * Lists weather notifications in a vertical list with dividers and opens a detail activity when
 * one is tapped. onViewCreated sets up the RecyclerView and, only when a network is available,
 * starts observing the notification LiveData from the NotificationsViewModel singleton. Each
 * emission either builds a new adapter or, when the result is empty, shows the not-found text. The
 * adapter calls back into Clickitem through the Listner interface this fragment implements.
 * Clickitem copies the item's fields into the intent extras.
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

class WeatherNewFragment : Fragment(),WheatherNotificationAdapter.Listner {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_weather_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment has no activity, getActivity() is null and the layout manager is left
        // null.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewWheather).layoutManager = getActivity()
            ?.let { LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false) }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewWheather).addItemDecoration(
            DividerItemDecoration(
                requireActivity(),
                DividerItemDecoration.VERTICAL
            )
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerViewWheather).itemAnimator = DefaultItemAnimator()
        // Without a network nothing is observed, and the list stays empty.
        if (NetworkCheck.isNetworkAvailable(context)) {
            apiWeatherNotificationData()
        }
    }


    private fun apiWeatherNotificationData(){
        // Clears any earlier adapter so old items do not show while waiting for data.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewWheather).adapter=null
        // The observation follows this fragment's view, so nothing is delivered once it is gone.
        NotificationsViewModel.getInstance().getWeatherNotification().observe(viewLifecycleOwner) { data ->
            data?.let {
                // A null result gives null here, which is not equal to 0, so it also takes the
                // adapter branch. Only an empty list shows the not-found text.
                if (data.result?.size != 0) {
                    Log.e("apiCallCropData2", "" + data.result)
                    if (data.result?.size != 0) {
                        // Each emission replaces the adapter, and with it the whole list.
                        val adapter = WheatherNotificationAdapter(
                            requireContext(),
                            data.result,
                            this
                        )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewWheather).adapter =
                            adapter

                        adapter.notifyDataSetChanged() // notify adapter

                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewWheather).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tvNotFoundWheatherNotification).visibility =
                            View.VISIBLE
                    }

                } else {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewWheather).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.tvNotFoundWheatherNotification).visibility =
                        View.VISIBLE
                }
            }
        }
    }


    override fun Clickitem(notificationData: WheatherNotificationModel.Result) {
        // The id is turned into text, and the other fields go as they are. The keys are the names
        // under which AdminNotificationDetail receives them.
        val items: Bundle = bundleOf(
            "notification_id" to notificationData.id.toString(),
            "notification_image" to notificationData.image,
            "notification_title" to notificationData.title,
            "notification_content" to notificationData.content,
            "notification_time" to notificationData.created_at
        )
        val intent = Intent(requireContext(), AdminNotificationDetail::class.java)
        intent.putExtras(items)
        startActivity(intent)
    }
}
