/*
 * Stores and reads the tab bar and menu configuration and six program categories in Realm,
 * building on CrudRealmController, whose getItem and mRealm it uses. The base class is given
 * MenuAndTabBar as the stored type and ConfigResponse as the input. Here map turns one into the
 * other through MenuAndTabBar.parse, and getPrimaryKey names the key. getUnmanagedItem reads the
 * configuration back, saveProgramsCategories turns a ProgramsDataResponse into Program rows in one
 * write, and getCategory looks up one of those rows by id.
 */
package com.ixranix.android.reco99fm.splash.model.realmController

import com.ixranix.android.reco99fm.splash.model.realmObject.MenuAndTabBar
import com.ixranix.android.reco99fm.splash.model.realmObject.Program
import com.ixranix.android.reco99fm.splash.network.login.response.ConfigResponse
import com.ixranix.android.reco99fm.splash.network.login.response.ProgramsDataResponse
import com.zalrafen.infrastructure.mvvm.model.database.CrudRealmController

class LoginRealmController :
    CrudRealmController<MenuAndTabBar, ConfigResponse>(MenuAndTabBar::class.java) {
    /**
     * Returns "id", which is also the id value every MenuAndTabBar carries, so key lookups always
     * aim at the same single row.
     */
    override fun getPrimaryKey(): String = MenuAndTabBar.PRIMARY_KEY

    override fun map(configResponse: ConfigResponse): MenuAndTabBar = MenuAndTabBar.parse(configResponse)

    /**
     * Tries three sources in order and never returns null. First it takes a detached copy, through
     * copyFromRealm, of the row getItem finds for key "id". Failing that, it returns the first
     * MenuAndTabBar a query finds, as the live Realm object. Failing that, it returns a fresh
     * empty instance, whose list getters give empty lists.
     */
    fun getUnmanagedItem() = getItem(MenuAndTabBar.PRIMARY_KEY)
        ?.let { mRealm.copyFromRealm(it) }
        ?: mRealm.where(MenuAndTabBar::class.java).findFirst()
        ?: MenuAndTabBar()

    /**
     * Writes six fixed categories of the response as Program rows. Each row is built from the same
     * nine fields in the constructor's order. Every one of those fields except visibility is a
     * String, so swapping two of them would still compile.
     */
    fun saveProgramsCategories(programsDataResponse: ProgramsDataResponse) {

        //build unmanaged programs, copied into realm below
        val talNAviadProgram = Program(programsDataResponse.talNAviad.id,
            programsDataResponse.talNAviad.name,
            programsDataResponse.talNAviad.visibility,
            programsDataResponse.talNAviad.title,
            programsDataResponse.talNAviad.subtitle,
            programsDataResponse.talNAviad.order,
            programsDataResponse.talNAviad.description,
            programsDataResponse.talNAviad.collapsedTitle,
            programsDataResponse.talNAviad.appImage
        )

        val talNAviadArchiveProgram = Program(programsDataResponse.talNAviadArchive.id,
            programsDataResponse.talNAviadArchive.name,
            programsDataResponse.talNAviadArchive.visibility,
            programsDataResponse.talNAviadArchive.title,
            programsDataResponse.talNAviadArchive.subtitle,
            programsDataResponse.talNAviadArchive.order,
            programsDataResponse.talNAviadArchive.description,
            programsDataResponse.talNAviadArchive.collapsedTitle,
            programsDataResponse.talNAviadArchive.appImage
        )

        val selectedSectionsProgram = Program(
            programsDataResponse.selectedSections.id,
            programsDataResponse.selectedSections.name,
            programsDataResponse.selectedSections.visibility,
            programsDataResponse.selectedSections.title,
            programsDataResponse.selectedSections.subtitle,
            programsDataResponse.selectedSections.order,
            programsDataResponse.selectedSections.description,
            programsDataResponse.selectedSections.collapsedTitle,
            programsDataResponse.selectedSections.appImage
        )

        val selectedSectionsArchiveProgram = Program(
            programsDataResponse.selectedSectionsArchive.id,
            programsDataResponse.selectedSectionsArchive.name,
            programsDataResponse.selectedSectionsArchive.visibility,
            programsDataResponse.selectedSectionsArchive.title,
            programsDataResponse.selectedSectionsArchive.subtitle,
            programsDataResponse.selectedSectionsArchive.order,
            programsDataResponse.selectedSectionsArchive.description,
            programsDataResponse.selectedSectionsArchive.collapsedTitle,
            programsDataResponse.selectedSectionsArchive.appImage
        )

        val newMorningShow = Program(
            programsDataResponse.newMorningFullPrograms.id,
            programsDataResponse.newMorningFullPrograms.name,
            programsDataResponse.newMorningFullPrograms.visibility,
            programsDataResponse.newMorningFullPrograms.title,
            programsDataResponse.newMorningFullPrograms.subtitle,
            programsDataResponse.newMorningFullPrograms.order,
            programsDataResponse.newMorningFullPrograms.description,
            programsDataResponse.newMorningFullPrograms.collapsedTitle,
            programsDataResponse.newMorningFullPrograms.appImage
        )

        val newMorningShowSelectedSections = Program(
            programsDataResponse.newMorningSelectedSections.id,
            programsDataResponse.newMorningSelectedSections.name,
            programsDataResponse.newMorningSelectedSections.visibility,
            programsDataResponse.newMorningSelectedSections.title,
            programsDataResponse.newMorningSelectedSections.subtitle,
            programsDataResponse.newMorningSelectedSections.order,
            programsDataResponse.newMorningSelectedSections.description,
            programsDataResponse.newMorningSelectedSections.collapsedTitle,
            programsDataResponse.newMorningSelectedSections.appImage
        )

        // All six writes run in one transaction: if any copy throws, executeTransaction cancels it
        // and none are saved. Rows match on Program id, so if two categories carry the same id the
        // later copy wins. For example, equal ids in talNAviad and talNAviadArchive leave the
        // archive values stored.
        mRealm.executeTransaction {
            it.copyToRealmOrUpdate(talNAviadProgram) //insert or update program
            it.copyToRealmOrUpdate(talNAviadArchiveProgram) //insert or update program
            it.copyToRealmOrUpdate(selectedSectionsProgram) //insert or update program
            it.copyToRealmOrUpdate(selectedSectionsArchiveProgram) //insert or update program
            it.copyToRealmOrUpdate(newMorningShow) //insert or update program
            it.copyToRealmOrUpdate(newMorningShowSelectedSections) //insert or update program
        }

    }

    /**
     * Matches the id field named by Program.PRIMARY_KEY and returns the live Realm object, or null
     * when no Program row has that id.
     */
    fun getCategory(categoryId: String): Program? =
        mRealm.where(Program::class.java).equalTo(Program.PRIMARY_KEY, categoryId).findFirst()
}
