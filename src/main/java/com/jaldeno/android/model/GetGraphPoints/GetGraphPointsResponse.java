/*
 * Models a graph-points response: start and end date strings, a status code and a nested statuses
 * object. One fromJson call makes Moshi parse the whole tree, from this class through
 * GraphPointsStatuses down to GraphPointsItem. The getters return the parsed fields unchanged.
 */
package com.jaldeno.android.model.GetGraphPoints;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class GetGraphPointsResponse {
    /**
     * The dates stay raw strings; nothing here parses them or checks their format.
     */
    @Json(name = "end_date")
    private String endDate;
    @Json(name = "start_date")
    private String startDate;
    @Json(name = "status_code")
    private Integer statusCode;
    @Json(name = "statuses")
    private GraphPointsStatuses statuses;

    public static GetGraphPointsResponse fromJson(Moshi moshi, String json)
            throws IOException {
        JsonAdapter<GetGraphPointsResponse> adapter =
                moshi.adapter(GetGraphPointsResponse.class);
        return adapter.fromJson(json);
    }

    public String getStartDate() {
        return startDate;
    }


    public String getEndDate() {
        return endDate;
    }

    public GraphPointsStatuses getStatuses() {
        return statuses;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
