/*
 * Sets up the notifications screen. onCreateView gets a NotificationsViewModel scoped to this
 * fragment and inflates the layout. It gives the RecyclerView a vertical LinearLayoutManager. No
 * adapter is attached here, and masterList is a read-only empty list.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.adapter.NotificationListAdapter
import app.prilalor.ui.model.MasterData
import app.prilalor.ui.viewmodel.NotificationsViewModel

class NotificationsFragment : BaseFragment(), NotificationListAdapter.EducationInterface {

    private lateinit var notificationsViewModel: NotificationsViewModel
    lateinit var root: View
    val masterList: List<MasterData.Response> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // ViewModelProvider(this) ties the model to this fragment, so the same instance survives a
        // configuration change.
        notificationsViewModel =
            ViewModelProvider(this)[NotificationsViewModel::class.java]
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        // Stays null when the fragment has no activity.
        view.findViewById<RecyclerView>(R.id.recyclerViewList).layoutManager = activity?.let {
            LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
        }

        return view
    }

    override fun onClickViewProfile(jobsData: MasterData.Response) {
        TODO("Not yet implemented")
    }
}
