/*
 * Hosts the login navigation graph in a full-screen window, with a background video set up again
 * on each resume. Any broadcast with the CLOSE_LOGISTER action finishes it. Back presses are
 * swallowed while the email confirmation screen is the current destination.
 */
package com.ixranix.android.reco99fm.login.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager
import androidx.navigation.fragment.NavHostFragment
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.extensions.initVideoView
import com.ixranix.android.reco99fm.login.viewModel.LogisterViewModel
import com.ixranix.android.reco99fm.login.widget.FullScreenVideoView

class LogisterActivity : EcoBaseActivity<LogisterViewModel>() {

    companion object {
        const val CLOSE_LOGISTER = "close_logister"
    }

    override fun getLayout(): Int {
        return R.layout.activity_logister
    }

    override fun getViewModelClass(): Class<LogisterViewModel> =
        LogisterViewModel::class.java

    override fun initView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(receiver, IntentFilter(CLOSE_LOGISTER))
    }

    /**
     * Ignores the intent's contents; receiving the action is enough to close.
     */
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        findViewById<FullScreenVideoView>(R.id.video_view).initVideoView(this, R.raw.registration_new)
    }

    override fun onBackPressed() {
        // The !! throws if the layout lacks nav_host_fragment. A null current destination falls
        // through to the default back handling.
        val currentDestination = NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!).currentDestination
        val destinationId = currentDestination?.id
        if(destinationId != null && destinationId == R.id.confirmEmailFragment){
            // Back is ignored on the email confirmation screen
        } else {
            super.onBackPressed()
        }
    }
}
