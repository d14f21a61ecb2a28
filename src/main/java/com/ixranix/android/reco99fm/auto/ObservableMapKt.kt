@file:JvmName("ObservableMapKt")

package com.ixranix.android.reco99fm.auto

/**
 * This is a private lookup that returns null both for a missing key and for a stored null value.
 */
private operator fun <K, T> ObservableMap<K, T>.get(itemKey: K): T? = map[itemKey]
