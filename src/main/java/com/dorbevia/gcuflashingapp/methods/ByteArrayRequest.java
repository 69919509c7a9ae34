package com.dorbevia.gcuflashingapp.methods;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    public Map<String, String> responseHeaders;

    /**
     * Creates a new request that is not cached.
     *
     * @param method        unused
     * @param url           URL to fetch the bytes from
     * @param listener      Listener to receive the byte response
     * @param errorListener Error listener
     * @param params        unused
     */
    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> params) {
        // Method and params are not passed on.
        super(url, errorListener);
        setShouldCache(false);
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        // Every request sends the same fixed deviceid header.
        headers.put("deviceid", "");
        return headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Overwritten on each parse, so this field holds the headers of the latest response.
        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Passes the parsed bytes to the caller's listener unchanged.
        listener.onResponse(response);
    }
}
