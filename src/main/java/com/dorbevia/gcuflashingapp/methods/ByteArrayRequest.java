package com.dorbevia.gcuflashingapp.methods;

import c.a.a.l;
import c.a.a.p;
import c.a.a.r;
import c.a.a.y.j;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends p<byte[]> {

    private final r.b_2<byte[]> listener;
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
    public ByteArrayRequest(int method, String url, r.b_2<byte[]> listener, r.a_2 errorListener, HashMap<String, String> params) {
        // Method and params are not passed on.
        super(url, errorListener);
        P(false);
        this.listener = listener;
    }

    @Override
    protected Map<String, String> q() throws c.a.a.a_2 {
        Map<String, String> headers = new HashMap<>();
        // Every request sends the same fixed deviceid header.
        headers.put("deviceid", "");
        return headers;
    }

    @Override
    protected r<byte[]> J(l response) {
        // Overwritten on each parse, so this field holds the headers of the latest response.
        responseHeaders = response.c;
        return r.c(response.b, j.c(response));
    }

    @Override
    protected void f(byte[] response) {
        // Passes the parsed bytes to the caller's listener unchanged.
        listener.b(response);
    }
}
