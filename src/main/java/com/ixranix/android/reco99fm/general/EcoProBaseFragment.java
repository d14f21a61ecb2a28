/*
 * Base fragment that logs an analytics event each time it becomes visible to the user as a page,
 * using the name that each subclass supplies.
 */
package com.ixranix.android.reco99fm.general;

import android.os.Bundle;

import com.ixranix.android.reco99fm.general.extensions.ExtensionsKt;
import com.zalrafen.infrastructure.mvvm.view.BaseFragment;
import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel;

public abstract class EcoProBaseFragment<VM extends BaseViewModel> extends BaseFragment<VM> {
    protected abstract String getAnalyticsName();

    public String tag;

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.isAdded() && isVisibleToUser) {
            // Fire an analytics event when the page becomes visible
            if (getAnalyticsName() != null && !getAnalyticsName().isEmpty()) {
                // getAnalyticsName is called up to three times here, so it should return the same
                // value on each call; a null or empty name skips the event.
                ExtensionsKt.fireEvent(this, getAnalyticsName(), new Bundle());
            }
        }
    }
}
