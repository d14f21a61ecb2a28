/*
 * Carries a sales list response: SaleResponseItem entries, an item count and a status code, each
 * bound by Moshi to its snake_case JSON key. fromJson builds the adapter on every call and parses
 * the full string. The getters return the parsed values, which are null where a key was absent.
 */
package com.jaldeno.android.model;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.List;

public class GetSalesResponse {

    @Json(name = "items")
    private List<SaleResponseItem> items;
    @Json(name = "items_count")
    private Integer itemsCount;
    @Json(name = "status_code")
    private Integer statusCode;

    public static GetSalesResponse fromJson(Moshi moshi, String json)
            throws IOException {
        JsonAdapter<GetSalesResponse> adapter =
                moshi.adapter(GetSalesResponse.class);
        return adapter.fromJson(json);
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public Integer getItemsCount() {
        return itemsCount;
    }

    public List<SaleResponseItem> getItems() {
        return items;
    }
}
