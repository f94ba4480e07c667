/*
 * Base for builders that configure the client connection rather than the request. Its build adds
 * the instance to the request's connection builders instead of setting headers or a payload.
 */
package com.alvefen.support.io.http.client.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.support.io.http.HttpRequestBuilder;
import com.alvefen.support.io.http.client.HttpClientRequest;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class HttpConnectionGenerator
implements Typed<Type<? extends HttpConnectionGenerator>>, HttpRequestBuilder {
	@ClassType
	public static final SimpleJavaType<HttpConnectionGenerator> type = SimpleJavaType
			.builder(HttpConnectionGenerator.class)
			.declaration(HttpConnectionGenerator.class,"type")
			.register()
			;
	
	/**
	 * The constructor is package-private, so only classes in this package can subclass it.
	 */
	HttpConnectionGenerator() {}
	
	@Override
	public void build(@NonNull HttpClientRequest httpRequest) {
		httpRequest.addConnectionBuilder(this);
	}
}
