/*
 * Holds the figures for one currency and one status: a Long sum, an Integer count, a Double
 * percentage and a Long average. Moshi reads each from the JSON key of the same name. Boxed types
 * let a missing key stay null, so callers must null-check before unboxing.
 */
package com.jaldeno.android.model.GetStatistics;

import com.jaldeno.android.model.GetGraphPoints.GraphPointsItem;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class StatisticsItem {


    @Json(name = "sum")
    private Long sum;
    @Json(name = "count")
    private Integer count;
    @Json(name = "percentage")
    private Double percentage;
    @Json(name = "average")
    private Long average;

    public static GraphPointsItem fromJson(Moshi moshi, String json)
            throws IOException {
        JsonAdapter<GraphPointsItem> adapter =
                moshi.adapter(GraphPointsItem.class);
        return adapter.fromJson(json);
    }

    public Long getSum() {
        return sum;
    }

    public Integer getCount() {
        return count;
    }

    public Long getAverage() {
        return average;
    }

    public Double getPercentage() {
        return percentage;
    }
}
