/*
 * Holds a tab's key plus the title and icon resource ids.
 */
package com.ixranix.android.reco99fm.auto

data class Tab(val key: String, val titleId: Int, val iconId: Int)
