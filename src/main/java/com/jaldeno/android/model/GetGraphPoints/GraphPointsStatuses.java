/*
 * Splits graph data into a validated series and a refunded series, each a GraphPointsItem that
 * Moshi parses from the JSON key of the same name. Either field stays null when its key is missing
 * from the JSON.
 */
package com.jaldeno.android.model.GetGraphPoints;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class GraphPointsStatuses {

    @Json(name = "validated")
    private GraphPointsItem validated;
    @Json(name = "refunded")
    private GraphPointsItem refunded;

    public static GraphPointsStatuses fromJson(Moshi moshi, String json)
            throws IOException {
        JsonAdapter<GraphPointsStatuses> adapter =
                moshi.adapter(GraphPointsStatuses.class);
        return adapter.fromJson(json);
    }

    public GraphPointsItem getValidated() {
        return validated;
    }

    public GraphPointsItem getRefunded() {
        return refunded;
    }
}
