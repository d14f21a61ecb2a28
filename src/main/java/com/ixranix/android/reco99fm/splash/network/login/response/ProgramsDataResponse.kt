/*
 * Holds six program category groups, each a CategoryResponse assigned after construction; reading
 * one before it is assigned throws.
 */
package com.ixranix.android.reco99fm.splash.network.login.response

class ProgramsDataResponse {
    lateinit var selectedSections: CategoryResponse
    lateinit var selectedSectionsArchive: CategoryResponse
    lateinit var talNAviad: CategoryResponse
    lateinit var talNAviadArchive:CategoryResponse
    lateinit var newMorningFullPrograms:CategoryResponse
    lateinit var newMorningSelectedSections:CategoryResponse
}
