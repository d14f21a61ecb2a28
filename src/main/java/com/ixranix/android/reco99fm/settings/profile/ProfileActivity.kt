/*
 * Hosts the profile screens in a navigation host, with the floating player inherited from
 * PlayingActivity. Pressing edit navigates to the edit-profile destination and shows a camera
 * button. Tapping the camera button requests camera and storage permissions; when all are granted
 * it opens an image chooser, and the picked image is shown in the avatar and passed to the
 * ProfileViewModel. The view model's state shows or hides a cover button during loading. Going
 * back from the edit destination, whether by the header or by system back, restores the edit
 * button and hides the camera button.
 */
package com.ixranix.android.reco99fm.settings.profile

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.navigation.fragment.NavHostFragment
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.convertDpToPixel
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.ixranix.android.reco99fm.liveradio.MediaContent
import com.ixranix.android.reco99fm.liveradio.PlayerState
import com.ixranix.android.reco99fm.music.view.PlayingActivity
import com.google.android.exoplayer2.ui.PlayerControlView
import com.jakewharton.rxbinding2.view.RxView
import com.tbruyelle.rxpermissions2.RxPermissions
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class ProfileActivity : PlayingActivity<ProfileViewModel>() {
    /**
     * Created in initView and cleared in onDestroy; it is nullable, so onDestroy does nothing if
     * initView never ran.
     */
    private var mCompositeDisposable: CompositeDisposable? = null
    private lateinit var mProfileImage: CircleImageView
    private lateinit var mIvCamera: ImageButton

    /**
     * Any new media content switches the layout into player mode; the content and state themselves
     * are not inspected.
     */
    override fun resolveNewContent(mediaContent: MediaContent, state: PlayerState) {
        enablePlayerMode()
    }

    override fun getPlayerAnimationView(): LottieAnimationView = findViewById(R.id.player_animation)

    override fun getControlViews(): List<PlayerControlView> =
        listOf(findViewById<PlayerControlView>(R.id.floating_player_view))

    override fun getFloatingControlView(): PlayerControlView = findViewById(R.id.floating_player_view)

    override fun getLayout(): Int = R.layout.activity_profile

    /**
     * Gives the content 100 dp of bottom padding, converted to pixels, to make room for the
     * floating player. If the layout already has any bottom padding, including padding set in XML,
     * nothing changes, so repeated calls have no effect.
     */
    fun enablePlayerMode() {
        val rlContent = findViewById<RelativeLayout>(R.id.rl_content)
        if (rlContent.paddingBottom == 0) rlContent.setPadding(
            rlContent.paddingLeft,
            rlContent.paddingTop,
            rlContent.paddingRight,
            convertDpToPixel(100f).toInt()
        )
    }

    override fun getViewModelClass(): Class<ProfileViewModel> = ProfileViewModel::class.java

    /**
     * Order matters: findView must run before Glide loads into mProfileImage and before the click
     * stream is built on mIvCamera, because both are lateinit.
     */
    override fun initView() {
        bindAudioService()
        observePlayingLiveData()
        findView()
        mCompositeDisposable = CompositeDisposable()
        Glide.with(this).load(mViewModel.userProfilePicture ?: "").placeholder(R.drawable.profile_placeholder)
            .into(mProfileImage)
        // Hides the edit button and shows the camera button; changeToProfileMode reverses this.
        // The nav host fragment must exist in the layout, or the !! throws.
        val editClick = RxView.clicks(findViewById<Button>(R.id.btn_edit)).subscribe {
            mIvCamera.visibility = View.VISIBLE

            findViewById<Button>(R.id.btn_edit).visibility = View.INVISIBLE
            NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!).navigate(R.id.action_profileFragment_to_editProfileFragment)
            eventsManager.fireEvent(getString(R.string.edit_profile_button))
        }
        val rxPermissions = RxPermissions(this)
        // Asks for all three permissions on every tap; RxPermissions emits true only when every
        // one is granted, so a single denial skips the chooser without any message.
        val photoSubscribe = RxView.clicks(mIvCamera).flatMap {
            rxPermissions.request(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
            .subscribe { resultGranted ->
                if (resultGranted) {
                    // The picked image comes back through onActivityResult, where EasyImage parses
                    // the result.
                    EasyImage.openChooserWithGallery(
                        this,
                        getString(R.string.show_chooser),
                        1
                    )
                }
            }

        val headerView = findViewById<HeaderView>(R.id.header_view)
        // Registered as a lifecycle observer, so the header receives the activity's lifecycle
        // events.
        lifecycle.addObserver(headerView)
        headerView.setBackOrCloseClickListener {
            onBackPressed()
        }
        mCompositeDisposable?.addAll(editClick, photoSubscribe)
        val btnCover = findViewById<Button>(R.id.btn_cover)
        // The cover starts disabled and becomes visible only on Loading; Error and EditSuccess
        // hide it again, and any other state leaves it unchanged.
        btnCover.isEnabled = false
        mViewModel.liveData.observe(this) { state ->
            when (state) {
                is ProfileViewState.Loading -> btnCover.visibility = View.VISIBLE
                is ProfileViewState.Error -> {
                    btnCover.visibility = View.GONE
                    Toast.makeText(this, "error", Toast.LENGTH_SHORT).show()
                }
                is ProfileViewState.EditSuccess -> {
                    btnCover.visibility = View.GONE
                }
            }
        }
    }

    private fun findView() {
        mProfileImage = findViewById(R.id.profile_image)
        mIvCamera = findViewById(R.id.ivbtn_camera)
    }

    /**
     * A null file is ignored; otherwise the image is shown right away and handed to the view model
     * for saving.
     */
    private fun onPhotoReturned(file: File?) {
        if (file == null) return
        Glide.with(this).load(file).into(mProfileImage)
        mViewModel.setImageFile(file)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Only the first of the picked files is used.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onImagesPicked(
                imageFiles: MutableList<File>,
                source: EasyImage.ImageSource?,
                type: Int
            ) {
                onPhotoReturned(imageFiles[0])
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable?.clear()
    }

    /**
     * Undoes the visibility changes made by the edit click.
     */
    fun changeToProfileMode() {
        mIvCamera.visibility = View.GONE
        findViewById<Button>(R.id.btn_edit).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // The destination is checked before super.onBackPressed, which may pop it; this way the
        // edit screen is still recognised as current.
        val currentFragment = NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!)
        if (currentFragment.currentDestination?.id == R.id.editProfileFragment) changeToProfileMode()
        super.onBackPressed()
    }
}
