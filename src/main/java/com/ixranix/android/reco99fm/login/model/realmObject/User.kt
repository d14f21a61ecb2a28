/*
 * Models a signed-in user as a Realm entity, built from a login UserResponse by parse, which also
 * writes the user id to EcoPreferences. The full constructor turns missing payment-method and
 * admin values into empty strings, zero or false, so those stored fields are never null. The
 * no-argument constructor fills the same defaults for Realm. SubscriptionType pairs numeric
 * subscription codes with icon and header drawables and resolves unknown codes to FREE.
 */
package com.ixranix.android.reco99fm.login.model.realmObject

import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.ixranix.android.reco99fm.myAccount.FamilyMember
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class User: RealmObject {
    companion object {
        const val PRIMARY_KEY = "id"
        const val MALE = 1
        const val FEMALE = 2
        const val UNDEFINED = 3

        /**
         * Reads nested response parts: personalData, metaData and paymentData are dereferenced
         * directly, while settings, admin and paymentMethodData may be absent. isAdmin is true
         * only when the admin id equals the user id, so a missing admin gives false and a null
         * adminName, which the constructor turns into an empty string.
         */
        fun parse(userResponse: UserResponse, members : RealmList<FamilyMember>?):User {
            // Runs on every parse, before the User is built, so the preference holds the most
            // recently parsed id even if the object is never saved.
            EcoPreferences.getInstance().userId = userResponse.id
            return User(
                userResponse.id,
                userResponse.paymentData.subscription,
                userResponse.personalData.email,
                userResponse.personalData.dateOfBirth,
                userResponse.personalData.gender,
                userResponse.personalData.profilePhoto,
                userResponse.personalData.nickname,
                userResponse.metaData.isFinishedOnBoarding,
                userResponse.notificationActive,
                members,
                userResponse.id == userResponse.paymentData.settings?.admin?.id,
                userResponse.paymentData.settings?.admin?.personalData?.nickname,
                userResponse.paymentMethodData?.cardExpiryDate,
                userResponse.paymentMethodData?.cardMask,
                userResponse.paymentMethodData?.cardType,
                userResponse.paymentMethodData?.expiryPopup,
                userResponse.paymentMethodData?.expireNotification,
                userResponse.metaData.emailActive,
                userResponse.metaData.pushActive,
                userResponse.metaData.hasSeenEmailApproval,
                userResponse.metaData.hasSeenPushApproval
                )
        }
    }

    /**
     * Field name must stay equal to PRIMARY_KEY, which UserRealmController returns from
     * getPrimaryKey.
     */
    @PrimaryKey
    var id:String = ""
    /**
     * Filled from paymentData.subscription by parse.
     */
    var userType: Int = 1
    var email: String? = ""
    var dateOfBirth: Date? = null
    /**
     * Expected to hold MALE, FEMALE or UNDEFINED, but parse copies the response value without
     * checking it.
     */
    var gender: Int = MALE
    var profilePhoto: String? = ""
    var nickname: String? = ""
    var isFinishedOnBoarding: Boolean = false
    var isSendNotifications: Boolean = false
    /**
     * Null when the response has no member settings; otherwise it is the list that
     * UserRealmController has already written to Realm.
     */
    var members : RealmList<FamilyMember>? = null
    var isAdmin: Boolean = false
    var adminName: String = ""
    var cardExpiryDate: String = ""
    var cardMask: String = ""
    var cardType: Int = 0
    var expiryPopup: Boolean = false
    var expireNotification: Boolean = false
    var emailActive: Boolean = false
    var pushActive: Boolean = false
    var hasSeenEmailApproval: Boolean = false
    var hasSeenPushApproval: Boolean = false

    /**
     * Realm needs a no-argument constructor; these arguments repeat the field initializers in
     * order.
     */
    constructor() : this("",
        1,
        "",
        null,
        MALE,
        "",
        "",
        false,
        false,
        null,
        false,
        "",
        "",
        "",
        0,
        false,
        false,
        false,
        false,
        false,
        false)

    /**
     * Nullable adminName and payment-method arguments become "", 0 or false below, while email,
     * dateOfBirth, profilePhoto and members keep null.
     */
    constructor(
        id: String,
        userType: Int,
        email: String?,
        dateOfBirth: Date?,
        gender: Int,
        profilePhoto: String?,
        nickname: String,
        isFinishedOnBoarding: Boolean,
        isSendNotifications: Boolean,
        members : RealmList<FamilyMember>?,
        isAdmin : Boolean,
        adminName: String?,
        cardExpiryDate: String?,
        cardMask: String?,
        cardType: Int?,
        expiryPopup: Boolean?,
        expireNotification: Boolean?,
        emailActive: Boolean,
        pushActive: Boolean,
        hasSeenEmailApproval: Boolean,
        hasSeenPushApproval: Boolean)
        : super() {
        this.id = id
        this.userType = userType
        this.email = email
        this.dateOfBirth = dateOfBirth
        this.gender = gender
        this.profilePhoto = profilePhoto
        this.nickname = nickname
        this.isFinishedOnBoarding = isFinishedOnBoarding
        this.isSendNotifications = isSendNotifications
        this.members = members
        this.isAdmin = isAdmin
        this.adminName = adminName ?: ""
        this.cardExpiryDate =  cardExpiryDate ?: ""
        this.cardMask = cardMask ?: ""
        this.cardType = cardType ?: 0
        this.expiryPopup = expiryPopup ?: false
        this.expireNotification = expireNotification ?: false
        this.emailActive = emailActive
        this.pushActive = pushActive
        this.hasSeenEmailApproval = hasSeenEmailApproval
        this.hasSeenPushApproval = hasSeenPushApproval
    }


    /**
     * numeric counts down from ANONYMOUS (5) to PRIVATE_PRO (1); ANONYMOUS and FREE have no
     * drawables and use 0.
     */
    enum class SubscriptionType(var numeric: Int, var icon: Int, var headerIcon: Int){
        ANONYMOUS(5,0,0),
        FREE(4, 0, 0),
        PRO_LITE(3, R.drawable.pro_lite_icon, R.drawable.pro_lite_package_header),
        FAMILY_PRO(2,  R.drawable.pro_family_icon, R.drawable.pro_family_package_header),
        PRIVATE_PRO(1, R.drawable.pro_icon, R.drawable.pro_package_header_1);

        companion object {
        /**
         * Linear scan over values; a code with no match, such as 0 or 6, falls back to FREE rather
         * than ANONYMOUS.
         */
        fun fromInt(numeric: Int): SubscriptionType {
            for (i in SubscriptionType.values()) {
                if (i.numeric == numeric) {
                    return i
                }
            }
            return FREE
        }
        }
    }
  }
