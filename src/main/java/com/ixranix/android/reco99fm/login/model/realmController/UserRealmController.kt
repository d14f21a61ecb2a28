/*
 * Maps login responses into stored User objects for the generic CRUD controller, writes family
 * members first, and offers reads of the stored users plus a full local wipe.
 */
package com.ixranix.android.reco99fm.login.model.realmController

import com.ixranix.android.reco99fm.login.model.realmObject.User
import com.ixranix.android.reco99fm.myAccount.FamilyMember
import com.ixranix.android.reco99fm.splash.network.login.response.UserResponse
import com.zalrafen.infrastructure.mvvm.model.database.CrudRealmController

import io.realm.Realm
import io.realm.RealmResults

class UserRealmController : CrudRealmController<User, UserResponse>(User::class.java){

    override fun map(userResponse: UserResponse): User {
        // Null when settings or their members are absent; then nothing is written and the User
        // gets null members.
        var members = userResponse.paymentData.settings?.members?.let { FamilyMember.parseList(it) }
        if (members != null) {
            mRealm.copyToRealmOrUpdate(members)
        }
        return User.parse(userResponse, members)
    }

    val userResults: RealmResults<User> get(){
        return list
    }

    override fun getPrimaryKey(): String {
        return User.PRIMARY_KEY
    }

    val unmanagedItem: User? get() {
        // Detached copy of the last listed user that can be edited without a Realm transaction;
        // null when none exist.
        return if (list.lastOrNull() != null) mRealm.copyFromRealm(list.last()!!) else null
    }

    fun logout() {
        val realm: Realm = Realm.getDefaultInstance()

        realm.beginTransaction()
        // Removes every object type in the default Realm, not only users.
        realm.deleteAll()
        realm.commitTransaction()

    }
}
