/*
 * Stateless top-level helpers and extensions shared across the app, covering keyboard and
 * connectivity checks, playback control through intents to AudioService, reads of PlayerState
 * LiveData, song-boundary timing, link sharing, analytics, downloads and view-tree walks. Playback
 * runs along one chain: playOneTracks builds a MediaContent list, shuffleAudioAndStart reorders
 * it, and startAudio hands it to AudioService as an intent extra. Analytics runs from the Fragment
 * fireEvent to the EcoBaseActivity fireEvent and on to its eventsManager, with
 * getAnalyticsBaseBundle supplying the id parameters. Any state lives in the service, the LiveData
 * or the activities passed in, never in this file.
 */
package com.ixranix.android.reco99fm.general.extensions

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.EcoBaseActivity
import com.ixranix.android.reco99fm.general.utils.NavigationUtils
import com.ixranix.android.reco99fm.liveradio.AudioService
import com.ixranix.android.reco99fm.liveradio.LiveRadioMediaContent
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.main.view.activity.MainActivity
import com.ixranix.android.reco99fm.myMusic.CarouselItem
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.myMusic.PlaylistItemResponse
import com.ixranix.android.reco99fm.settings.ApproveMailingActivity
import com.ixranix.android.reco99fm.settings.profile.ToastDialog
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.util.Util
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.zalrafen.infrastructure.mvvm.view.BaseActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.Disposable
import java.io.File
import java.net.URLDecoder

/**
 * Returns false when there is no active network, because a null NetworkInfo makes the safe call
 * yield null, which is not equal to true.
 */
fun hasInternetConnection(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
    return activeNetwork?.isConnectedOrConnecting == true
}

/**
 * When nothing has focus, a new throwaway View stands in so the call still has a view to take a
 * window token from.
 */
fun Activity.hideKeyboard() {
    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val activeInputView: View = this.currentFocus ?: View(this)
    inputManager.hideSoftInputFromWindow(activeInputView.windowToken, 0)
}

fun Context.hideKeyboard(input:EditText){
    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(input.windowToken, 0)
}

fun showKeyboard(context: Context, view: View){
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
}

fun CharSequence.isEmailValid(): Boolean {
    return if (TextUtils.isEmpty(this)) {
        false
    } else {
        Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }
}

/**
 * Falls back to a fixed user-facing message when the throwable has no message.
 */
fun Throwable.resolveError(): String = message ?: "נראה שמשהו השתבש :/"

fun openGmail(context: Context) {
    // Does nothing when the Gmail package is not installed, since no launch intent is returned.
    context.packageManager.getLaunchIntentForPackage("com.google.android.gm")?.let { context.startActivity(it) }
}

/**
 * Changes the caller's list in place, keeping firstMediaContent at the head and shuffling the
 * rest, so [A,B,C,D] with C gives C followed by A, B and D in random order; firstMediaContent must
 * be in the list, and an empty list is still sent to startAudio.
 */
fun <T : MediaContent> Context.shuffleAudioAndStart(mediaContents: ArrayList<T>, firstMediaContent: T) {
    if (!mediaContents.isNullOrEmpty()) {
        val song = mediaContents.removeAt(mediaContents.indexOf(firstMediaContent))
        mediaContents.shuffle()
        mediaContents.add(0, song)
    }
    startAudio(mediaContents)
}

fun <T : MediaContent> Context.startAudio(mediaContents: ArrayList<T>) {
    val intent = Intent(this, AudioService::class.java)
    intent.putExtra("media_content", mediaContents)
    intent.putExtra("audio_action", 3)
    // ExoPlayer's Util uses startForegroundService on API 26 and above and startService below, so
    // AudioService has to promote itself to the foreground once started.
    Util.startForegroundService(this, intent)
}

/**
 * Unlike startAudio, this uses a plain startService, so it only reaches a service the system
 * allows to start in its current state.
 */
fun Context.toggleCurrentContentLiked(isLiked: Boolean, contentId: String) {
    val intent = Intent(this, AudioService::class.java)
    intent.putExtra(AudioService.IS_LIKED, isLiked)
    intent.putExtra(AudioService.CONTENT_ID, contentId)
    intent.putExtra("audio_action", 5)
    startService(intent)
}

fun Context.convertDpToPixel(dp: Float): Float {
    val metrics = resources.displayMetrics
    // 160 dpi is the baseline density, so 10 dp on a 480 dpi screen gives 10 × 3 = 30 px.
    return dp * (metrics.densityDpi / 160f)
}

/**
 * Idle carries a player but no content, so it yields null here while getPlayer still returns its
 * player.
 */
fun MutableLiveData<PlayerState>.getMediaContent(): MediaContent? = when (val value = this.value) {
    is PlayerState.Playing -> value.mediaContent
    is PlayerState.NewContent -> value.mediaContent
    is PlayerState.Preparing -> value.mediaContent
    else -> null
}

fun MutableLiveData<PlayerState>.getPlayer(): SimpleExoPlayer? = when (val value = this.value) {
    is PlayerState.Playing -> value.player
    is PlayerState.NewContent -> value.player
    is PlayerState.Preparing -> value.player
    is PlayerState.Idle -> value.player
    else -> null
}

fun MutableLiveData<Boolean>.getSafeValue(): Boolean = this.value ?: false

/**
 * With no songs on the chosen item, every track is played with the chosen one first and the rest
 * shuffled, and the player screen opens; otherwise the playlist-songs screen gets the first 30
 * items of the list, which is not rotated to the selection.
 */
fun playOneTracks(items: List<CarouselItem>, carouselItem: CarouselItem, activity: Activity, transitionView: View) {
    val oneTrackMediaContents = arrayListOf<MediaContent>()
    val index = items.indexOf(carouselItem)
    items.forEach {
        oneTrackMediaContents.add(it.oneTrackMediaContent)
    }
    if (carouselItem.songs.isNullOrEmpty()) {
        // Moves the chosen track to the head, and shuffleAudioAndStart then finds it there by
        // indexOf and keeps it first.
        val song = oneTrackMediaContents.removeAt(index)
        oneTrackMediaContents.add(0, song)
        activity.shuffleAudioAndStart(oneTrackMediaContents, song)
        NavigationUtils.openPlayer(activity, false)
    } else {
        val playerId = carouselItem.oneTrackMediaContent.id
        val maxSongsSupport = 30
        // Caps the list at maxSongsSupport, so 45 items are cut to the first 30 and 12 items stay
        // 12.
        val size = if (oneTrackMediaContents.size < maxSongsSupport) {
            oneTrackMediaContents.size
        } else {
            maxSongsSupport
        }
        NavigationUtils.playlistSongs(activity, transitionView, ArrayList(oneTrackMediaContents.subList(0, size)), true, playerId)
    }
}

/**
 * Matches by id, not by equals, so two different instances for the same track count as present.
 */
fun ArrayList<OneTrackMediaContent>.has(target: OneTrackMediaContent) = any { it.id == target.id }

fun List<PlaylistItemResponse>.getCarouselItems(): ArrayList<CarouselItem> {
    val carouselItems = arrayListOf<CarouselItem>()
    forEach {
        carouselItems.add(it.carouselItem)
    }
    return carouselItems
}

/**
 * Integer division truncates, so 12,999 ms gives 12 s.
 */
fun Long.convertMillisecondsToSeconds() = this / 1000

fun convertSecondsToLongMilliseconds(seconds: Int) = (seconds * 1000).toLong()

/**
 * Returns the start, in milliseconds, of the first song that begins strictly after the current
 * whole second, or -1 when none does; with 12,500 ms (12 s) and song starts 0, 10 and 40, it
 * returns 40,000.
 */
fun getNextSongMilliseconds(oneTrackMediaContent: OneTrackMediaContent?, currentMilliseconds: Long): Long {
    val currentSeconds: Long = currentMilliseconds.convertMillisecondsToSeconds()
    oneTrackMediaContent?.songs?.forEachIndexed { index, it ->
        // A first song that starts later than 6 seconds is skipped
        if ((index != 0 || it.start <= 6) && it.start > currentSeconds) {
            return convertSecondsToLongMilliseconds(it.start)
        }
    }
    return -1
}

fun Activity.shareDynamicLink(shareName: String, id: String, shareText: String, button: View) {
    // The button stays disabled until the link request completes, which blocks repeated taps from
    // starting parallel requests.
    button.isEnabled = false
    FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse("https://radio.example/$shareName/$id"))
            .setDomainUriPrefix("https://links.radio.example")
            .setNavigationInfoParameters(
                    DynamicLink.NavigationInfoParameters.Builder()
                            .setForcedRedirectEnabled(true)
                            .build())
            .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder()
                            .build())
            .setIosParameters(
                DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
                    .setAppStoreId("YOUR_APP_STORE_ID")
                    .build())
            .buildShortDynamicLink()
            .addOnCompleteListener { task ->
                button.isEnabled = true
                if (task.isSuccessful) {
                    val shortLink = task.result?.shortLink
                    // The short link URI is passed through toString to the share sheet built by
                    // NavigationUtils.
                    NavigationUtils.share(this, shortLink.toString())
                } else {
                    Toast.makeText(this, "שיתוף הלינק נכשל", Toast.LENGTH_SHORT).show()
                }
            }
}

/**
 * Goes to MainActivity only when the user has seen both the push and the email approvals, and
 * forwards the incoming "screen" extra to the next activity.
 */
fun goToMailingIfNeeded(baseActivity: BaseActivity<*>, user: User) {
    val activity = when (user.hasSeenPushApproval && user.hasSeenEmailApproval) {
        true -> MainActivity::class.java
        false -> ApproveMailingActivity::class.java
    }
    NavigationUtils.goToActivityWithScreen(baseActivity, activity, baseActivity.intent.getStringExtra("screen"))
}

/**
 * requireActivity throws when the fragment is not attached, and the event is dropped silently when
 * the host is not an EcoBaseActivity.
 */
fun fireEvent(fragment: Fragment, eventName: String, bundle: Bundle = Bundle()) {
    val activity = fragment.requireActivity()
    if (activity is EcoBaseActivity<*>) {
        activity.fireEvent(eventName, bundle)
    }
}

fun EcoBaseActivity<*>.fireEvent(eventName: String, bundle: Bundle = Bundle()) {
    eventsManager.fireEvent(eventName, bundle)
}

/**
 * Puts the id under a key that depends on the content type, and any other type gets an empty
 * Bundle.
 */
fun MediaContent.getAnalyticsBaseBundle() = Bundle().apply {
    if (this@getAnalyticsBaseBundle is OneTrackMediaContent) {
        this.putString("playlist_id", this@getAnalyticsBaseBundle.id)
    } else if (this@getAnalyticsBaseBundle is TalAviadMediaContent) {
        this.putString("program_id", this@getAnalyticsBaseBundle.id)
    } else if (this@getAnalyticsBaseBundle is LiveRadioMediaContent) {
    }
}

/**
 * videoPath is a raw resource id, placed into an android.resource URI under this app's package and
 * played on a loop.
 */
fun VideoView.initVideoView(context: Context, videoPath: Int) {
    val uri = Uri.parse("android.resource://${context.packageName}/${videoPath}")
    this.setVideoURI(uri)
    this.setOnPreparedListener { player ->
        player.isLooping = true
    }
    this.setOnErrorListener { mp, what, extra ->
        // Report the error as handled so no error dialog is shown
        true
    }
    this.start()
}

fun View.isClickEnabled(isEnabled: Boolean) {
    // Half alpha is the disabled look, set together with isEnabled so appearance and touch
    // handling agree.
    alpha = if (isEnabled) 1f else 0.5f
    this.isEnabled = isEnabled
}

/**
 * Decodes URL-encoded text as UTF-8, so "+" becomes a space and "%20" becomes a space.
 */
fun String.getDecodedString() = URLDecoder.decode(this, "UTF-8")

/**
 * The caller owns the returned Disposable and must dispose of it to drop the permission
 * subscription.
 */
fun EcoBaseActivity<*>.setupTalAviadDownload(mediaContent: TalAviadMediaContent, externalStorageDirectory: File, rxPermissions: RxPermissions): Disposable {
    // The title becomes the file name, a "/" in it turned into "_", so the file stays in the
    // given directory.
    val destination = File(externalStorageDirectory, mediaContent.title?.replace('/', '_') + ".mp3")
    // The filter drops the result when there is no download URL, so nothing is enqueued and no
    // toast or event follows.
    val downloadDisposable = rxPermissions
            .request(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .filter { mediaContent.downloadUrl.isNullOrEmpty().not() }
            .subscribe {
                // RxPermissions emits true only when every requested permission is granted.
                if (it) {
                    val request = DownloadManager.Request(Uri.parse(mediaContent.downloadUrl))
                            .setTitle(mediaContent.title)
                            .setDescription("טל ואביעד")
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                            .setDestinationUri(Uri.fromFile(destination))
                            .setAllowedOverMetered(true)
                            .setAllowedOverRoaming(true)
                    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // DownloadManager handles the transfer and shows its progress notification,
                    // and the app only enqueues the request.
                    manager.enqueue(request)
                    ToastDialog.newInstance("ההורדה החלה, הקובץ יחכה לך בתיקיית ההורדות").show(supportFragmentManager, "show")
                    fireEvent(getString(R.string.download_tal_aviad), mediaContent.getAnalyticsBaseBundle())
                }
            }
    return downloadDisposable
}

/**
 * Walks the direct children by index, in order.
 */
fun ViewGroup.forEach(action: (View) -> Unit) {
    for (i in 0 until childCount) {
        action(getChildAt(i))
    }
}

/**
 * Depth-first and pre-order: each child is handled before its own descendants.
 */
fun ViewGroup.deepForEach(function: (View) -> Unit) {
    this.forEach { child ->
        function(child)
        if (child is ViewGroup) {
            child.deepForEach(function)
        }
    }
}

/**
 * The view must have a parent View; the result is false only when the view's tag or its parent's
 * tag equals tagString, so a button tagged tagString, or sitting directly inside a container
 * tagged tagString, gives false.
 */
fun View.toDisableWhenAdIsPlaying(tagString: String): Boolean {
    val parentTag = (parent as View).tag
    return (tag !is String && parentTag !is String) || (tag != tagString && parentTag != tagString)
}

fun getDrawableFromResource(context: Context, drawableId: Int): String {
    // Builds a URI string from the resource's entry name under a fixed package name, not from
    // context.packageName.
    return "android.resource://com.ixranix.android.reco99fm/drawable/" + context.resources.getResourceEntryName(drawableId)
}
