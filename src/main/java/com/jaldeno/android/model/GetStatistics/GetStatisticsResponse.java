/*
 * Models a statistics response for a date range: raw start and end date strings, a status code and
 * per-currency figures. Moshi parses the nested currencies object into StatisticsCurrencies, which
 * holds StatisticsStatuses values, which in turn hold StatisticsItem values. A single fromJson
 * call on this class therefore fills the whole tree.
 */
package com.jaldeno.android.model.GetStatistics;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class GetStatisticsResponse {

    @Json(name = "end_date")
    private String endDate;
    @Json(name = "currencies")
    private StatisticsCurrencies currencies;
    @Json(name = "start_date")
    private String startDate;
    @Json(name = "status_code")
    private Integer statusCode;

    public static GetStatisticsResponse fromJson(Moshi moshi, String json)
            throws IOException {
        JsonAdapter<GetStatisticsResponse> adapter =
                moshi.adapter(GetStatisticsResponse.class);
        return adapter.fromJson(json);
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public StatisticsCurrencies getCurrencies() {
        return currencies;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
