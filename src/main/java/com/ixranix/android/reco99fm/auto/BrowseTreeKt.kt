@file:JvmName("BrowseTreeKt")

package com.ixranix.android.reco99fm.auto

const val ECO_MUSIC_ROOT = "__MUSIC__"
const val ECO_GENRES_ROOT = "__GENRES__"
const val ECO_BOAZ_COHEN_ROOT = "__BOAZ_COHEN__"
const val ECO_SPECIALS_ROOT = "__SPECIALS__"

const val ECO_RADIO_ROOT = "__RADIO__"
const val ECO_NEW_MORNING_ROOT = "__NEW_MORNING__"
const val ECO_TAL_AVIAD_FULL = "__TAL_AVIAD_FULL__"
/**
 * The value is spelled differently from the constant name; stored or sent ids must match the value
 * exactly.
 */
const val ECO_TAL_AVIAD_SELECTED = "__TAL_AVIAD_SELECED__"
const val ECO_ARCHIVED_ROOT = "__ARCHIVED__"
const val ECO_NEW_MORNING_SELECTED = "__NEW_MORNING_SELECTED__"
const val ECO_NEW_MORNING_FULL = "__NEW_MORNING_FULL__"
const val ECO_GENRES_SUB_ROOT = "__GENRES_SUB_ROOT__"
const val ECO_SPECIALS_SUB_ROOT = "__SPECIALS_SUB_ROOT__"
/**
 * The browse root id; BrowseTree builds the top-level tabs under this key.
 */
const val ECO_BROWSABLE_ROOT = "/"
