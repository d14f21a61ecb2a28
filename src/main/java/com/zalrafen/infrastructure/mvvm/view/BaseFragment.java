package com.zalrafen.infrastructure.mvvm.view;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel;

/**
 * SimpleFragment with a view model of getViewModelClass() in the fragment's own scope, made before the view.
 */
public abstract class BaseFragment<VM extends BaseViewModel> extends SimpleFragment {
    protected VM mViewModel;

    protected abstract Class<VM> getViewModelClass();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, so it exists before onCreateView and initView. It is scoped to this
        // fragment, not shared with the activity.
        mViewModel = ViewModelProviders.of(this).get(getViewModelClass());
    }
}
