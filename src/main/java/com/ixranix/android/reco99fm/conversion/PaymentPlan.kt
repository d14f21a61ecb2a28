/*
 * A client-side payment plan model copied field by field from PaymentPlanResponse, plus a PlanType
 * enum that maps PRO, FAMILY and LITE to the numeric codes 1, 2 and 3.
 */
package com.ixranix.android.reco99fm.conversion

import com.ixranix.android.reco99fm.conversion.network.PaymentPlanResponse

class PaymentPlan(
    var isVisible: Boolean,
    var version: String,
    var id: String,
    var name: String,
    var price: Double,
    var type: Int
) {
    enum class PlanType(var numeric: Int) {
        PRO(1),
        FAMILY(2),
        LITE(3)
    }

    companion object {
        fun parse(paymentPlanResponse: PaymentPlanResponse): PaymentPlan =
            PaymentPlan(
                paymentPlanResponse.isVisible,
                paymentPlanResponse.version,
                paymentPlanResponse.id,
                paymentPlanResponse.name,
                paymentPlanResponse.price,
                paymentPlanResponse.type
            )

        /**
         * Converts responses in input order into a new ArrayList, the type
         * ConversionViewState.PaymentPlans holds; an empty input yields an empty list.
         */
        fun parseList(list: List<PaymentPlanResponse>): ArrayList<PaymentPlan> {
            val toList = ArrayList<PaymentPlan>()
            list.forEach {
                toList.add(parse(it))
            }
            return toList
        }
    }
}
