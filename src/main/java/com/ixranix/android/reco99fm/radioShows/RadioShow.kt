/*
 * Realm-persisted radio show record keyed by its unique string id.
 */
package com.ixranix.android.reco99fm.radioShows

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RadioShow: RealmObject() {
    @PrimaryKey
    var id: String = ""
}
