package com.ixranix.android.reco99fm.liveradio

import android.content.Context
import android.util.AttributeSet
import com.google.android.exoplayer2.ui.DefaultTimeBar

/**
 * The players' exo_progress time bar; PlayerControlView finds it by that id and drives it.
 */
class EcoTimeBar(context: Context, attrs: AttributeSet?) : DefaultTimeBar(context, attrs)
