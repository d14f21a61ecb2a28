/*
 * Drives the profile edit screen. It reads the stored user from mUserRepository, builds a
 * UserRequest from the form values and sends it. It then saves the server's UserResponse back and
 * posts Loading, EditSuccess or Error to liveData. When an image was chosen through setImageFile,
 * the edit waits until the file is compressed and uploaded, and the resulting URL goes into the
 * request. Every subscription is collected in disposables, which onCleared clears.
 */
package com.ixranix.android.reco99fm.settings.profile

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.general.helper.StorageHelper
import com.ixranix.android.reco99fm.general.utils.Utils
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.music.viewmodel.PlayingViewModel
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class ProfileViewModel : PlayingViewModel() {

    /**
     * Stays set after an upload, so once a photo is chosen every later editProfile call takes the
     * upload path.
     */
    private var mImageFile: File? = null
    private val mStorageHelper = StorageHelper()
    /**
     * Storage path prefix handed to createFileObservable for the uploaded photo.
     */
    private val PREFIX = "images/user_profile_photo"
    private val disposables = CompositeDisposable()
    val liveData = MutableLiveData<ProfileViewState>()
    val currentUser: User? get() {
        return mUserRepository.getCurrentUser()
    }

    /**
     * Null when there is no current user; otherwise that user's profilePhoto, which may itself be
     * null.
     */
    val userProfilePicture: String? get() {
        val user = mUserRepository.getCurrentUser()
        user?.let {
           return user.profilePhoto
        }
        return null
    }

    /**
     * Starts at now in the default time zone and moves to the stored birth date only when the
     * unmanaged user copy has one, so callers get today when no birth date is stored.
     */
    fun getCurrentCalenderInstance(): Calendar {
        val newCalendar = Calendar.getInstance(TimeZone.getDefault())
        mUserRepository.getCurrentUserUnManaged()?.let { user ->
            if (user.dateOfBirth != null)
                newCalendar.time = mUserRepository.getCurrentUserUnManaged()?.dateOfBirth!!
        }

        return newCalendar
    }

    /**
     * Requires a current user, since the notifications flag is copied from it with !!; gender is
     * passed on from selected as is.
     */
    fun editProfile(nickname: String, userBirthDayDate: Calendar?, selected: Int) {
        val date = getDate(userBirthDayDate)
        // Null when getDate treats the calendar as unpicked. Otherwise the date goes through
        // Utils.toISOString and is parsed back with a pattern whose Z is a literal, so the parse
        // uses the formatter's default time zone.
        val selectedBirthdate: Date? =
            date?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(Utils.toISOString(getDate(userBirthDayDate))) }
        val userRequest = UserRequest(nickname, selectedBirthdate, selected,
            mUserRepository.getCurrentUser()!!.isSendNotifications)
        // Without a new image the request keeps the current photo value, or an empty string when
        // there is none.
        if (mImageFile == null) {
            val currentPhoto =
                    if (mUserRepository.getCurrentUser() != null && mUserRepository.getCurrentUser()?.profilePhoto != null)
                        mUserRepository.getCurrentUser()?.profilePhoto.toString() else ""
            // A stored photo of the literal text "null" counts as no photo
            userRequest.profilePhoto = if (currentPhoto != "null") currentPhoto else ""
            // No schedulers are set on this path, so threading comes from editUser itself;
            // postValue lets the callbacks run on any thread.
            mUserRepository.editUser(userRequest).subscribe(object :
                SingleObserver<UserResponse> {
                override fun onSuccess(t: UserResponse) {
                    mUserRepository.addOrUpdate(t)
                    liveData.postValue(ProfileViewState.EditSuccess)
                    Log.e("**", t.toString())
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    liveData.postValue(ProfileViewState.Loading)
                    Log.e("**", "loading..")
                }

                override fun onError(e: Throwable) {
                    Log.e("**", e.toString())
                    liveData.postValue(ProfileViewState.Error(e))
                }
            })
        } else {
            uploadFileToFireBaseAndEditProfile(userRequest)
        }
    }

    // A date equal to today means no birth date was picked
    private fun getDate(newCalendar: Calendar?): Date? {
        // Only year, month and day are compared, so a calendar for today at any hour gives null,
        // as does a null calendar.
        val newBirthdate = newCalendar ?: return null
        val defaultBirthdate = Calendar.getInstance(TimeZone.getDefault())
        if (defaultBirthdate.get(Calendar.YEAR) == newBirthdate.get(Calendar.YEAR) &&
                defaultBirthdate.get(Calendar.MONTH) == newBirthdate.get(Calendar.MONTH) &&
                defaultBirthdate.get(Calendar.DAY_OF_MONTH) == newBirthdate.get(Calendar.DAY_OF_MONTH))
            return null
        return newBirthdate.time
    }

    fun setImageFile(imageFile: File){
        this.mImageFile = imageFile
    }

    /**
     * Replaces mImageFile with its compressed copy before upload. flatMap runs the edit only after
     * the storage observable emits a URL, one editUser call per emitted URL. The chain subscribes
     * on io and delivers results on the main thread.
     */
    private fun uploadFileToFireBaseAndEditProfile(userRequest: UserRequest) {
        mImageFile = Utils.compressFile(mImageFile)
        val profilePhotoUrl : Observable<String> = mStorageHelper.createFileObservable(mImageFile, PREFIX)
        profilePhotoUrl.flatMap{imageUrl->
            userRequest.profilePhoto = imageUrl
            mUserRepository.editUser(userRequest).toObservable()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<UserResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    liveData.postValue(ProfileViewState.Loading)
                    Log.e("**", "loading..")
                }

                override fun onNext(t: UserResponse) {
                    mUserRepository.addOrUpdate(t)
                    liveData.postValue(ProfileViewState.EditSuccess)
                    Log.e("**", t.toString())
                }

                override fun onError(e: Throwable) {
                    Log.e("**", e.toString())
                    liveData.postValue(ProfileViewState.Error(e))
                }

                // Success is already reported in onNext, so completion needs nothing more.
                override fun onComplete() {
                }

            })
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes pending uploads and edits so no callback posts to liveData after the ViewModel
        // is gone.
        disposables.clear()
    }

}
