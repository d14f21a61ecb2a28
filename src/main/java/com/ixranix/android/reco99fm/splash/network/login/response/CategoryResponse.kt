/*
 * Holds one category's text, image and order fields plus a visibility flag. Reading an unset
 * lateinit field throws.
 */
package com.ixranix.android.reco99fm.splash.network.login.response

class CategoryResponse {
    lateinit var id: String
    lateinit var name: String
    lateinit var title: String
    lateinit var collapsedTitle: String
    lateinit var subtitle: String
    lateinit var description: String
    lateinit var appImage: String
    lateinit var order: String
    var visibility: Boolean = false
}
