@file:JvmName("PlaybackPreparerKt")

package com.ixranix.android.reco99fm.auto

/**
 * This tag matches the literal used in the log calls of PlaybackPreparer.
 */
private const val TAG = "MediaSessionHelper"
