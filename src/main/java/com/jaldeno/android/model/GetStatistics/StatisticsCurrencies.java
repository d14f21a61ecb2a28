/*
 * Groups statistics by currency, mapping the JSON keys ILS, USD and EUR to StatisticsStatuses
 * objects, each of which splits its figures into validated and refunded. These objects are filled
 * as the nested currencies part of GetStatisticsResponse. A getter returns null for any currency
 * whose key is missing from the JSON.
 */
package com.jaldeno.android.model.GetStatistics;

import com.jaldeno.android.model.GetGraphPoints.GraphPointsStatuses;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class StatisticsCurrencies {

    @Json(name = "ILS")
    private StatisticsStatuses ils;
    @Json(name = "USD")
    private StatisticsStatuses usd;
    @Json(name = "EUR")
    private StatisticsStatuses eur;

    public static GraphPointsStatuses fromJson(Moshi moshi, String json)
            throws IOException {
        JsonAdapter<GraphPointsStatuses> adapter =
                moshi.adapter(GraphPointsStatuses.class);
        return adapter.fromJson(json);
    }

    public StatisticsStatuses getIls() {
        return ils;
    }

    public StatisticsStatuses getUsd() {
        return usd;
    }

    public StatisticsStatuses getEur() {
        return eur;
    }
}
