// Stands in for the payment SDK's CaptureBuyerRequest (com.jaldeno.android.model).
package com.jaldeno.android.model;

public class CaptureBuyerRequest {
    private String buyerName;
    private String buyerPhone;
    private String buyerEmail;
    private String buyerSocialId;
    private boolean buyerIsPermanent;
    private String creditCardNumber;
    private String creditCardCvv;
    private String creditCardExp;

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerPhone() {
        return buyerPhone;
    }

    public void setBuyerPhone(String buyerPhone) {
        this.buyerPhone = buyerPhone;
    }

    public String getBuyerEmail() {
        return buyerEmail;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    public String getBuyerSocialId() {
        return buyerSocialId;
    }

    public void setBuyerSocialId(String buyerSocialId) {
        this.buyerSocialId = buyerSocialId;
    }

    public boolean getBuyerIsPermanent() {
        return buyerIsPermanent;
    }

    public void setBuyerIsPermanent(boolean buyerIsPermanent) {
        this.buyerIsPermanent = buyerIsPermanent;
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public String getCreditCardCvv() {
        return creditCardCvv;
    }

    public void setCreditCardCvv(String creditCardCvv) {
        this.creditCardCvv = creditCardCvv;
    }

    public String getCreditCardExp() {
        return creditCardExp;
    }

    public void setCreditCardExp(String creditCardExp) {
        this.creditCardExp = creditCardExp;
    }
}
