// Stands in for the payment SDK's CaptureBuyerResponse (com.jaldeno.android.model).
package com.jaldeno.android.model;

public class CaptureBuyerResponse {
    private final String buyerKey;
    private final String buyerCardMask;
    private final String buyerCardExp;

    public CaptureBuyerResponse(String buyerKey, String buyerCardMask, String buyerCardExp) {
        this.buyerKey = buyerKey;
        this.buyerCardMask = buyerCardMask;
        this.buyerCardExp = buyerCardExp;
    }

    public String getBuyerKey() {
        return buyerKey;
    }

    public String getBuyerCardMask() {
        return buyerCardMask;
    }

    public String getBuyerCardExp() {
        return buyerCardExp;
    }
}
