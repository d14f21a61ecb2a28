package com.ixranix.android.reco99fm.OnBoarding.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The onboarding pages, in order. The legacy behaviour keeps setUserVisibleHint calls coming (the final page
 * focuses its name field when shown).
 */
@Suppress("DEPRECATION")
class OnBoardingPagerAdapter(fm: FragmentManager, val fragments: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size
}
