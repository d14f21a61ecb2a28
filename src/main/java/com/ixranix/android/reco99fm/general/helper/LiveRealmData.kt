/*
 * Exposes Realm query results as LiveData. The change listener is attached only while observers
 * are active, and each changed result set is posted as the new value, so there is no value before
 * the first notification.
 */
package com.ixranix.android.reco99fm.general.helper

import androidx.lifecycle.LiveData

import io.realm.RealmChangeListener
import io.realm.RealmModel
import io.realm.RealmResults

class LiveRealmData<T : RealmModel>(private val results: RealmResults<T>) : LiveData<RealmResults<T>>() {
    private val listener = RealmChangeListener<RealmResults<T>> { t -> postValue(t) }

    override fun onActive() {
        results.addChangeListener(listener)
    }

    override fun onInactive() {
        results.removeChangeListener(listener)
    }
}
