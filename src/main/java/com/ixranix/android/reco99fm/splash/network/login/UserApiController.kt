/*
 * Exposes UserApi's account, config, subscription, family-plan, listening-history and notification
 * calls as RxJava streams. Most methods build or forward a request, call the matching api method,
 * compose it with applyTransformer() and pass the result to the inherited execute. logout uses
 * execute2 instead and returns a Completable. A few methods leave this path: versions sets its own
 * schedulers, and emailSignIn and the two approval methods skip execute.
 */
package com.ixranix.android.reco99fm.splash.network.login

import com.ixranix.android.reco99fm.conversion.network.PaymentPlansResponse
import com.ixranix.android.reco99fm.general.EcoApiController
import com.ixranix.android.reco99fm.settings.profile.UserRequest
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.ixranix.android.reco99fm.splash.network.login.response.ConfigResponse
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.ixranix.android.reco99fm.splash.network.login.response.VersionsResponse

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

/**
 * Ties the base controller to UserApi; getApiClass below returns the matching Class object.
 */
class UserApiController : EcoApiController<UserApi>() {

    fun getUser(token: String): Single<UserResponse> {
        return execute(api.getUser(token).compose(applyTransformer()))
    }

    fun config(): Single<ConfigResponse> {
        return execute(api.config().compose(applyTransformer()))
    }

    fun logister(logisterRequest: LogisterRequest, deviceToken: String): Single<UserResponse> {
        return execute(api.logister(logisterRequest, deviceToken).compose(applyTransformer()))
    }

    /**
     * Unlike most calls here, this one neither composes applyTransformer() nor goes through
     * execute. It only subscribes on the io scheduler and delivers on the Android main thread.
     */
    fun versions(): Single<VersionsResponse> {
        return api.versions().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun editUser(userRequest: UserRequest): Single<UserResponse> {
        return execute(api.editUser(userRequest).compose(applyTransformer()))
    }

    /**
     * Wraps the token in a LogoutRequest's deviceToken field and sends it through execute2 rather
     * than execute, so the caller gets a Completable with no response body.
     */
    fun logout(token: String): Completable {
        val logoutRequest = LogoutRequest()
        logoutRequest.deviceToken = token

        return execute2(api.logout(logoutRequest).compose(applyTransformer()))
    }

    fun contactUs(request: ContactUsRequest): Single<ContactUsResponse> {
        return execute(api.contactUs(request).compose(applyTransformer()))
    }

    fun paymentPlans(): Single<PaymentPlansResponse> {
        return execute(api.paymentPlans().compose(applyTransformer()))
    }

    fun updateSubscription(subscriptionType: Int): Single<UserResponse> {
        return execute(api.updateSubscription(subscriptionType).compose(applyTransformer()))
    }

    fun cancelSubscription(): Single<UserResponse> {
        return execute(api.cancelSubscription().compose(applyTransformer()))
    }

    fun inviteMember(request: EmailRequest): Single<FamilyPackageResponse> {
        return execute(api.inviteMember(request).compose(applyTransformer()))
    }

    fun removeMember(memberEmail: String): Single<FamilyPackageResponse> {
        return execute(api.removeMember(memberEmail).compose(applyTransformer()))
    }

    fun acceptInvitation(invitationId: String): Single<FamilyPackageResponse> {
        return execute(api.acceptInvitation(invitationId).compose(applyTransformer()))
    }

    fun leavePlan(): Single<FamilyPackageResponse> {
        return execute(api.leavePlan().compose(applyTransformer()))
    }

    fun declineInvitation(): Single<UserResponse> {
        return execute(api.declineInvitation().compose(applyTransformer()))
    }

    /**
     * Each of the three string arguments goes into its own PaymentRequest field: the token, the
     * card mask and the card expiry date.
     */
    fun payment(
        token: String,
        buyerCardMask: String,
        buyerCardExp: String
    ): Single<UserResponse> {
        val paymentRequest = PaymentRequest()
        paymentRequest.paymentToken = token
        paymentRequest.cardMask = buyerCardMask
        paymentRequest.cardExpiryDate = buyerCardExp

        return execute(api.payment(paymentRequest).compose(applyTransformer()))
    }

    /**
     * Sends a freshly constructed ExpiryNotificationRequest with no fields set by this method.
     */
    fun expiryNotification(): Single<UserResponse> {
        return execute(api.expiryNotification(ExpiryNotificationRequest()).compose(applyTransformer()))
    }

    fun listen(objectType: String, objectId: String): Single<ApproveResponse> {
        return execute(api.listen(objectType, objectId).compose(applyTransformer()))
    }

    fun like(objectType: String, objectId: String): Single<ApproveResponse> {
        return execute(api.like(objectType, objectId).compose(applyTransformer()))
    }

    /**
     * Fetches the first page: the literals sit in the page and items-per-page positions of the
     * overload below, so this sends the same request as getListened(1, 8).
     */
    fun getListened(): Single<GetPlaylistsResponse> {
        return execute(api.getListened("1", "8").compose(applyTransformer()))
    }

    /**
     * Same first-page shorthand as getListened(), equivalent to getLiked(1, 8).
     */
    fun getLiked(): Single<GetPlaylistsResponse> {
        return execute(api.getLiked("1", "8").compose(applyTransformer()))
    }

    /**
     * The api method takes strings, so page and size go through toString(). No range check is
     * made, so zero or negative values are sent unchanged.
     */
    fun getListened(page: Int, itemsPerPage: Int): Single<GetPlaylistsResponse> {
        return execute(
            api.getListened(page.toString(), itemsPerPage.toString()).compose(applyTransformer())
        )
    }

    fun getLiked(page: Int, itemsPerPage: Int): Single<GetPlaylistsResponse> {
        return execute(
            api.getLiked(page.toString(), itemsPerPage.toString()).compose(applyTransformer())
        )
    }

    /**
     * Both tokens travel together in one SetNotificationRequest.
     */
    fun setNotification(removeToken: String, addToken: String): Single<UserResponse> {
        return execute(
            api.setNotification(SetNotificationRequest(removeToken, addToken))
                .compose(applyTransformer())
        )
    }

    /**
     * Returns the Retrofit Response without execute, so the caller sees the HTTP status rather
     * than a parsed body.
     */
    fun emailSignIn(email: String): Observable<Response<Void>> {
        val emailRequest = EmailRequest()
        emailRequest.email = email
        return api.emailSignIn(emailRequest).compose(applyTransformer())
    }

    /**
     * Composes applyTransformerSingle and skips execute. A null flag is copied into the request as
     * null and is not turned into false.
     */
    fun setCommunicationsApproval(
        mailApproved: Boolean?,
        pushApproved: Boolean?,
        deviceToken: String
    ): Single<UserResponse> {
        val approvalRequest = ApprovalRequest()
        approvalRequest.emailActive = mailApproved
        approvalRequest.pushActive = pushApproved
        approvalRequest.deviceToken = deviceToken
        return api.setCommunicationsApproval(approvalRequest).compose(applyTransformerSingle())
    }

    /**
     * Sends only the device token, through the same applyTransformerSingle path without execute.
     */
    fun setCommunicationsApprovalLight(deviceToken: String): Single<UserResponse> {
        val approvalRequest = LightApprovalRequest()
        approvalRequest.deviceToken = deviceToken
        return api.setCommunicationsApprovalLight(approvalRequest).compose(applyTransformerSingle())
    }

    override fun getApiClass(): Class<UserApi> {
        return UserApi::class.java
    }

    override fun getEndpoint(): String {
        return ""
    }
}
