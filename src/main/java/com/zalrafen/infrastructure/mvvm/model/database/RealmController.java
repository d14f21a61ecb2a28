package com.zalrafen.infrastructure.mvvm.model.database;

import io.realm.Realm;
import io.realm.RealmModel;

/**
 * Database access for objects of type T, on the default Realm of the creating thread.
 */
public abstract class RealmController<T extends RealmModel> {
    /**
     * Opened when the controller is created and usable only on that thread.
     */
    protected final Realm mRealm = Realm.getDefaultInstance();
}
