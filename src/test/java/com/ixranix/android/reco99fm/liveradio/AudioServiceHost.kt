package com.ixranix.android.reco99fm.liveradio

import android.content.ComponentName
import android.content.Intent
import android.media.AudioTrack
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Plays the platform's part for AudioService: the screens bind the one running service, and the intents the app
 * starts it with reach its onStartCommand when [deliver] runs (call it while the app settles).
 */
class AudioServiceHost {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service is only created here; it gets start commands only through deliver.
     */
    private val controller = Robolectric.buildService(AudioService::class.java).create()
    val service: AudioService get() = controller.get()
    val player get() = service.exoPlayer!!

    init {
        // Binding to AudioService's component returns this service's binder, so the screens bind
        // the one instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), service.onBind(null))
    }

    /** Hands the started intents to the service; the list of those that carried an action. */
    fun deliver(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()
        .filter { it.component?.className == AudioService::class.java.name }
        .onEach { controller.withIntent(it).startCommand(0, 1) }
        .filter { it.hasExtra("audio_action") }

    fun destroy() {
        controller.destroy()
    }
}

/** An [AudioServiceHost] for the length of each test, for screens that only need the service bound. */
class AudioServiceBinding : ExternalResource() {
    private lateinit var host: AudioServiceHost

    override fun before() {
        host = AudioServiceHost()
    }

    override fun after() {
        host.destroy()
    }
}

/**
 * An audio output that holds its play position (Robolectric's takes each write as played at once, so a player ends
 * its media as soon as it loads it): players stay playing where they are put, and only seeks move them.
 */
@Implements(AudioTrack::class)
class StillAudioTrack : ShadowAudioTrack() {
    /**
     * The head never advances, so media never reaches its end; only seeks move the position.
     */
    @Implementation
    override fun getPlaybackHeadPosition() = 0
}
