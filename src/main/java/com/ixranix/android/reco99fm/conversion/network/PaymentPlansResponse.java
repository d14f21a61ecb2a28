/*
 * Response wrapper whose items list holds the parsed PaymentPlanResponse entries.
 */
package com.ixranix.android.reco99fm.conversion.network;

import com.zalrafen.infrastructure.mvvm.model.network.Response;

import java.util.List;

public class PaymentPlansResponse extends Response {
    public List<PaymentPlanResponse> items;
}
