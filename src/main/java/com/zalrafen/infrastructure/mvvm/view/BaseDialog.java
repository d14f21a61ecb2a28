package com.zalrafen.infrastructure.mvvm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel;

/**
 * Dialog showing getLayout() with a view model of getViewModelClass() in the dialog's own scope, made before the
 * view; initView runs once the view exists.
 */
public abstract class BaseDialog<VM extends BaseViewModel> extends DialogFragment {
    protected VM mViewModel;

    @LayoutRes
    protected abstract int getLayout();

    protected abstract Class<VM> getViewModelClass();

    protected abstract void initView(ViewGroup mRootView);

    /**
     * The activity the dialog is attached to, or null.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the dialog, not to its activity, so it is not shared with the host screen.
        mViewModel = ViewModelProviders.of(this).get(getViewModelClass());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view itself.
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's root must be a ViewGroup, or this cast throws.
        initView((ViewGroup) view);
    }
}
