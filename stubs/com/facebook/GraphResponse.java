// Stand-in for com.facebook.GraphResponse (Facebook SDK): the answer to a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final String rawResponse;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public GraphResponse(GraphRequest request, String rawResponse, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.rawResponse = rawResponse;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public GraphRequest getRequest() { return request; }

    public String getRawResponse() { return rawResponse; }

    public JSONObject getJsonObject() { return jsonObject; }

    public FacebookRequestError getError() { return error; }
}
