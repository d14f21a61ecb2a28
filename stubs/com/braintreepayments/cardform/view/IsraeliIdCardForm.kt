// Stands in for the card form with an Israeli ID field that the payment screen reads (card_form.israeliId):
// the served CardForm 5.4.0 with that field added below the cardholder name; its own fields and checks stay.
package com.braintreepayments.cardform.view

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout

class IsraeliIdCardForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    CardForm(context, attrs, defStyleAttr) {

    private val israeliIdField = IsraeliIdEditText(context)

    init {
        val nameRow = cardholderNameEditText.textInputLayoutParent!!.parent as View
        val input = TextInputLayout(context)
        input.addView(israeliIdField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // lined up with the expiration row, which has no icon either
        input.setPaddingRelative((expirationDateEditText.textInputLayoutParent!!.parent as View).paddingStart, 0, 0, 0)
        israeliIdField.setFieldHint("תעודת זהות")
        israeliIdField.inputType = InputType.TYPE_CLASS_NUMBER
        israeliIdField.filters = arrayOf(InputFilter.LengthFilter(9))
        israeliIdField.addTextChangedListener(this)
        addView(input, indexOfChild(nameRow) + 1, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** The ID as typed (digits only). */
    val israeliId: String
        get() = israeliIdField.text.toString()

    override fun isValid() = super.isValid() && israeliIdField.isValid

    override fun validate() {
        super.validate()
        israeliIdField.validate()
    }

    class IsraeliIdEditText(context: Context) : ErrorEditText(context) {
        /** Up to 9 digits (short IDs are padded with leading zeros), not all zero, with a right check digit. */
        override fun isValid(): Boolean {
            val id = text.toString()
            if (!id.matches(Regex("\\d{1,9}")) || id.all { it == '0' }) return false
            val sum = id.padStart(9, '0').mapIndexed { i, c -> (c - '0') * (i % 2 + 1) }.sumOf { if (it > 9) it - 9 else it }
            return sum % 10 == 0
        }

        override fun getErrorMessage() = "מספר תעודת זהות לא תקין"
    }
}
