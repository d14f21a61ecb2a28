@file:JvmName("NotificationBuilderKt")

package com.ixranix.android.reco99fm.auto

/**
 * This is the same "r" mode that resolveUriAsBitmap passes as a literal.
 */
private const val MODE_READ_ONLY = "r"
