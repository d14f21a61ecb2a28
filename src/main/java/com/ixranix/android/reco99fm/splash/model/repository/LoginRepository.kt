/*
 * Joins a remote API and a local Realm store behind one object. config() fetches configuration
 * through the user API controller, while the other methods store a ConfigResponse, read the
 * MenuAndTabBar item, save program categories or look up one category through the login Realm
 * controller. The two overrides build a new controller each time they are called, and every other
 * method only forwards to mApiController or mRealmController.
 */
package com.ixranix.android.reco99fm.splash.model.repository

import com.ixranix.android.reco99fm.splash.model.realmController.LoginRealmController
import com.ixranix.android.reco99fm.splash.model.realmObject.MenuAndTabBar
import com.ixranix.android.reco99fm.splash.model.realmObject.Program
import com.ixranix.android.reco99fm.splash.network.login.UserApiController
import com.ixranix.android.reco99fm.splash.network.login.response.ConfigResponse
import com.ixranix.android.reco99fm.splash.network.login.response.ProgramsDataResponse
import com.zalrafen.infrastructure.mvvm.model.repository.Repository

class LoginRepository  : Repository<UserApiController, LoginRealmController>(){
    override fun getApiController(): UserApiController = UserApiController()
    override fun getRealmController(): LoginRealmController = LoginRealmController()

    fun config() = mApiController.config()

    fun addOrUpdate(configResponse: ConfigResponse){
        mRealmController.update(configResponse)
    }

    fun getMenuAndTabBars() : MenuAndTabBar {
        return mRealmController.getUnmanagedItem()
    }

    fun saveProgramsCategories(programsDataResponse: ProgramsDataResponse){
        mRealmController.saveProgramsCategories(programsDataResponse)
    }

    /**
     * Callers must handle a null Program, which the Realm controller may return for a categoryId.
     */
    fun getCategory(categoryId: String): Program? {
        return mRealmController.getCategory(categoryId)
    }
}
