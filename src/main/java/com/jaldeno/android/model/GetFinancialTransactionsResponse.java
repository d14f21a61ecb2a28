/*
 * Holds a paged list response of financial transaction items, with their count and a status code,
 * each bound by Moshi to its snake_case JSON key. fromJson builds a Moshi adapter for the class
 * and parses the whole string in one call. The getters then return the parsed values, which are
 * null for any key that was absent.
 */
package com.jaldeno.android.model;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.List;

public class GetFinancialTransactionsResponse {

    @Json(name = "items")
    private List<FinancialTransactionsResponseItem> items;
    @Json(name = "items_count")
    private Integer itemsCount;
    @Json(name = "status_code")
    private Integer statusCode;

    /**
     * Throws IOException on malformed JSON, and returns null when the input is the JSON literal
     * null.
     */
    public static GetFinancialTransactionsResponse fromJson(Moshi moshi, String json)
            throws IOException {
        JsonAdapter<GetFinancialTransactionsResponse> adapter =
                moshi.adapter(GetFinancialTransactionsResponse.class);
        return adapter.fromJson(json);
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public Integer getItemsCount() {
        return itemsCount;
    }

    public List<FinancialTransactionsResponseItem> getItems() {
        return items;
    }
}
