// Stands in for the payment SDK's SaleResponseItem (com.jaldeno.android.model): the element type of GetSalesResponse.
package com.jaldeno.android.model;

public class SaleResponseItem {
}
