/*
 * Runs API requests behind a forced refresh of the signed-in user's Firebase ID token, which is
 * saved to EcoPreferences before the request is subscribed. execute turns the request into a
 * Single of its one response. execute2 turns it into a Completable. If the refresh fails, the
 * error ends the stream and the request never runs.
 */
package com.ixranix.android.reco99fm.general

import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.zalrafen.infrastructure.mvvm.model.network.ApiController
import com.zalrafen.infrastructure.mvvm.model.network.Response
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

abstract class EcoApiController<T> : ApiController<T>()
{
    /**
     * The token is not passed to the request; it only reaches EcoPreferences. singleOrError fails
     * if the request emits no item or more than one.
     */
    fun <R : Response> execute(observable: Observable<R>): Single<R>
    {
        val auth = FirebaseAuth.getInstance()

        return Observable.create<String> {
            val token: com.google.android.gms.tasks.Task<GetTokenResult>? = auth.currentUser?.getIdToken(true)

            // With no signed-in user the source fails at once, so the request is never subscribed.
            if(token != null)
            {
                token.addOnCompleteListener { task ->
                    if (task.isSuccessful)
                    {
                        val idToken: String? = task.result?.token
                        EcoPreferences.getInstance().setTokenId(idToken)
                        // The token is saved before onNext because flatMap subscribes the request
                        // inside onNext, so the saved token is already in place.
                        it.onNext(idToken!!)
                    }
                    else
                    {
                        it.onError(task.exception!!.fillInStackTrace())
                    }
                    // Completing lets the outer source end, so the result terminates once the
                    // request also finishes.
                    it.onComplete()
                }

            }
            else it.onError(IllegalStateException())
        }.flatMap { observable }.singleOrError()
    }

    /**
     * Same token flow as execute, but ignoreElements drops the Unit values and reports only
     * completion or the first error.
     */
    fun execute2(observable: Observable<Unit>): Completable
    {
        val auth = FirebaseAuth.getInstance()

        return Observable.create<String> {
            val token: com.google.android.gms.tasks.Task<GetTokenResult>? = auth.currentUser?.getIdToken(true)

            if(token != null)
            {
                token.addOnCompleteListener { task ->
                    if (task.isSuccessful)
                    {
                        val idToken: String? = task.result?.token
                        EcoPreferences.getInstance().setTokenId(idToken)
                        it.onNext(idToken!!)
                    }
                    else
                    {
                        it.onError(task.exception!!.fillInStackTrace())
                    }
                    it.onComplete()
                }

            }
            else it.onError(IllegalStateException())
        }.flatMap { observable }.ignoreElements()
    }
}
