/*
 * Holds one series of graph data: a list of labels and, under the uppercase keys ILS, USD and EUR,
 * one list of Long values per currency. Nothing in this class checks that the lists have equal
 * lengths, so pairing labels[i] with ils[i] depends on the JSON alone.
 */
package com.jaldeno.android.model.GetGraphPoints;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.List;

public class GraphPointsItem {

    @Json(name = "labels")
    private List<String> labels;
    @Json(name = "ILS")
    private List<Long> ils;
    @Json(name = "USD")
    private List<Long> usd;
    @Json(name = "EUR")
    private List<Long> eur;

    public static GraphPointsItem fromJson(Moshi moshi, String json)
            throws IOException {
        JsonAdapter<GraphPointsItem> adapter =
                moshi.adapter(GraphPointsItem.class);
        return adapter.fromJson(json);
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<Long> getIls() {
        return ils;
    }

    public List<Long> getUsd() {
        return usd;
    }

    public List<Long> getEur() {
        return eur;
    }
}
