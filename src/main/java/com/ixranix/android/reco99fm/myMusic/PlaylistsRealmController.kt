/*
 * Realm storage controller specialised to Playlist objects, adding no behaviour of its own.
 */
package com.ixranix.android.reco99fm.myMusic

import com.zalrafen.infrastructure.mvvm.model.database.RealmController

class PlaylistsRealmController : RealmController<Playlist>()
