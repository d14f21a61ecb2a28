/*
 * Mutable category model; each instance gets a random id and a default title, and starts enabled.
 */
package com.ixranix.android.reco99fm.myMusic

import java.util.UUID

class Category {
    var id: String = UUID.randomUUID().toString()
    var title: String = "בדרכים"
    var image: String = ""
    var isEnabled: Boolean = true

}
