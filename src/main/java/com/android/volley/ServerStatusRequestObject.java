package com.android.volley;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

/**
 * Sends a JSON body and delivers only the HTTP status code of the answer; the body, which may be
 * empty, is not parsed.
 */
public class ServerStatusRequestObject extends JsonRequest<Integer> {

    public ServerStatusRequestObject(int method, String url, Object unused, String jsonBody,
                                     Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonBody, listener, errorListener);
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.statusCode, HttpHeaderParser.parseCacheHeaders(response));
    }
}
