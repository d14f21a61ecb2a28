/*
 * Holds the relative URL paths, the path-parameter names and the header name used in UserApi's
 * annotations. They are declared const because annotation arguments must be compile-time
 * constants.
 */
package com.ixranix.android.reco99fm.splash.network.login

class UserApiConstants {
    companion object {
        /**
         * Header name under which logister, linkAnonymous and getUser send the device token.
         */
        const val DEVICE_TOKEN = "device-token"
        const val CONFIG = "config"
        const val LOGISTER = "logister/"
        const val USER = "user/"
        const val NAME = "nameEn"
        const val LINK_ANONYMOUS = "logister/link/"
        /**
         * LISTENED and LIKED end with the same segment as TYPE_ONETRACK.
         */
        const val LISTENED = "user/listened-content/one_track_playlist"
        const val LIKED = "user/like/one_track_playlist"
        const val OBJECT_TYPE = "object_type"
        const val OBJECT_ID = "object_id"
        const val TYPE_ONETRACK = "one_track_playlist"
        /**
         * The braced placeholders must match OBJECT_TYPE and OBJECT_ID exactly for Retrofit to
         * substitute them.
         */
        const val LIKE = "user/like/{object_type}/{object_id}"
        const val LISTEN = "user/listen/{object_type}/{object_id}"
        const val PLAN_TYPE = "plan_type"
        /**
         * Trailing slashes are kept as written, so cancelSubscription calls user/subscription/
         * while updateSubscription ends with the plan type and no slash.
         */
        const val SUBSCRIPTION = "user/subscription/"
        const val UPDATE_SUBSCRIPTION = "user/subscription/{plan_type}"
        const val EXPIRY_NOTIFICATION = "user/expiry-notification"
        const val PAYMENT = "user/payment"
        const val EMAIL_SIGN_IN = "public/auth/signin/email"
        const val VERSIONS = "public/config/versions/"
        const val PAYMENTPLANS = "config/paymentPlans"
        const val CONTACT_US = "contactUs/"
        const val SET_APPROVALS = "user/approvals"
        const val INVITE_MEMBER = "user/subscription/family-pro/member"
        /**
         * {member_param} matches MEMBER_PARAM, and the {invite_id} in CONFIRM_INVITATION matches
         * INVITATION_PARAM.
         */
        const val REMOVE_MEMBER = "user/subscription/family-pro/member/{member_param}"
        const val CONFIRM_INVITATION = "user/subscription/family-pro/member/verify/{invite_id}"
        const val USER_PATH_PARAM = "user_path_param"
        const val DECLINE_INVITATION = "user/subscription/family-pro/member/decline-invitation"
        const val LEAVE_PLAN = "user/subscription/family-pro/member/leave"
        const val INVITE = "invite"
        const val SET_NOTIFICATION = "user/set-notification"
        const val LOGOUT = "user/logout/"
        const val MEMBER_PARAM = "member_param"
        const val INVITATION_PARAM = "invite_id"
    }
}
