/*
 * Hosts four tabs for one crop and an expert advice button. The arguments supply the crop id,
 * image, name, parcel and a "page" marker. The id, image and parcel go to the pager adapter, which
 * builds the tab pages, and the parcel also goes to the expert advice screen. The advice icon
 * follows the "language" preference, and when page holds "come_from_home", view creation moves on
 * to expert advice once.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import app.prilalor.R
import app.prilalor.ui.adapter.CropDetailPagerAdapter
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.viewmodel.CropDetailViewModel
import app.prilalor.utils.SharedPrefsManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class CropDetailFragment : BaseFragment() {
    var cropData: UserCrops.Result? = null

    var cropId: String? = null
    var cropImage: String? = null
    var cropName: String? = null

    lateinit var root: View
    /**
     * Whenever arguments exist, this key is required, because onCreate reads it with !! and a
     * missing "page" throws; CropListFragment sends it as an empty string.
     */
    var page = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            cropId = arguments?.getString("crops_id")
            cropImage = arguments?.getString("crops_img")
            cropName = arguments?.getString("crops_name")
            cropData = arguments?.getParcelable("crops_data")
            page = arguments?.getString("page")!!
            Log.e("cropData", cropData?.crop.toString())
            Log.e("cropName", cropName.toString())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_crop_detail, container, false)

        // Only the exact value "hi" picks ic_support; any other stored value gets ic_support_en.
        if (SharedPrefsManager.getInstance().getString("language").equals("hi")) {
            root.findViewById<ImageView>(R.id.ivExpertAdvice).setImageResource(R.drawable.ic_support)
        } else {
            root.findViewById<ImageView>(R.id.ivExpertAdvice)
                .setImageResource(R.drawable.ic_support_en)
        }
        // The pager is built on every view creation, so returning to this screen rebuilds the tabs
        // from the fields set in onCreate.
        setUpViewPager()


        root.findViewById<ImageView>(R.id.ivExpertAdvice).setOnClickListener {
            val bundle = bundleOf("crops_data" to cropData)
            findNavController().navigate(R.id.action_crop_list_to_expert_advice, bundle)
        }
        // Opened from home: go straight on to expert advice
        if (page.trim() == "come_from_home") {
            // Only once: page and its argument are cleared, so coming back here stays on this screen.
            page = ""
            arguments?.putString("page", page)
            val bundle = bundleOf("crops_data" to cropData)
            findNavController().navigate(R.id.action_crop_list_to_expert_advice, bundle)
        }

        return root
    }

    private fun setUpViewPager() {
        // The 4 is the page count given to the adapter, and it matches the four titled positions
        // in the mediator below.
        val adapter = CropDetailPagerAdapter(this, 4, cropId, cropImage, cropData)
        root.findViewById<ViewPager2>(R.id.viewPager).adapter = adapter
        // The mediator names each tab by its position, 0 to 3; a position past 3 would get no
        // text.
        TabLayoutMediator(
            root.findViewById(R.id.tabs), root.findViewById<ViewPager2>(R.id.viewPager)
        ) { tab: TabLayout.Tab, position: Int ->
            when (position) {
                0 -> tab.text = resources.getString(R.string.samanya_jankari)
                1 -> tab.text = resources.getString(R.string.bimari_keet)
                2 -> tab.text = resources.getString(R.string.drip)
                3 -> tab.text = resources.getString(R.string.upwarak)
            }
        }.attach()
    }


    private fun initializeProgress() {
        CropDetailViewModel.getInstance().isLoading.observe(requireActivity()) {
            if (it) {
                root.findViewById<LinearLayout>(R.id.progressBar).visibility =
                    View.VISIBLE
            } else {
                root.findViewById<LinearLayout>(R.id.progressBar).visibility =
                    View.GONE
            }
        }

    }

}
