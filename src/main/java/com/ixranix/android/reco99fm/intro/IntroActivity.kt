/*
 * Shows five intro pages in a right-to-left aware ViewPager, each one an IntroFragment built from
 * a raw Lottie animation, an image asset folder and a title and subtitle. After setup, the content
 * fades in after a delay and the first page's animation starts. Tapping the register text records
 * that the intro was seen, opens MainActivity with the SCREEN extra forwarded from the launching
 * intent, and then closes this activity.
 */
package com.ixranix.android.reco99fm.intro

import android.app.Activity
import android.os.Handler
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.RadioEco99fmMain
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.navigation.adapter.PagerAdapter
import com.duolingo.open.rtlviewpager.RtlViewPager

class IntroActivity : EcoBaseActivity<IntroViewModel>() {

    override fun getViewModelClass(): Class<IntroViewModel> = IntroViewModel::class.java

    override fun getLayout() = R.layout.intro_activity

    override fun initView() {
        val pagerAdapter = PagerAdapter(supportFragmentManager)
        pagerAdapter.addFragment(
            IntroFragment.newInstance(
                R.raw.first_intro,
                "firstIntro/images/",
                getString(R.string.woho_nice_to_see_you),
                getString(R.string.intro_first_subtitle)
            )
        )
        pagerAdapter.addFragment(
            IntroFragment.newInstance(
                R.raw.second_intro,
                "secondIntro/images/",
                getString(R.string.second_intro_title),
                getString(R.string.second_intro_subtitle)
            )
        )
        pagerAdapter.addFragment(
            IntroFragment.newInstance(
                R.raw.third_intro,
                "thirdIntro/images/",
                getString(R.string.third_intro_title),
                getString(R.string.third_intro_subtitle)
            )
        )
        pagerAdapter.addFragment(
            IntroFragment.newInstance(
                R.raw.fourth_intro,
                "fourthIntro/images/",
                getString(R.string.fourth_intro_title),
                getString(R.string.fourth_intro_subtitle)
            )
        )
        pagerAdapter.addFragment(
            IntroFragment.newInstance(
                R.raw.fifth_intro,
                "fifthIntro/images/",
                getString(R.string.fifth_intro_title),
                getString(R.string.fifth_intro_subtitle)
            )
        )

        findViewById<RtlViewPager>(R.id.pager).adapter = pagerAdapter
        // With the limit equal to the page count (5), every page stays created. Each fragment's
        // view therefore stays alive for setUserVisibleHint to play or cancel its animation.
        findViewById<RtlViewPager>(R.id.pager).offscreenPageLimit = pagerAdapter.count
        findViewById<TextView>(R.id.register).setOnClickListener {
            // The seen flag is stored before navigating, so it is set even though this activity
            // finishes right after.
            EcoPreferences.getInstance().setSeenIntro(true)
            goToActivity(MainActivity::class.java)
        }

        animateContent()
    }

    private fun animateContent() {
        // After 500 ms, the container fades to full opacity over 200 ms and the animation of the
        // fragment the adapter gives for position 0 starts. If that fragment has no view yet,
        // playAnimation does nothing.
        Handler().postDelayed({
            findViewById<RelativeLayout>(R.id.intro_container).animate().alpha(1.0f).setDuration(200).start()
            ((findViewById<RtlViewPager>(R.id.pager).adapter as PagerAdapter).getItem(0) as IntroFragment).playAnimation()
        }, 500)

    }

    /**
     * Calls finish after starting the target, so going back from it does not return to the intro.
     */
    private fun <T : Activity> goToActivity(clazz: Class<T>) {
        NavigationUtils.goToActivityWithScreen(this, clazz, intent.getStringExtra(RadioEco99fmMain.SCREEN))
        finish()
    }
}
