/*
 * Realm storage controller typed to RadioShow records, used by RadioShowRepository.
 */
package com.ixranix.android.reco99fm.radioShows

import com.zalrafen.infrastructure.mvvm.model.database.RealmController

class RadioShowRealmController : RealmController<RadioShow>()
