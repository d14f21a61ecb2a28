/*
 * Holds the tab bar and menu entries parsed from a ConfigResponse as one Realm row. parse builds
 * both lists with MenuOrTabBar.parseList, passing the type tags "tabBar" and "menuItems", which
 * prefix each item's id.
 */
package com.ixranix.android.reco99fm.splash.model.realmObject

import com.ixranix.android.reco99fm.splash.network.login.response.ConfigResponse

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MenuAndTabBar : RealmObject {

    constructor() : super()

    constructor(
        tabBarItems: RealmList<MenuOrTabBar>,
        menuItems: RealmList<MenuOrTabBar>
    ) : super() {
        this.tabBarItems = tabBarItems
        this.menuItems = menuItems
    }

    // single stored row, always under the same key
    @PrimaryKey
    var id: String = PRIMARY_KEY

    private lateinit var tabBarItems: RealmList<MenuOrTabBar>
    private lateinit var menuItems: RealmList<MenuOrTabBar>

    /**
     * Guards against the exception Kotlin throws when an unset lateinit is read, as happens after
     * the no-argument constructor.
     */
    fun getTabBarItems(): List<MenuOrTabBar> = if (this::tabBarItems.isInitialized) tabBarItems else listOf()
    /**
     * Like getTabBarItems, an empty list when menuItems was never set.
     */
    fun getMenuItems(): List<MenuOrTabBar> = if (this::menuItems.isInitialized) menuItems else listOf()

    companion object {

        // Serves both as the key passed to getItem and as the default id value, so all instances
        // share the key "id".
        const val PRIMARY_KEY = "id"

        fun parse(configResponse: ConfigResponse) =
            MenuAndTabBar(
                MenuOrTabBar.parseList(configResponse.tabBarItems, "tabBar"),
                MenuOrTabBar.parseList(configResponse.menuItems, "menuItems")
            )
    }


}
