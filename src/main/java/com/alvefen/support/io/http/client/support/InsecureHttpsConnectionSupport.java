/*
 * Plugs into an HTTP client request in two steps. As a request builder, build(request) registers
 * this same instance as a connection builder, so it can later receive the connection through
 * build(request, conn). For an HTTPS connection it installs the shared default
 * InsecureSslSocketFactory as both the socket factory and the hostname verifier. The static type
 * field registers the class with SimpleJavaType.
 */
package com.alvefen.support.io.http.client.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.io.InsecureSslSocketFactory;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.support.io.http.HttpRequestBuilder;
import com.alvefen.support.io.http.client.HttpClientRequest;
import com.alvefen.support.io.http.client.HttpConnectionGenerator;

import javax.net.ssl.HttpsURLConnection;

import org.checkerframework.checker.nullness.qual.NonNull;

public class InsecureHttpsConnectionSupport
		implements HttpConnectionGenerator, HttpRequestBuilder, Typed<SimpleJavaType<InsecureHttpsConnectionSupport>> {

	@ClassType
	public static final SimpleJavaType<InsecureHttpsConnectionSupport> type = SimpleJavaType
			.builder(InsecureHttpsConnectionSupport.class).declaration(InsecureHttpsConnectionSupport.class, "type")
			.register();

	@Override
	public @NonNull SimpleJavaType<InsecureHttpsConnectionSupport> type() {
		return type;
	}

	@Override
	public void build(@NonNull HttpClientRequest httpRequest) {
		httpRequest.addConnectionBuilder(this);
	}

	@Override
	public void build(@NonNull HttpClientRequest request, @NonNull Object conn) {
		// Connections of any other kind, such as a plain HttpURLConnection, are left unchanged.
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) conn;
			@NonNull InsecureSslSocketFactory sslFactory = InsecureSslSocketFactory.getDefault();
			https.setSSLSocketFactory(sslFactory);
			// The same factory object also serves as the hostname verifier.
			https.setHostnameVerifier(sslFactory);
		}

	}
}
