package app.prilalor.ui.adapter

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import app.prilalor.ui.fragments.BimariKitFragment
import app.prilalor.ui.fragments.DripNutrigationFragment
import app.prilalor.ui.fragments.LakeOfUrwarkFragment
import app.prilalor.ui.fragments.SamanayJankariFragment
import app.prilalor.ui.model.UserCrops

/**
 * Pages the crop-detail tabs. Every tab gets the same cropData under the "crops_data" key. The
 * pages live in [fragment]'s own manager, so they go when the crop detail goes.
 */
class CropDetailPagerAdapter(
        fragment: Fragment,
        val itemsCount: Int,
        var cropsId: String?,
        var cropsImage: String?,
        var cropData: UserCrops.Result?
) : FragmentStateAdapter(fragment) {

    lateinit var mFragment: Fragment
    override fun getItemCount(): Int {
        return itemsCount
    }

    /**
     * Only positions 0 to 3 set mFragment, so itemsCount must not exceed 4. A larger position
     * returns the last fragment created again, or throws on the first call because mFragment is
     * still unset.
     */
    override fun createFragment(position: Int): Fragment {
        // Return a NEW fragment instance in createFragment(int)
        when (position) {
            0 -> {
                mFragment= SamanayJankariFragment()
                mFragment.arguments= bundleOf("crops_data" to cropData)
            }
            1 -> {
                mFragment=BimariKitFragment()
                mFragment.arguments= bundleOf("crops_data" to cropData)
            }
            2 -> {
                mFragment=DripNutrigationFragment()
                mFragment.arguments= bundleOf("crops_data" to cropData)
            }
            3 -> {
                mFragment=LakeOfUrwarkFragment()
                mFragment.arguments= bundleOf("crops_data" to cropData)
            }

        }
        return mFragment
    }
}
