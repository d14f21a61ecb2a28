package com.ixranix.android.reco99fm.navigation.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.ixranix.android.reco99fm.general.EcoProBaseFragment

/**
 * The pages of a pager, in the order added; a page's title and id are its fragment's tag.
 * The legacy behaviour keeps setUserVisibleHint calls coming, which the pages rely on to know they are shown.
 */
@Suppress("DEPRECATION")
class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    /**
     * Page order is insertion order. addFragment does not notify the pager, so add every page
     * before setting the adapter.
     */
    private val fragments = ArrayList<EcoProBaseFragment<*>>()

    fun addFragment(fragment: EcoProBaseFragment<*>) {
        fragments.add(fragment)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = fragments.size

    /**
     * Null for a fragment added without a tag.
     */
    override fun getPageTitle(position: Int): CharSequence? = fragments[position].tag

    /**
     * The position of the page tagged with this id, or -1.
     */
    fun getItemIndexById(id: String) = fragments.indexOfFirst { it.tag == id }
}
