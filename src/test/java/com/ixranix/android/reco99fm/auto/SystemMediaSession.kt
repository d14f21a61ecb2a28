/*
 * Shadows MediaSession and MediaController so that commands and state pass between them within one
 * process. The session shadow replaces its token's binder with a dynamic proxy, whose handler
 * turns each controller call into the matching call on the session's callback stub. setMetadata
 * and setPlaybackState store the value and post it to every registered controller on the main
 * looper. A controller built from such a token finds the session through the proxy, registers
 * itself, and starts from the stored metadata and state.
 */
package com.ixranix.android.reco99fm.auto

import android.content.Context
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * The system's media session service, which Robolectric leaves out: the transport controls of a controller made from
 * a session's token reach the session's callback (as the system's session record calls it), and the session's
 * metadata and playback state reach its controllers. Used with [SystemMediaController] in @Config(shadows).
 */
@Implements(MediaSession::class)
class SystemMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession
    private var metadata: MediaMetadata? = null
    private var state: PlaybackState? = null
    private val controllers = mutableListOf<ShadowMediaController>()

    /** A controller's commands (pause(pkg), playFromMediaId(pkg, id, extras), ...) as the session's onX(pkg, pid, uid, ...). */
    private inner class Commands : InvocationHandler {
        val session get() = this@SystemMediaSession
        private val binder = Binder()

        // Maps pause(pkg) to onPause(pkg, pid, uid): the callback method needs two more parameters
        // than the call, and the call must carry at least its package argument. Calls with no
        // arguments, or with no matching method, do nothing.
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
            // The token's owner may ask for a binder, so a fixed Binder is handed back.
            if (method.name == "asBinder") return binder
            val name = "on" + method.name.replaceFirstChar { it.uppercase() }
            val callback = ReflectionHelpers.getField<ISessionCallback>(this@SystemMediaSession.session, "mCbStub")
            val size = args?.size ?: 0
            ISessionCallback::class.java.methods.find { it.name == name && it.parameterCount == size + 2 && size > 0 }
                ?.invoke(callback, args!![0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
            // A proxy that returns null for a primitive return type throws on unboxing, so
            // primitives get false or zero.
            return when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                java.lang.Long.TYPE -> 0L
                Integer.TYPE -> 0
                else -> null
            }
        }
    }

    @Implementation
    fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?) {
        // The real constructor runs first, so the session's callback stub and token exist before
        // the token's binder is swapped.
        Shadow.invokeConstructor(MediaSession::class.java, session, ClassParameter.from(Context::class.java, context),
            ClassParameter.from(String::class.java, tag), ClassParameter.from(Bundle::class.java, sessionInfo))
        val commands = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java), Commands())
        // From here on, every controller built from this token sends its commands to Commands.
        ReflectionHelpers.setField(session.sessionToken, "mBinder", commands)
    }

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        this.metadata = metadata
        post { it.setMetadata(metadata); it.executeOnMetadataChanged(metadata) }
    }

    @Implementation
    fun setPlaybackState(state: PlaybackState?) {
        this.state = state
        post { it.setPlaybackState(state); it.executeOnPlaybackStateChanged(state) }
    }

    /**
     * Iterating over a copy lets a controller register during dispatch without disturbing the
     * loop. Changes reach controllers only when the main looper runs, as the tests' await loops
     * make it do.
     */
    private fun post(action: (ShadowMediaController) -> Unit) =
        Handler(Looper.getMainLooper()).post { controllers.toList().forEach(action) }

    companion object {
        /**
         * Returns null for tokens whose binder is not a Commands proxy, so those controllers keep
         * the plain shadow's behaviour.
         */
        fun of(token: MediaSession.Token): SystemMediaSession? = ReflectionHelpers.getField<Any>(token, "mBinder")
            ?.takeIf { Proxy.isProxyClass(it.javaClass) }
            ?.let { (Proxy.getInvocationHandler(it) as? Commands)?.session }
    }

    /** A controller made from a session's token: it reads the session's state and hears its changes. */
    @Implements(MediaController::class)
    class SystemMediaController : ShadowMediaController() {
        @Implementation
        override fun __constructor__(context: Context, token: MediaSession.Token) {
            super.__constructor__(context, token)
            // Registering after super means this shadow is set up before the session can post to
            // it. The two setters seed the controller with what the session already holds.
            of(token)?.let {
                it.controllers += this
                setMetadata(it.metadata)
                setPlaybackState(it.state)
            }
        }
    }
}
