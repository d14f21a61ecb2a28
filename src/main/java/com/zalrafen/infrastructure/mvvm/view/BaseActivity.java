/*
 * Sets up each subclass activity in onCreate in a fixed order: content view first, then
 * mViewModel, then initView(), so initView can both find views and use the view model.
 */
package com.zalrafen.infrastructure.mvvm.view;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel;

/**
 * Activity showing getLayout() with a view model of getViewModelClass(); initView() runs once both exist.
 */
public abstract class BaseActivity<T extends BaseViewModel> extends AppCompatActivity {
    protected T mViewModel;

    @LayoutRes
    protected abstract int getLayout();

    protected abstract Class<T> getViewModelClass();

    protected abstract void initView();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        // Scoped to this activity, so an activity recreated after a configuration change gets the
        // same view model instance back.
        mViewModel = ViewModelProviders.of(this).get(getViewModelClass());
        initView();
    }
}
