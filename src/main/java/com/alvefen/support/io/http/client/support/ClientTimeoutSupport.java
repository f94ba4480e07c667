/*
 * Holds optional connect, read and write timeouts for an HTTP client request. Because it extends
 * HttpConnectionGenerator, building a request registers it as a connection builder, and the values
 * are read back through the accessors. Each timeout is null until set, and the setters return this
 * so calls can be chained.
 */
package com.alvefen.support.io.http.client.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.type.SimpleJavaType;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ClientTimeoutSupport
extends HttpConnectionGenerator {
	@ClassType
	public static final SimpleJavaType<ClientTimeoutSupport> type = SimpleJavaType
		.builder(ClientTimeoutSupport.class,HttpConnectionGenerator.type)
		.declaration(ClientTimeoutSupport.class,"type")
		.register()
		;
	@Override
	public @NonNull SimpleJavaType<ClientTimeoutSupport> type() {
		return type;
	}
	
	private @Nullable Duration connectionTimeout;
	private @Nullable Duration readTimeout;
	private @Nullable Duration writeTimeout;
	
	public ClientTimeoutSupport() {}
	
	/**
	 * Applies one duration to both the connect and read timeouts; the write timeout stays null.
	 */
	public ClientTimeoutSupport(@NonNull Duration timeout) {
		this.readTimeout = timeout;
		this.connectionTimeout = timeout;
	}
	
	public ClientTimeoutSupport(@NonNull Duration connectionTimeout,@NonNull Duration readTimeOut) {
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeOut;
	}
	
	/**
	 * Null is stored as given, which returns this timeout to unset.
	 */
	public @NonNull ClientTimeoutSupport setReadTimeout(@Nullable Duration readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}
	
	public @NonNull ClientTimeoutSupport setWriteTimeout(@Nullable Duration writeTimeout) {
		this.writeTimeout = writeTimeout;
		return this;
	}
	
	public @NonNull ClientTimeoutSupport setConnectionTimeout(@Nullable Duration connTimeout) {
		this.connectionTimeout = connTimeout;
		return this;
	}
	
	public @Nullable Duration connectionTimeout() {
		return connectionTimeout;
	}
	
	public @Nullable Duration readTimeout() {
		return readTimeout;
	}
	
	public @Nullable Duration writeTimeout() {
		return writeTimeout;
	}
}
