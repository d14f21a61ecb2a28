/*
 * A tab bar inflated from a footer layout, where each RadioGroup child is a tab addressed by a
 * MenuOrTabBar's index. Calling init(list, freeUser) runs four steps in order: map each item id to
 * its radio button and attach a listener that passes the id to the hosting MainActivity, hide
 * tabs, dim and disable inactive ones, then click the first eligible tab. mIdsMap is the shared
 * lookup from item id to tab view that the disabling step reads. The click listeners expect the
 * view's context to be a MainActivity.
 */
package com.ixranix.android.reco99fm.general.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.lifecycle.LifecycleObserver
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.splash.model.realmObject.MenuOrTabBar

open class TabsView : RelativeLayout, LifecycleObserver {

	protected lateinit var mRadioGroup: RadioGroup
	/**
	 * Keyed by MenuOrTabBar id. If two items share an id, the later item's view replaces the
	 * earlier one, so only that view is dimmed or enabled afterwards.
	 */
	protected var mIdsMap = hashMapOf<String, View>()
	protected lateinit var mContext: Context


	constructor(context: Context) : super(context) {
		mContext = context
		init()
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		mContext = context
		init()
	}

	constructor(context: Context, attrs: AttributeSet,
				defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		mContext = context
		init()
	}

	companion object {
		const val SEARCH = 2
		const val CONVERSION = 5
	}


	protected open fun init() {
		LayoutInflater.from(mContext).inflate(R.layout.view_footer, this, true)
		mRadioGroup = findViewById(R.id.radio_group)

	}

	protected open fun initIdsMap(list: List<MenuOrTabBar>, freeUser: Boolean) {
		list.forEach { item ->
			val id = item.id
			val radioButton = mRadioGroup.getChildAt(item.index)
			mIdsMap[id] = radioButton
			mIdsMap[item.id]?.setOnClickListener({
				(mContext as MainActivity).currentPage(item.id)
			})
		}
	}

	protected open fun setItemsVisibility(freeUser: Boolean) {
		// A phone's search tab is always hidden here, whatever the value of freeUser (a tablet's
		// child 2 is its Music tab); subclasses may override this.
		if (!resources.getBoolean(R.bool.isTablet)) mRadioGroup.getChildAt(SEARCH).visibility = View.GONE
	}

	private fun setListDisability(tabBars: List<MenuOrTabBar>) {
		tabBars.forEach {
			setItemDisability(it.id, it.isActive)
		}
	}

	/**
	 * Inactive tabs get 0.3 alpha and stop taking clicks. An id that is not in mIdsMap changes
	 * nothing, because every access on the view is null-safe.
	 */
	private fun setItemDisability(s: String, isActive: Boolean) {
		val view = mIdsMap[s]
		if (isActive) {
			view?.isClickable = true
			view?.alpha = 1f
		} else {
			view?.isClickable = false
			view?.alpha = 0.3f
		}
	}

	/**
	 * Clicks only the first active tab in list order, not in index order. For a free user, the tab
	 * at index SEARCH (2) is also skipped, so [search active, index 0 active] selects index 0. If
	 * no tab qualifies, no tab is selected.
	 */
	private fun setInitialEnabledTab(tabBars: List<MenuOrTabBar>, freeUser: Boolean) {
		for (menuOrTabBar in tabBars) {
			if (freeUser) {
				if (!menuOrTabBar.isActive || menuOrTabBar.index == SEARCH)
					continue
				mRadioGroup.getChildAt(menuOrTabBar.index).performClick()
				break
			} else {
				if (!menuOrTabBar.isActive)
					continue
				mRadioGroup.getChildAt(menuOrTabBar.index).performClick()
				break
			}
		}

	}

	/**
	 * The listeners from initIdsMap must exist before the last step's performClick, so that the
	 * initial selection reaches MainActivity.currentPage.
	 */
	fun init(list: List<MenuOrTabBar>, freeUser: Boolean) {
		initIdsMap(list, freeUser)
		setItemsVisibility(freeUser)
		setListDisability(list)
		setInitialEnabledTab(list, freeUser)

	}

	/**
	 * Goes through the same click listener as a user tap, so once init has wired this index, the
	 * activity is also told which page to show.
	 */
	fun setCurrentTab(tabBar: MenuOrTabBar) {
		mRadioGroup.getChildAt(tabBar.index).performClick()
	}

}
