@file:JvmName("EcoSourceKt")

package com.ixranix.android.reco99fm.auto

/**
 * Firestore collection and document names read by the music source.
 */
private const val FIREBASE_STREAMED_COLLECTION = "streamed_content"
private const val FIREBASE_DOCUMENT_PATH = "program"
private const val TAG = "EcoSource"
