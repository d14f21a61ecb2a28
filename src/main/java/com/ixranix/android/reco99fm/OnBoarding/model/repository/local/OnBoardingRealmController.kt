/*
 * Keeps one onboarding snapshot in Realm: save wipes and rewrites it, retrieve hands back detached
 * copies, and updateQuestion and clearSelectedAnswers write edited questions and answers back.
 * Each write runs inside executeTransaction, so a thrown exception leaves stored data unchanged.
 */
package com.ixranix.android.reco99fm.OnBoarding.model.repository.local

import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingAnswer
import com.ixranix.android.reco99fm.OnBoarding.model.OnBoardingQuestion
import com.ixranix.android.reco99fm.OnBoarding.model.repository.network.response.OnBoardingResponse
import com.zalrafen.infrastructure.mvvm.model.database.CrudRealmController

class OnBoardingRealmController :
    CrudRealmController<OnBoarding, OnBoardingResponse>(OnBoarding::class.java) {

    override fun getPrimaryKey() = "index"

    /**
     * A null response throws NullPointerException here.
     */
    override fun map(r: OnBoardingResponse?) = OnBoarding.parse(r!!)

    fun save(onBoardingResponse: OnBoardingResponse) {
        // Deleting all three classes first means no question or answer from an earlier version
        // survives the new snapshot.
        mRealm.executeTransaction {realm->
            realm.delete(OnBoardingQuestion::class.java)
            realm.delete(OnBoardingAnswer::class.java)
            realm.delete(OnBoarding::class.java)
            val boarding = map(onBoardingResponse)
            for (question in boarding.questions!!) {
                realm.copyToRealmOrUpdate(question.answers)
            }
            realm.copyToRealmOrUpdate(boarding.questions)
            realm.copyToRealmOrUpdate(boarding)
        }
    }

    /**
     * copyFromRealm returns unmanaged objects, so changing them affects nothing stored until they
     * are copied back.
     */
    fun retrieve() = mRealm.copyFromRealm(mRealm.where(OnBoarding::class.java).findAll())

    fun updateQuestion(question: OnBoardingQuestion?) {
        mRealm.executeTransaction {realm->
            realm.copyToRealmOrUpdate(question?.answers)
            realm.copyToRealmOrUpdate(question)
        }
    }

    fun clearSelectedAnswers() {
        mRealm.executeTransaction {realm->
            val boarding = retrieve()?.last()
            val questions = boarding?.questions
            for (question in questions!!) {
                val answers = question.answers
                for (answer in answers!!)
                    // Only the copy changes here; the copyToRealmOrUpdate calls below write the
                    // cleared flags to Realm.
                    answer.isSelected = false
                realm.copyToRealmOrUpdate(question.answers)
            }
            realm.copyToRealmOrUpdate(boarding!!.questions)
        }

    }
}
