package com.ixranix.android.reco99fm.start

import com.ixranix.android.reco99fm.AppHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the app from its launcher (RadioEco99fmMain with EcoProApplication) against the stub server;
 * prints the screen it reaches with its texts and draws it into target/screens/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val host = AppHost()

    @Test
    fun start() {
        host.launch()
        // There is no expected screen to await, so the test settles for a fixed time before
        // reporting whatever is showing.
        host.settle(8000)
        println("Screen reached: " + host.describe())
        println("Screenshot: " + host.screenshot("start").absolutePath)
    }
}
