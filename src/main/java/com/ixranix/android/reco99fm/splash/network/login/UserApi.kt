/*
 * Declares the user, subscription and family-plan endpoints for Retrofit, which builds the
 * implementation and turns each call into an RxJava Observable or Single that sends the request
 * once subscribed. Paths come from UserApiConstants and carry no leading slash, so they resolve
 * against the base URL given to Retrofit. Bodies and replies are converted by the converter set on
 * that Retrofit instance. Each @Path name must equal the placeholder in the URL, or Retrofit
 * rejects the method when it builds the call.
 */
package com.ixranix.android.reco99fm.splash.network.login

import com.ixranix.android.reco99fm.conversion.network.PaymentPlansResponse
import com.ixranix.android.reco99fm.settings.profile.UserRequest
import com.ixranix.android.reco99fm.splash.network.login.request.LogisterRequest
import com.ixranix.android.reco99fm.splash.network.login.response.ConfigResponse
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.ixranix.android.reco99fm.splash.network.login.response.VersionsResponse

import io.reactivex.Observable
import io.reactivex.Single

import kotlin.Unit

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface UserApi {

    @GET(UserApiConstants.CONFIG)
    fun config() : Observable<ConfigResponse>

    @POST(UserApiConstants.CONTACT_US)
    fun contactUs(@Body contactUsRequest: ContactUsRequest) : Observable<ContactUsResponse>

    /**
     * Sends the device token in the device-token header alongside the body; linkAnonymous and
     * getUser do the same.
     */
    @POST(UserApiConstants.LOGISTER)
    fun logister(@Body logisterRequest: LogisterRequest, @Header(UserApiConstants.DEVICE_TOKEN) deviceToken: String) : Observable<UserResponse>

    @PUT(UserApiConstants.USER)
    fun editUser(@Body userRequest: UserRequest) : Observable<UserResponse>

    @PUT(UserApiConstants.LINK_ANONYMOUS)
    fun linkAnonymous(@Body logisterRequest: LogisterRequest, @Header(UserApiConstants.DEVICE_TOKEN) deviceToken: String) : Observable<UserResponse>

    @GET(UserApiConstants.USER)
    fun getUser(@Header(UserApiConstants.DEVICE_TOKEN) deviceToken: String) : Observable<UserResponse>

    /**
     * Query values are strings, so page "2" with itemsPerPage "20" requests
     * user/listened-content/one_track_playlist?page=2&itemsPerPage=20.
     */
    @GET(UserApiConstants.LISTENED)
    fun getListened(@Query("page") page: String, @Query("itemsPerPage") itemsPerPage: String) : Observable<GetPlaylistsResponse>

    @GET(UserApiConstants.LIKED)
    fun getLiked(@Query("page") page: String, @Query("itemsPerPage") itemsPerPage: String) : Observable<GetPlaylistsResponse>

    /**
     * Both path values fill the template: objectType "one_track_playlist" and objectId "42" give
     * PUT user/like/one_track_playlist/42.
     */
    @PUT(UserApiConstants.LIKE)
    fun like(@Path(UserApiConstants.OBJECT_TYPE) objectType: String, @Path(UserApiConstants.OBJECT_ID) objectId: String) : Observable<ApproveResponse>

    @PUT(UserApiConstants.LISTEN)
    fun listen(@Path(UserApiConstants.OBJECT_TYPE) objectType: String, @Path(UserApiConstants.OBJECT_ID) objectId: String) : Observable<ApproveResponse>

    /**
     * The Int is turned into text for the path, so planType 3 calls user/subscription/3.
     */
    @PUT(UserApiConstants.UPDATE_SUBSCRIPTION)
    fun updateSubscription(@Path(UserApiConstants.PLAN_TYPE) planType: Int) : Observable<UserResponse>

    @DELETE(UserApiConstants.SUBSCRIPTION)
    fun cancelSubscription() : Observable<UserResponse>

    @PUT(UserApiConstants.EXPIRY_NOTIFICATION)
    fun expiryNotification(@Body request: ExpiryNotificationRequest) : Observable<UserResponse>

    @PUT(UserApiConstants.PAYMENT)
    fun payment(@Body request: PaymentRequest) : Observable<UserResponse>

    @GET(UserApiConstants.PAYMENTPLANS)
    fun paymentPlans() : Observable<PaymentPlansResponse>

    /**
     * Returns the raw Retrofit Response with no body type, so callers read only the status and
     * headers.
     */
    @POST(UserApiConstants.EMAIL_SIGN_IN)
    fun emailSignIn(@Body request: EmailRequest) : Observable<Response<Void>>

    @GET(UserApiConstants.VERSIONS)
    fun versions(): Single<VersionsResponse>

    /**
     * This method and setCommunicationsApprovalLight hit the same path; the light variant's body
     * holds only deviceToken, without the two flags.
     */
    @PUT(UserApiConstants.SET_APPROVALS)
    fun setCommunicationsApproval(@Body approvalRequest: ApprovalRequest): Single<UserResponse>

    @PUT(UserApiConstants.SET_APPROVALS)
    fun setCommunicationsApprovalLight(@Body approvalRequest: LightApprovalRequest): Single<UserResponse>

    @PUT(UserApiConstants.INVITE_MEMBER)
    fun inviteMember(@Body request: EmailRequest): Observable<FamilyPackageResponse>

    /**
     * The member email becomes the member_param path segment of the URL.
     */
    @DELETE(UserApiConstants.REMOVE_MEMBER)
    fun removeMember(@Path(UserApiConstants.MEMBER_PARAM) memberEmail: String): Observable<FamilyPackageResponse>

    /**
     * invitationId fills {invite_id}, which matches INVITATION_PARAM.
     */
    @PUT(UserApiConstants.CONFIRM_INVITATION)
    fun acceptInvitation(@Path(UserApiConstants.INVITATION_PARAM) invitationId: String): Observable<FamilyPackageResponse>

    @DELETE(UserApiConstants.DECLINE_INVITATION)
    fun declineInvitation(): Observable<UserResponse>

    @DELETE(UserApiConstants.LEAVE_PLAN)
    fun leavePlan(): Observable<FamilyPackageResponse>

    @POST(UserApiConstants.SET_NOTIFICATION)
    fun setNotification(@Body request: SetNotificationRequest): Observable<UserResponse>

    @PUT(UserApiConstants.LOGOUT)
    fun logout(@Body logoutRequest: LogoutRequest): Observable<Unit>
}
