package com.ixranix.android.reco99fm

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.liveradio.AudioService
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Steps the login and main-screen tests share. */

/** Base of the test classes whose screens bind AudioService: a bind creates the real service, as Android would. */
abstract class BindsRealServices {
    companion object {
        @BeforeClass
        @JvmStatic
        fun bindRealServices() {
            // Set before any test of the class starts, so every bind in it creates the real
            // service.
            System.setProperty("robolectric.bindRealServices", "true")
        }

        @AfterClass
        @JvmStatic
        fun bindShadowServices() {
            // Cleared so that later test classes get Robolectric's shadow binding again.
            System.clearProperty("robolectric.bindRealServices")
        }
    }
}

/** The launcher with the intro already seen, up to the main screen of a first start (an anonymous listener). */
fun AppHost.toMain(): MainActivity {
    // Set before the launch, so the splash goes straight to the main screen.
    EcoPreferences.getInstance().setSeenIntro(true)
    launch()
    return awaitScreen(MainActivity::class.java)
}

/** A link tapped in a browser or mail app: the app's activity whose manifest filter takes it. */
fun AppHost.open(link: String): Activity {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
    // Fails when no manifest filter takes the link. The explicit class lets the host start the
    // activity itself.
    val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
    return launch(intent.setClassName(target.packageName, target.name))
}

/** Taps a view of the current screen and lets the app answer (RxView clicks drop taps closer than 500 ms). */
fun AppHost.click(id: Int): Activity {
    current.findViewById<View>(id).performClick()
    // 700 ms is longer than the 500 ms window, so the next tap isn't dropped.
    return settle(700)
}

/** Scrolls the list to the row at [position] and clicks it once it is laid out. */
fun AppHost.click(list: RecyclerView, position: Int) {
    // scrollToPosition returns Unit, so `== Unit && false` scrolls on each pass while the
    // condition stays false until the row exists.
    settle(15_000) { list.findViewHolderForAdapterPosition(position) != null || list.scrollToPosition(position) == Unit && false }
    checkNotNull(list.findViewHolderForAdapterPosition(position)) { "no row $position on ${describe()}" }.itemView.performClick()
}

/** A call to the stub server as the signed-in listener (the app's last ID token): the status and body. */
fun AppHost.call(method: String, path: String, body: String? = null): Pair<Int, String> {
    val c = URL(server.origin() + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    c.setRequestProperty("Authorization", "Bearer " + EcoPreferences.getInstance().idToken)
    c.setRequestProperty("eco99fm-App-Auth", "test")
    if (body != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    // From status 400 up the body is in errorStream. That stream can be null, which gives an empty
    // body.
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    return c.responseCode to (stream?.reader()?.readText() ?: "")
}

/** The running AudioService once the app has started it (startAudio), given those starts as Android would. */
fun AppHost.startedAudio(): AudioService {
    val app = RuntimeEnvironment.getApplication()
    var service: AudioService? = null
    // BIND_AUTO_CREATE creates the service if the app hasn't yet.
    app.bindService(Intent(app, AudioService::class.java), object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as AudioService.AudioBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }, Context.BIND_AUTO_CREATE)
    // Waits for the binder and for at least one start carrying audio_action.
    settle(10_000) { service != null && shadowOf(app).allStartedServices.any { it.hasExtra("audio_action") } }
    // Drains the queue of started services, so later reads see only newer starts. Each start goes
    // to the bound instance with startId 1.
    generateSequence { shadowOf(app).nextStartedService }.filter { it.hasExtra("audio_action") }
        .forEach { service!!.onStartCommand(it, 0, 1) }
    return service!!
}
