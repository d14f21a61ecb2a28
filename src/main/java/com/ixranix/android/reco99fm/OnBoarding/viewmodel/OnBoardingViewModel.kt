/*
 * Collects onboarding answers, gender and nickname page by page, publishes each paging step
 * through pagingLiveData, and finally sends the selected answers to the server. updateCurrentPage
 * stores the page's question in the repository and fills the shared mRequest, using the stored
 * user's gender or nickname when the action carries 0 or an empty nickname. performRequest then
 * builds the question list from the repository's local onboarding, subscribes to the upload and
 * posts Loading, then Success or Error. Because mRequest is shared, gender and nickname come from
 * the latest updateCurrentPage call before performRequest.
 */
package com.ixranix.android.reco99fm.OnBoarding.viewmodel

import androidx.lifecycle.MutableLiveData
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingViewState
import com.ixranix.android.reco99fm.OnBoarding.model.repository.OnBoardingRepository
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.request.QuestionAndAnswerIdRequest
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.request.UserOnBoardingRequest
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.repository.UserRepository
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class OnBoardingViewModel : BaseViewModel() {

	val pagingLiveData = MutableLiveData<OnBoardingViewState>()
	val mOnBoardingRepository =
		OnBoardingRepository()

	val mUserRepository: UserRepository = UserRepository()

	val mRequest = UserOnBoardingRequest()

	fun updateCurrentPage(action: OnBoardingViewState.PagingAction) {
		action.question?.let { mOnBoardingRepository.addQuestionAnswers(it) }
		// A gender of 0 means this page chose none, so the current user's stored gender is kept;
		// any other value, such as 2, replaces it.
		mRequest.gender = (if (action.gender == 0) mUserRepository.getCurrentUser()?.gender else action.gender)!!

		// An empty nickname keeps the stored user's nickname; a non-empty one, such as "dana", is
		// sent as typed.
		mRequest.nickname = (action.nickname!!.isEmpty()).let {
			if (it) mUserRepository.getCurrentUser()?.nickname!! else action.nickname
		}

		// A null position leaves the saved onboarding question in preferences unchanged.
		action.position?.let { EcoPreferences.getInstance().currentOnboardingQuestion = it }
		pagingLiveData.postValue(action)
	}

	fun getOnBoarding() = mOnBoardingRepository.localOnBoarding

	fun performRequest() {
		// Only answers marked selected are sent, one id list per question; a question with none
		// selected still goes out with an empty list. mRequest is reused across calls, so the
		// questions of an earlier call are dropped first.
		mRequest.questions.clear()
		mOnBoardingRepository.localOnBoarding?.questions!!.forEach { onBoardingQuestion ->
			val ids = ArrayList<String>()
			onBoardingQuestion.answers!!.forEach { onBoardingAnswer -> if (onBoardingAnswer.isSelected!!) ids.add(onBoardingAnswer.id!!) }
			mRequest.questions.add(QuestionAndAnswerIdRequest(onBoardingQuestion.id, ids))
		}

		mOnBoardingRepository.setUserOnBoarding(mRequest).subscribe(object : SingleObserver<UserResponse> {
			override fun onSuccess(t: UserResponse) {
				// The user is saved before Success is posted, so getCurrentUser returns the
				// server's updated user; the selected answers are cleared only after that.
				mUserRepository.savePendingInvitation(t)
				mUserRepository.addOrUpdate(t)
				pagingLiveData.postValue(OnBoardingViewState.Success(mUserRepository.getCurrentUser()))
				mOnBoardingRepository.clearSelectedAnswers()
			}

			override fun onSubscribe(d: Disposable) {
				pagingLiveData.postValue(OnBoardingViewState.Loading)
			}

			override fun onError(e: Throwable) {
				pagingLiveData.postValue(OnBoardingViewState.Error(e))
			}

		})
	}
}
