/*
 * Collects optional TLS settings for a request: client key managers, trust managers and a host
 * name verifier. Through the inherited build it registers itself as a connection builder, so the
 * settings can be read back via the accessors. Each constructor and chained setter replaces a
 * whole array rather than adding to it. A null field means nothing was set.
 */
package com.alvefen.support.http.client.support;

import com.alvefen.core.io.InsecureSslSocketFactory;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HttpsCertificateSupport extends HttpConnectionGenerator {
    private @NonNull KeyManager @Nullable [] keyManagers;
    private @NonNull TrustManager @Nullable [] trustManagers;
    private @Nullable SecureRandom sr;
    private @Nullable HostnameVerifier hostNameVerifier;

    public HttpsCertificateSupport(){}

    /**
     * A null trust manager leaves trustManagers null instead of making a one-element array that
     * holds null.
     */
    public HttpsCertificateSupport(@Nullable TrustManager trustManager,@Nullable HostnameVerifier verifier) {
        if (trustManager != null) {
            this.trustManagers = new TrustManager[] {trustManager};
        } else {
            this.trustManagers = null;
        }
        this.hostNameVerifier = verifier;
    }

    public @NonNull HttpsCertificateSupport setClientKeyManager(@NonNull KeyManager keyManager) {
        this.keyManagers = new KeyManager[] {keyManager};
        return this;
    }

    /**
     * Takes every key manager the factory provides; the factory must already be initialized, since
     * getKeyManagers throws IllegalStateException otherwise.
     */
    public @NonNull HttpsCertificateSupport setClientKeyManagerFactory(@NonNull KeyManagerFactory keyManagerFactory) {
        this.keyManagers = keyManagerFactory.getKeyManagers();
        return this;
    }

    /**
     * As with key managers, the trust manager factory must be initialized first or
     * getTrustManagers throws IllegalStateException.
     */
    public @NonNull HttpsCertificateSupport setTrustManagerFactory(@NonNull TrustManagerFactory trustManagerFactory) {
        this.trustManagers = trustManagerFactory.getTrustManagers();
        return this;
    }

    /**
     * Uses the default InsecureSslSocketFactory instance as both the only trust manager and the
     * host name verifier, replacing any earlier values.
     */
    public @NonNull HttpsCertificateSupport setInsecure() {
        this.trustManagers = new TrustManager[] {InsecureSslSocketFactory.getDefault()};
        this.hostNameVerifier = InsecureSslSocketFactory.getDefault();
        return this;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object's settings.
     */
    public @NonNull KeyManager @Nullable [] keyManagers() {
        return this.keyManagers;
    }

    public @NonNull TrustManager @Nullable [] trustManagers() {
        return this.trustManagers;
    }

    public @Nullable HostnameVerifier hostNameVerifier() {
        return this.hostNameVerifier;
    }

    public @Nullable SecureRandom secureRandom() {
        return this.sr;
    }
}
