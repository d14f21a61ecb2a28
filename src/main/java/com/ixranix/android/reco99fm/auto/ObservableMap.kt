/*
 * Stores entries in a mutable map and, after each add, emits the new map size through a subject
 * exposed only as a read-only Observable.
 */
package com.ixranix.android.reco99fm.auto

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

private operator fun <K, T> ObservableMap<K, T>.get(itemKey: K): T? = map[itemKey]

class ObservableMap<K, T> {
    val map: MutableMap<K, T> = mutableMapOf()
    val observable: Observable<Int>
        get() = onAdd
    private val onAdd = PublishSubject.create<Int>()

    fun add(key: K, value: T) {
        map[key] = value
        onAdd.onNext(map.size)
    }
}
