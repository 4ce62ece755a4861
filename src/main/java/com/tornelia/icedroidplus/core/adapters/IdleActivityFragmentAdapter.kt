/*
 * Feeds a ViewPager2 with a welcome page followed by one page per ad. displayAds replaces the
 * list, rebuilds the pages and then runs its callback.
 */
package com.tornelia.icedroidplus.core.adapters

import android.view.Gravity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo
import com.tornelia.icedroidplus.core.fragments.IdleAdvertismentFragment
import com.tornelia.icedroidplus.core.fragments.IdleWelcomeFragment

/**
 * The idle screen's pages: the welcome, then one page per ad, their pictures on alternate sides.
 */
class IdleActivityFragmentAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private var ads: List<AdvertisingInfo> = emptyList()

    fun displayAds(ads: List<AdvertisingInfo>, then: () -> Unit) {
        this.ads = ads
        notifyDataSetChanged()
        then()
    }

    override fun getItemCount() = ads.size + 1

    /**
     * Position 0 gets id 0 and each ad an odd id (its hash shifted left with the low bit set; hash
     * 3 gives 7), so no ad collides with the welcome page. containsItem uses the same formula to
     * match kept pages to current ads.
     */
    override fun getItemId(position: Int): Long = if (position == 0) 0 else ads[position - 1].hashCode().toLong() shl 1 or 1

    override fun containsItem(itemId: Long): Boolean = itemId == 0L || ads.any { (it.hashCode().toLong() shl 1 or 1) == itemId }

    override fun createFragment(position: Int): Fragment = if (position == 0) {
        IdleWelcomeFragment()
    } else {
        IdleAdvertismentFragment().apply {
            // Odd positions, the first ad included, put the picture at START; even positions put
            // it at END.
            arguments = bundleOf(
                IdleAdvertismentFragment.ARG_AD_INFO to ads[position - 1],
                IdleAdvertismentFragment.ARG_IMAGE_GRAVITY to if (position % 2 == 1) Gravity.START else Gravity.END
            )
        }
    }
}
