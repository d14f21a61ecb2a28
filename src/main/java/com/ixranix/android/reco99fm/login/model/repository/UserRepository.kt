/*
 * Gives the rest of the app one entry point for user work: it reads and writes the locally stored
 * user through a realm controller, and it forwards account, subscription, family plan, history and
 * notification calls to an API controller. Most methods return the API controller's Rx Single or
 * Completable unchanged, so the caller subscribes and picks threads. The local checks treat the
 * last entry of userResults as the current user. payment chains a PayMe buyer capture into a
 * server payment call, and createIdTokenObservable wraps Firebase's ID token refresh in an
 * Observable.
 */
package com.ixranix.android.reco99fm.login.model.repository

import com.ixranix.android.reco99fm.conversion.network.PaymentPlansResponse
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.login.model.realmController.UserRealmController
import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.settings.profile.UserRequest
import com.ixranix.android.reco99fm.splash.network.login.ApproveResponse
import com.ixranix.android.reco99fm.splash.network.login.ContactUsRequest
import com.ixranix.android.reco99fm.splash.network.login.ContactUsResponse
import com.ixranix.android.reco99fm.splash.network.login.EmailRequest
import com.ixranix.android.reco99fm.splash.network.login.FamilyPackageResponse
import com.ixranix.android.reco99fm.splash.network.login.GetPlaylistsResponse
import com.ixranix.android.reco99fm.splash.network.login.UserApiController
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.ixranix.android.reco99fm.splash.network.login.response.VersionsResponse
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import com.zalrafen.infrastructure.mvvm.model.repository.Repository
import com.jaldeno.android.PayMe
import com.jaldeno.android.error.PayMeError
import com.jaldeno.android.model.CaptureBuyerRequest
import com.jaldeno.android.model.CaptureBuyerResponse
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.realm.RealmResults

/**
 * mApiController and mRealmController come from the base Repository; the two overrides below build
 * a new controller instance each time they are called.
 */
class UserRepository : Repository<UserApiController, UserRealmController>() {

    override fun getApiController(): UserApiController {
        return UserApiController()
    }

    override fun getRealmController(): UserRealmController {
        return UserRealmController()
    }

    fun savePendingInvitation(userResponse: UserResponse)
    {
        // Writes preferences only when the response carries an invitation; otherwise any
        // invitation data saved earlier is left untouched.
        if(userResponse.pendingInvitation!=null) {

            EcoPreferences.getInstance().saveInvitationData( userResponse.pendingInvitation?.id,
                userResponse.pendingInvitation?.invitingUserName)


        }

    }

    fun addOrUpdate(userResponse: UserResponse) = mRealmController.update(userResponse)


    /**
     * Returns true when nothing is stored or the last user's type equals FREE, and false
     * otherwise, so it never actually returns null despite the nullable type. userResults!! throws
     * if the controller's results are null.
     */
    fun isFreeUser(): Boolean? {
        if (mRealmController.userResults!!.isEmpty())
            return true
        mRealmController.userResults!!.last()?.let {
            return it.userType == User.SubscriptionType.FREE.numeric
        }
        return false
    }

    /**
     * An empty store reports FREE, so a logged-out state reads as a free plan; otherwise the last
     * stored user's userType is returned as is.
     */
    fun getSubscriptionType(): Int? {
        if (mRealmController.userResults!!.isEmpty())
            return User.SubscriptionType.FREE.numeric
        mRealmController.userResults!!.last()?.let {
            return it.userType
        }

        return null
    }


    fun logister(logisterRequest: LogisterRequest, deviceToken: String): Single<UserResponse> {
        return mApiController.logister(logisterRequest, deviceToken)
    }

    fun isFinishedOnBoarding(): Boolean? {
        // Null when no user is stored.
        return mRealmController.userResults.lastOrNull()?.isFinishedOnBoarding
    }


    /**
     * Checks mRealmController.list rather than userResults, which the other user checks use; any
     * stored entry counts as an existing user.
     */
    fun isUserExist(): Boolean {
        mRealmController.list.let {
            if (it.isEmpty())
                return false
            return true
        }
    }

    fun getCurrentUser(): User? {
        // Null when no user is stored, as in isFinishedOnBoarding.
        return mRealmController.userResults.lastOrNull()
    }

    /**
     * A missing user or missing type falls back to FREE, so for example with no stored user
     * fromInt gets FREE's number and the result is false; only an ANONYMOUS type gives true.
     */
    fun isAnonymous(): Boolean {
        return User.SubscriptionType.fromInt(
            getCurrentUser()?.userType ?: User.SubscriptionType.FREE.numeric
        ) == User.SubscriptionType.ANONYMOUS
    }

    /**
     * Both the email and the push approval flags must be set; with no stored user the result is
     * false.
     */
    fun hasSeenApproval(): Boolean {
        val user = getCurrentUser()
        return (user != null && user.hasSeenEmailApproval && user.hasSeenPushApproval)
    }

    fun getCurrentUserUnManaged(): User? {
        return mRealmController.unmanagedItem
    }

    fun getVersions(): Single<VersionsResponse> {
        return mApiController.versions()
    }

    // Ends the session on the server
    fun logoutOnline(token: String): Completable {
        return mApiController.logout(token)
    }

    // Signs out of Facebook and Firebase and clears all locally stored user data
    fun logout() {
        // Facebook and Firebase sessions end before local data goes, and the preferences cleared
        // here are the store that savePendingInvitation writes into.
        LoginManager.getInstance().logOut()
        FirebaseAuth.getInstance().signOut()
        EcoPreferences.getInstance().clear()
        mRealmController.logout()
    }

    fun editUser(userRequest: UserRequest): Single<UserResponse> {
        return mApiController.editUser(userRequest)
    }

    fun contactUs(request: ContactUsRequest): Single<ContactUsResponse> {
        return mApiController.contactUs(request)
    }

    fun getUserResults(): RealmResults<User> {
        return mRealmController.userResults
    }

    fun paymentPlans(): Single<PaymentPlansResponse> {
        return mApiController.paymentPlans()
    }

    fun updateSubsription(subscriptionType: Int): Single<UserResponse> {
        return mApiController.updateSubscription(subscriptionType)
    }

    fun cancelSubscription(): Single<UserResponse> {
        return mApiController.cancelSubscription()
    }

    /**
     * The address is wrapped in an EmailRequest body, while removeMember passes the bare string to
     * the controller.
     */
    fun inviteMember(email: String): Single<FamilyPackageResponse> {
        val request = EmailRequest()
        request.email = email
        return mApiController.inviteMember(request)
    }
    fun getUser(token: String): Single<UserResponse> {

        return mApiController.getUser(token)
    }
    fun removeMember(email: String): Single<FamilyPackageResponse> {
        return mApiController.removeMember(email)
    }

    fun acceptInvitation(invitationId: String): Single<FamilyPackageResponse> {
        return mApiController.acceptInvitation(invitationId)
    }

    fun leavePlan(): Single<FamilyPackageResponse> {
        return mApiController.leavePlan()
    }

    fun declineInvitation(): Single<UserResponse> {
        return mApiController.declineInvitation()
    }




    fun payment(
        cardHolderName: String,
        israeliId: String,
        cardNumber: String,
        cardCvv: String,
        cardExpiration: String
    ): Observable<UserResponse> {
        // The buyer email comes from the stored user, so it is null when no user is stored.
        val request = CaptureBuyerRequest()
        request.buyerName = cardHolderName
        request.buyerPhone = "0500000000"
        request.buyerEmail = getCurrentUser()?.email
        request.buyerSocialId = israeliId
        request.buyerIsPermanent = true
        request.creditCardNumber = cardNumber
        request.creditCardCvv = cardCvv
        request.creditCardExp = cardExpiration

        // Register the buyer with PayMe first, then report the resulting buyer key to the server
        return Observable.create { emitter: ObservableEmitter<CaptureBuyerResponse> ->
            PayMe.captureBuyer(
                request,
                object : PayMe.TransactionListener<CaptureBuyerResponse> {
                    // Each successful capture emits one response, which the flatMap below turns
                    // into a server call.
                    override fun onSuccess(response: CaptureBuyerResponse) {
                        emitter.onNext(response)
                    }

                    override fun onFailed(exception: Exception, error: PayMeError) {
                        // Only PayMe's statusErrorDetails text reaches the subscriber as the error
                        // message; the exception passed to onFailed is not forwarded.
                        emitter.onError(Exception(error.statusErrorDetails))
                    }
                })
        }.flatMap {
            // The server receives the PayMe buyer key together with the masked card number and
            // expiry, and never the raw card data; toObservable lets the Single fit into flatMap.
            mApiController.payment(it.buyerKey, it.buyerCardMask, it.buyerCardExp).toObservable()
        }

    }


    fun expiryNotification(): Single<UserResponse> {
        return mApiController.expiryNotification()


    }

    fun listen(objectType: String, objectId: String): Single<ApproveResponse> {
        return mApiController.listen(objectType, objectId)
    }

    fun like(objectType: String, objectId: String): Single<ApproveResponse> {
        return mApiController.like( objectType, objectId)
    }

    fun getListened(): Single<GetPlaylistsResponse> {
        return mApiController.getListened()
    }

    fun getLiked(): Single<GetPlaylistsResponse> {
        return mApiController.getLiked()
    }

    fun setNotification(removeToken: String, addToken: String): Single<UserResponse> {
        return mApiController.setNotification(removeToken, addToken)
    }

    /**
     * Returns the raw Retrofit response with no body, so the caller judges success from the HTTP
     * status.
     */
    fun emailSignIn(email: String): Observable<retrofit2.Response<Void>> {
        return mApiController.emailSignIn(email)
    }

    /**
     * Either approval may be null; setCommunicationsApprovalLight below sends only the device
     * token.
     */
    fun setCommunicationsApproval(
        mailApproved: Boolean?,
        pushApproved: Boolean?,
        deviceToken: String
    ): Single<UserResponse> {
        return mApiController.setCommunicationsApproval(mailApproved, pushApproved, deviceToken)
    }
    fun setCommunicationsApprovalLight(
        deviceToken: String
    ): Single<UserResponse> {
        return mApiController.setCommunicationsApprovalLight(deviceToken)
    }


    fun createIdTokenObservable(): Observable<String> {
        return Observable.create(ObservableOnSubscribe <String>{ emitter ->
            val user = FirebaseAuth.getInstance().currentUser
            // With no signed-in Firebase user the observable fails at once. Passing true forces a
            // token refresh rather than returning a cached one.
            if (user == null) emitter.onError(IllegalStateException())
            user?.getIdToken(true)?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // A successful task whose result or token is null emits nothing and does not
                    // signal an error.
                    task.result?.token?.let{
                        emitter.onNext(it)
                    }
                }
                else
                    emitter.onError(task.exception!!)

            }

        })



    }
}
