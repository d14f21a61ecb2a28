// Stands in for the payment SDK's FinancialTransactionsResponseItem (com.jaldeno.android.model): the element type of
// GetFinancialTransactionsResponse.
package com.jaldeno.android.model;

public class FinancialTransactionsResponseItem {
}
