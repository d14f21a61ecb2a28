package com.zalrafen.infrastructure.mvvm.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * Base of the view models the views create through ViewModelProviders.
 */
public abstract class BaseViewModel extends ViewModel {
}
