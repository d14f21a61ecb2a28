/*
 * Realm-stored playlist record that holds only its id as primary key.
 */
package com.ixranix.android.reco99fm.myMusic

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Playlist : RealmObject() {

    @PrimaryKey
    var id: String = ""
}
