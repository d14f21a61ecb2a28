/*
 * Realm model for one program category, filled by LoginRealmController.saveProgramsCategories and
 * looked up there by id. The primary constructor's parameters are not properties: init copies them
 * into private fields, which outside code reaches only through the explicit get and set methods.
 */
package com.ixranix.android.reco99fm.splash.model.realmObject

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Program(
    id: String,
    name: String,
    visibility: Boolean,
    title: String,
    subtitle: String,
    order: String,
    description: String,
    collapsedTitle: String,
    appImage: String
) : RealmObject() {

    /**
     * Realm needs a no-argument constructor to create instances; this one fills every field with
     * an empty string or false.
     */
    constructor() : this("","", false,"","","","","","")

    @PrimaryKey
    private var id = ""
    private var name = ""
    private var visibility = false
    private var title = ""
    private var subtitle = ""
    /**
     * Kept as text, so any sorting on it is lexical: "10" sorts before "9".
     */
    private var order = ""
    private var description = ""
    private var collapsedTitle = ""
    private var appImage = ""

    /**
     * Runs after the field initializers above it, so the passed values replace the empty defaults.
     */
    init {
        this.id = id
        this.name = name
        this.visibility = visibility
        this.title = title
        this.subtitle = subtitle
        this.order = order
        this.description = description
        this.collapsedTitle = collapsedTitle
        this.appImage = appImage
    }

    fun getId(): String {
        return id
    }

    /**
     * Realm does not allow changing the primary key of an object it already manages, so use this
     * only on unmanaged copies.
     */
    fun setId(id: String) {
        this.id = id
    }

    fun getName(): String {
        return name
    }

    fun setName(name: String) {
        this.name = name
    }

    fun getVisibility(): Boolean {
        return visibility
    }

    fun setVisibility(visibility: Boolean) {
        this.visibility = visibility
    }

    fun getTitle(): String {
        return title
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun getSubtitle(): String {
        return subtitle
    }

    fun setSubtitle(subtitle: String) {
        this.subtitle = subtitle
    }

    fun getOrder(): String {
        return order
    }

    fun setOrder(order: String) {
        this.order = order
    }

    fun getDescription(): String {
        return description
    }

    fun setDescription(description: String) {
        this.description = description
    }

    fun getCollapsedTitle(): String {
        return collapsedTitle
    }

    fun setCollapsedTitle(collapsedTitle: String) {
        this.collapsedTitle = collapsedTitle
    }

    fun getAppImage(): String {
        return appImage
    }

    fun setAppImage(appImage: String) {
        this.appImage = appImage
    }

    companion object {

        const val PRIMARY_KEY = "id"

    }
}
