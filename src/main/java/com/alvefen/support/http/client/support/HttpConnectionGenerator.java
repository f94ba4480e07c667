/*
 * Base for builders that configure the connection rather than the request content. build only
 * registers the instance as a connection builder, and the package-private constructor keeps
 * subclasses inside this package.
 */
package com.alvefen.support.http.client.support;

import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpRequestBuilder;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class HttpConnectionGenerator implements HttpRequestBuilder {
    HttpConnectionGenerator(){
    }

    @Override
    public void build(@NonNull HttpClientRequest httpRequest) {
        httpRequest.addConnectionBuilder(this);
    }
}
