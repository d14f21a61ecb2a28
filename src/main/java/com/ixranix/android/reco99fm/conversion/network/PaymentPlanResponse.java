/*
 * Gson-mapped model of one payment plan; SerializedName binds the JSON key "_id" to id, and the
 * other fields use Gson's field naming.
 */
package com.ixranix.android.reco99fm.conversion.network;

import com.google.gson.annotations.SerializedName;
import com.zalrafen.infrastructure.mvvm.model.network.Response;

public class PaymentPlanResponse extends Response {

    @SerializedName("_id")
    public String id;
    public int type;
    public String name;
    public double price;
    public String version;
    public boolean isVisible;
}
