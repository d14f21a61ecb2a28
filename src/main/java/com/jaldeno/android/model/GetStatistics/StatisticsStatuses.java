/*
 * Splits one currency's statistics into validated and refunded StatisticsItem values, which Moshi
 * parses from keys of the same names. fromJson parses a standalone JSON object of this shape, and
 * a missing key leaves the matching field null.
 */
package com.jaldeno.android.model.GetStatistics;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class StatisticsStatuses {

    @Json(name = "validated")
    private StatisticsItem validated;
    @Json(name = "refunded")
    private StatisticsItem refunded;

    public static StatisticsStatuses fromJson(Moshi moshi, String json)
            throws IOException {
        JsonAdapter<StatisticsStatuses> adapter =
                moshi.adapter(StatisticsStatuses.class);
        return adapter.fromJson(json);
    }

    public StatisticsItem getValidated() {
        return validated;
    }

    public StatisticsItem getRefunded() {
        return refunded;
    }
}
