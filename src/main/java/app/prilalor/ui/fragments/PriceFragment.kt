/*
 * Shows a vendor's payment rows and the amount still payable. onCreateView inflates the layout and
 * keeps it in root, then onViewCreated gives the list a vertical layout manager and subscribes to
 * the view model's payment LiveData for the stored vendorId, tied to the view's lifecycle. Each
 * emission hides the progress bar. A non-null value with a true status fills the list, colours and
 * writes the total, and hides the no-data panel. A null value shows the no-data panel instead.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.adapter.PaymentRvAdapter
import app.prilalor.ui.model.PaymentModel
import app.prilalor.ui.viewmodel.CropListViewModel
import app.prilalor.utils.SharedPrefsManager
import com.google.android.material.textview.MaterialTextView

class PriceFragment : BaseFragment() {

    /**
     * Set in onCreateView; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var root: View
    /**
     * Holds the payments of the last successful emission only; each one replaces the rows already
     * shown.
     */
    private val payList = ArrayList<PaymentModel.Result.Payment>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_price_layout, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager is set now and the adapter only when data arrives, so the list stays
        // empty until the first emission.
        requireView().findViewById<RecyclerView>(R.id.recyclerAmountList).apply {
            layoutManager = LinearLayoutManager(requireContext())


        }

        // Runs once for each view created; the observer is bound to viewLifecycleOwner, so it is
        // removed with this view and a new one is attached for the next view.
        getPaymentList()

    }


    private fun getPaymentList() {
        // The vendor id is read from shared preferences each time this runs, not cached in the
        // fragment.
        CropListViewModel.getInstance()
            .getPaymentList("${SharedPrefsManager.getInstance().getString("vendorId")}").observe(
                viewLifecycleOwner,
                {
                    // Hidden for every emission, null included, so the spinner goes away whatever
                    // the response.
                    requireView().findViewById<View>(R.id.llProgressBarPrice).visibility = View.GONE
                    if (it != null) {
                        // With a false status the rows and amount keep their earlier state, yet
                        // the no-data panel below is still hidden, since that step runs for any
                        // non-null value.
                        if (it.status) {
                            payList.clear()
                            payList.addAll(it.result.payments)
                            // A fresh adapter wrapping payList is attached per emission rather
                            // than notifying the old one.
                            val adapter = PaymentRvAdapter(
                                payList, requireContext()
                            )
                            requireView().findViewById<RecyclerView>(R.id.recyclerAmountList)
                                .adapter = adapter
                            // Only a strictly negative total turns red: -250.0 is red, while 0.0
                            // and 120.5 are green_hover.
                            if (it.result.total_amounts.payable_amount < 0.0) {
                                requireView().findViewById<MaterialTextView>(R.id.tvAmount)
                                    .setTextColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.red
                                        )
                                    )
                            } else {
                                requireView().findViewById<MaterialTextView>(R.id.tvAmount)
                                    .setTextColor(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.green_hover
                                        )
                                    )
                            }
                            // The Double is appended as is, so 1500.0 is shown as the rs string, a
                            // space, then "1500.0".
                            requireView().findViewById<MaterialTextView>(R.id.tvAmount).text =
                                getString(R.string.rs) + " " + it.result.total_amounts.payable_amount
                        }
                        if (activity == null) return@observe
                        requireActivity().runOnUiThread {
                            val relativeLayoutNoData =
                                root.findViewById<RelativeLayout>(R.id.relativelayout_no_data)
                            relativeLayoutNoData.visibility = View.GONE //hide relative layout no data
                        }
                    } else {
                        // A null value shows the no-data panel over whatever rows an earlier
                        // emission left.
                        if (activity == null) return@observe
                        requireActivity().runOnUiThread {
                            val relativeLayoutNoData =
                                root.findViewById<RelativeLayout>(R.id.relativelayout_no_data)
                            relativeLayoutNoData.visibility =
                                View.VISIBLE //show relative layout no data
                        }

                    }
                })
    }
}
