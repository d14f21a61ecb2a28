package com.ixranix.android.reco99fm.auto

/**
 * Annotation for the various states.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class State
