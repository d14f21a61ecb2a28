package com.zalrafen.infrastructure.mvvm.model.repository;

import com.zalrafen.infrastructure.mvvm.model.network.ApiController;

/**
 * Joins a network controller A and a database controller R, each created once from its getter.
 */
public abstract class Repository<A extends ApiController<?>, R> {
    protected final A mApiController;
    protected final R mRealmController;

    /**
     * The getters run here, before any subclass constructor body, so they can't rely on the
     * subclass's fields.
     */
    public Repository() {
        mApiController = getApiController();
        mRealmController = getRealmController();
    }

    public abstract A getApiController();

    public abstract R getRealmController();
}
