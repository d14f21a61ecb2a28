/*
 * Stores one tab bar or menu entry in Realm, built from an ItemResponse. parseList maps a response
 * list, in order, into the RealmList that MenuAndTabBar holds.
 */
package com.ixranix.android.reco99fm.splash.model.realmObject

import com.ixranix.android.reco99fm.splash.network.login.response.ItemResponse

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MenuOrTabBar : RealmObject {


    constructor() : super()

    constructor(id: String,
               index: Int,
               isActive: Boolean,
               name: String) : super() {
        this.id = id
        this.index = index
        this.isActive = isActive
        this.name = name
    }



    @PrimaryKey
    var id : String = ""

    var index : Int = 0

    var isActive: Boolean = false

    var name: String? = null


    companion object {

        // the id combines the list type with the item index
        private fun parse(response: ItemResponse, type: String) =
            MenuOrTabBar(type+response.index, response.index, response.isActive,response.name)

        /**
         * Items with index 0 and 2 under type "tabBar" get ids "tabBar0" and "tabBar2". Two items
         * with the same index in one list share a primary key. An empty input gives an empty list.
         */
        fun parseList(itemResponseList: List<ItemResponse>, type: String): RealmList<MenuOrTabBar> {
            val list = RealmList<MenuOrTabBar>()
            itemResponseList.forEach {
                list.add(parse(it,type))
            }

            return list
        }
    }
}
