/*
 * Realm-stored family member, keyed by id and built from FamilyMemberResponse objects. parse
 * copies id and email directly and takes nickname and photo from the nested user's personal data.
 * Those two fields are left null when either level is missing. parseList applies parse to each
 * response and keeps the input order.
 */
package com.ixranix.android.reco99fm.myAccount

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FamilyMember : RealmObject {

    /**
     * Realm requires this no-argument constructor; the field defaults below give such instances
     * non-null starting values.
     */
    constructor()

    @PrimaryKey
    var id: String = ""

    var email: String = ""

    var nickname: String? = ""

    var profilePhoto: String? = ""

    constructor(id: String, email: String, nickname: String?, profilePhoto: String?) : this() {
        this.id = id
        this.email = email
        this.nickname = nickname
        this.profilePhoto = profilePhoto
    }

    companion object {

        fun parseList(members: List<FamilyMemberResponse>): RealmList<FamilyMember> {

            val familyMembers = RealmList<FamilyMember>()

            members.forEach {
                familyMembers.add(parse(it))
            }

            return familyMembers
        }

        fun parse(
            familyMemberResponse: FamilyMemberResponse
        ): FamilyMember {
            return FamilyMember(
                familyMemberResponse.id,
                familyMemberResponse.email,
                familyMemberResponse.user?.personalData?.nickname,
                familyMemberResponse.user?.personalData?.profilePhoto
            )
        }

    }

}
