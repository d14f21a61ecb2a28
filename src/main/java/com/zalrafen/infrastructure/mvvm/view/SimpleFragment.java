/*
 * Inflates getLayout() in onCreateView without attaching it to the container, keeps its root in
 * mRootView, and hands that root to initView once onViewCreated runs; the layout's root must be a
 * ViewGroup or the cast throws.
 */
package com.zalrafen.infrastructure.mvvm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Fragment showing getLayout() (its root a ViewGroup); initView runs once the fragment's view exists.
 */
public abstract class SimpleFragment extends Fragment {
    protected ViewGroup mRootView;

    @LayoutRes
    protected abstract int getLayout();

    protected abstract void initView(ViewGroup mRootView);

    /**
     * The activity the fragment is attached to, or null.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager; attaching here as well would
        // give the view a parent twice.
        mRootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mRootView is the same view as the view argument, set just before in onCreateView.
        initView(mRootView);
    }
}
