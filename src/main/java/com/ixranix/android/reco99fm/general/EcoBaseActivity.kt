package com.ixranix.android.reco99fm.general

import android.content.pm.ActivityInfo
import android.os.Bundle
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.helper.EventsManager
import com.zalrafen.infrastructure.mvvm.view.BaseActivity
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel

/**
 * An abstract base activity for general usage
 */
abstract class EcoBaseActivity<T : BaseViewModel> : BaseActivity<T>()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Read before super.onCreate so the orientation is requested before the base activity sets
        // up its views.
        isTablet = resources.getBoolean(R.bool.isTablet) // Check if current device is a tablet
        if(isTablet)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE // Set the activity's orientation according to the device type
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Created before super.onCreate so subclasses can use eventsManager during their own
        // setup.
        eventsManager = EventsManager(applicationContext)

        super.onCreate(savedInstanceState)
    }

    /**
     * Manages app events
     */
    lateinit var eventsManager: EventsManager

    /**
     * Boolean flag identifying is the activity deals a tablet or non-tablet
     */
    private var isTablet : Boolean = false

    protected fun isTablet() = isTablet

    override fun onDestroy()
    {
        super.onDestroy()
        // Flushed on every destroy, including configuration changes.
        eventsManager.flush() // Flush the events
    }
}
