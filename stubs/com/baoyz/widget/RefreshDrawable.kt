// Stands in for RefreshDrawable of PullRefreshLayout (com.baoyz.widget), which the registry does not serve.
package com.baoyz.widget

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

/** What PullRefreshLayout shows above its list: drawn as far as the pull goes, animated while refreshing. */
abstract class RefreshDrawable : Drawable(), Animatable {
    /** How far the list is pulled, 0 to 1 (1 = far enough to refresh). */
    abstract fun setPercent(percent: Float)
}
