/*
 * Builds test responses from requests. The only real work is turning the request into a URL, and
 * any exception raised there is rethrown as an HttpClientException.
 */
package com.alvefen.support.http.client.test;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.http.client.HttpClientException;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpClientResponseFactory;

import java.net.URL;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TestHttpClientResponseFactory
implements HttpClientResponseFactory<TestHttpClientResponse> {
    @Override
    public @NonNull TestHttpClientResponse submitRequest(@NonNull ActorContext ctx,@NonNull HttpClientRequest req)
            throws HttpClientException {
        try {
            @NonNull URL url = req.toUrl();
            return new TestHttpClientResponse(req,url);
        } catch (Exception e) {
            // The error id extends the request id with "connectionFailed", and a null exception
            // message falls back to "error".
            throw new HttpClientException(req.id().append("connectionFailed"),CommonUtil.firstNonNull(e.getMessage(),"error"),e);
        }
    }
}
