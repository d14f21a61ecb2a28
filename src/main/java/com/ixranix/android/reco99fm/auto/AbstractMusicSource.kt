package com.ixranix.android.reco99fm.auto

import android.annotation.SuppressLint
import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
abstract class AbstractMusicSource : MusicSource {
    @SuppressLint("UseSparseArrays")
    var state: Int = 1
        set(value) {
            // 3 = initialized, 4 = error: both end loading, so waiting listeners are notified
            if (value == 3 || value == 4) {
                // Listeners run under the same lock that guards registration, so none can be added
                // between setting the end state and notifying.
                synchronized(onReadyListeners) {
                    field = value
                    onReadyListeners.forEach { listener ->
                        listener(state == 3)
                    }
                    onReadyListeners.clear()
                }
            } else {
                field = value
            }
        }

    private val onReadyListeners = mutableListOf<(Boolean) -> Unit>()

    override fun whenReady(performAction: (Boolean) -> Unit): Boolean = synchronized(onReadyListeners) {
        when (state) {
            // still created or initializing
            1, 2 -> {
                // Listeners are dropped once notified, so an end state set again (each failing
                // loader sets the error state) does not call them once more.
                onReadyListeners += performAction
                false
            }
            else -> {
                // Already finished: runs at once, reporting success unless the state is the error
                // state 4.
                performAction(state != 4)
                true
            }
        }
    }
}
