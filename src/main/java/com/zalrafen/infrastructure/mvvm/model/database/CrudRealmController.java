package com.zalrafen.infrastructure.mvvm.model.database;

import io.realm.RealmModel;
import io.realm.RealmResults;

/**
 * Stores T objects mapped from responses R, found by their primary key.
 */
public abstract class CrudRealmController<T extends RealmModel, R> extends RealmController<T> {
    private final Class<T> clazz;

    public CrudRealmController(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Name of T's primary key field.
     */
    protected abstract String getPrimaryKey();

    /**
     * Runs inside the write transaction of update, so it may write related objects itself.
     */
    protected abstract T map(R response);

    /**
     * Live results on mRealm's thread; they reflect later writes.
     */
    public RealmResults<T> getList() {
        return mRealm.where(clazz).findAll();
    }

    /**
     * The stored object whose primary key is key, or null.
     */
    public T getItem(String key) {
        // key is compared as a String, so the primary key field must be a String field.
        return mRealm.where(clazz).equalTo(getPrimaryKey(), key).findFirst();
    }

    /**
     * Maps the response and inserts it, or replaces the stored object with the same primary key.
     */
    public void update(R response) {
        // map and the copy run in one transaction. If either throws, the transaction is cancelled
        // and nothing is stored.
        mRealm.executeTransaction(realm -> realm.copyToRealmOrUpdate(map(response)));
    }
}
