package com.ixranix.android.reco99fm

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Plays Android's part for the app under Robolectric, with the stub server running: starts an activity from an
 * intent as the system would (the launcher's first), starts each activity the app starts, destroys what finishes,
 * and lets the main looper run (its clock moving) while background work answers.
 */
class AppHost : StubServerRule() {
    /**
     * The back stack, top last. Only the top is resumed; those below are stopped.
     */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    /** Intents the app started that no activity of the app answers (browser, share, mail, ...). */
    val external = mutableListOf<Intent>()

    /**
     * Throws on an empty stack, so it is read only after a launch.
     */
    val current: Activity get() = stack.last().get()

    override fun before() {
        super.before()
        // the preferences singleton outlives an Application under Robolectric: each test is a new process
        EcoPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        startProviders()
    }

    /**
     * Android creates the manifest's content providers as the process starts (lifecycle-process's starts
     * ProcessLifecycleOwner, a static singleton whose activity counts go back to a new process's first).
     */
    private fun startProviders() {
        val owner = ProcessLifecycleOwner.get()
        // The counts go back to a first start, so the first activity started sends ON_START and
        // ON_RESUME as it would in a new process.
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true).forEach {
            ProcessLifecycleOwner::class.java.getDeclaredField(it.key).apply { isAccessible = true }.set(owner, it.value)
        }
        val app = RuntimeEnvironment.getApplication()
        // `providers` is null when the manifest declares none, and then nothing is set up.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    override fun after() {
        // Tears down from the top. runCatching lets a failing or already destroyed controller
        // leave the rest, and the server stop, to run.
        stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        super.after()
    }

    /** The app from its launcher (or the given intent, e.g. a link), run until it settles. */
    fun launch(intent: Intent = launcherIntent()): Activity {
        start(intent)
        return settle()
    }

    /** Runs the app for about [millis] of wall time, or until [done] holds for the current screen. */
    fun settle(millis: Long = 1500, done: (Activity) -> Boolean = { false }): Activity {
        val app = RuntimeEnvironment.getApplication()
        // Each pass moves the looper clock 50 ms and sleeps 20 ms, so 1500 ms of wall time moves
        // the clock about 1050 ms at most (21 passes × 50).
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // One started activity per pass: the shadow hands each intent out once.
            shadowOf(app).nextStartedActivity?.let { start(it) }
            // A finishing bottom activity stays on the stack so that `current` still answers.
            stack.lastOrNull()?.takeIf { it.get().isFinishing && stack.size > 1 }?.let {
                it.pause().stop().destroy()
                stack.remove(it)
                // Android's order is restart and start, then the result, then resume.
                val below = stack.last().restart()
                // the result to the activity below when that one started it for a result (after onStart, as Android)
                val finished = shadowOf(it.get())
                runCatching { shadowOf(below.get()).receiveResult(it.get().intent, finished.resultCode, finished.resultIntent) }
                below.resume()
            }
            // `done` is asked only while a screen exists.
            if (stack.isNotEmpty() && done(current)) break
            Thread.sleep(20)
        }
        return current
    }

    /** Waits for [done], failing with what is on screen when it doesn't come. */
    fun <T : Activity> awaitScreen(type: Class<T>, millis: Long = 15_000): T {
        val activity = settle(millis) { type.isInstance(it) }
        check(type.isInstance(activity)) { "on ${describe()}, not ${type.simpleName}" }
        return type.cast(activity)!!
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className
        // A class name that is missing or fails to load counts as an intent for another app.
        val type = name?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (type == null || !Activity::class.java.isAssignableFrom(type)) {
            external += intent
            return
        }
        val top = stack.lastOrNull()
        val info = RuntimeEnvironment.getApplication().packageManager.getActivityInfo(intent.component!!, 0)
        // Reuses a top activity of the same class that isn't finishing: it gets onNewIntent, and
        // no second instance is made.
        if (top != null && top.get().javaClass == type && !top.get().isFinishing &&
            (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)) {
            top.newIntent(intent)
            return
        }
        // as on Android, CLEAR_TASK clears the task only together with NEW_TASK
        val clearTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        if (intent.flags and clearTask == clearTask) {
            stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
            stack.clear()
        } else {
            // A top that finishes as it starts the next one is destroyed and dropped. Otherwise it
            // is paused and stopped under the new one.
            top?.let { if (it.get().isFinishing) { it.pause().stop().destroy(); stack.remove(it) } else it.pause().stop() }
        }
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(type as Class<Activity>, intent).setup()
    }

    /** The screen's class and the texts a person sees on it. */
    fun describe(activity: Activity = current): String =
        activity.javaClass.simpleName + ": " + texts(activity.window.decorView).joinToString(" | ")

    fun texts(view: View): List<String> = when {
        // A hidden view, or one with no part on screen, gives nothing, and neither do its
        // children.
        !view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the screen (or [root], e.g. a dialog's window) into target/screens/[name].png (meaningful under @GraphicsMode(NATIVE)). */
    fun screenshot(name: String, activity: Activity = current, root: View = activity.window.decorView): File {
        // createBitmap rejects a zero width or height, which is what a view not yet laid out has.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        fun launcherIntent(): Intent {
            val app = RuntimeEnvironment.getApplication()
            // Fails when the manifest has no launcher activity.
            return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        }
    }
}
