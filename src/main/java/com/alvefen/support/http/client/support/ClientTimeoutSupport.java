/*
 * Holds optional connection, read and write timeouts for a request. The inherited build method
 * registers the instance as a connection builder, and whatever applies connection builders reads
 * the values back through the accessors. Constructors and chained setters fill the values, and a
 * value left null stays unset.
 */
package com.alvefen.support.http.client.support;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ClientTimeoutSupport extends HttpConnectionGenerator {

    private @Nullable Duration connectionTimeout;
    private @Nullable Duration readTimeout;
    private @Nullable Duration writeTimeout;

    public ClientTimeoutSupport() {}

    /**
     * Applies the one duration to the connection and read timeouts only; the write timeout stays
     * null until setWriteTimeout is called.
     */
    public ClientTimeoutSupport(@NonNull Duration timeout) {
        this.readTimeout = timeout;
        this.connectionTimeout = timeout;
    }

    public ClientTimeoutSupport(@NonNull Duration connectionTimeout, @NonNull Duration readTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Each setter returns this for chaining, and passing null clears the value.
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
