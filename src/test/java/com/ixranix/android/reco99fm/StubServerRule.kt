package com.ixranix.android.reco99fm

import android.os.Looper
import androidx.lifecycle.LiveData
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import server.StubServer

/**
 * Runs the stub server for one test and points the app at it (reco99fm.server).
 */
open class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        // Port 0 lets the system pick a free port.
        server = StubServer.start(0)
        // Set before any app code in the test reads the server address.
        System.setProperty("reco99fm.server", server.origin())
    }

    override fun after() {
        System.clearProperty("reco99fm.server")
        server.stop()
    }

    /** The server's config object, which the tests change while it runs. */
    val config get() = server.data().getAsJsonObject("config")

    /** Runs the main looper until the live data holds a value that done accepts (network answers come from io threads). */
    fun <T> await(liveData: LiveData<T>, done: (T?) -> Boolean): T? {
        val deadline = System.currentTimeMillis() + 15_000
        // A value that already passes returns without running the looper.
        while (!done(liveData.value)) {
            // Fails with the last value seen, after 15 s.
            check(System.currentTimeMillis() < deadline) { "still ${liveData.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return liveData.value
    }
}
