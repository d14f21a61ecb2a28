/*
 * Empty view model that DateRangePickerDialog returns as its view model class.
 */
package com.ixranix.android.reco99fm.tickets

import com.zalrafen.infrastructure.mvvm.viewmodel.BaseViewModel

class DateRangeViewModel : BaseViewModel() {


}
