/*
 * Provides one shared TLS socket factory that is also the trust manager for its own handshakes and
 * a hostname verifier that accepts every host. The constructor builds a TLS context with this
 * object as its only trust manager. Every socket-creating and cipher-suite method forwards to the
 * socket factory from that context. Callers get the instance through getDefault, and it is created
 * once, when the class is initialized.
 */
package com.alvefen.core.io;

import com.alvefen.core.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An SSL factory which will accept any hostname, issuer chain or certificate
 * in the TLS handshake. By using this factory for SSL connections, the local
 * application is subject to a Man-In-The-Middle (MITM) attack.
 *
 * <p>This class has a private constructor. Use {@link #getDefault()} to
 * get the shared instance.</p>
 */
public class InsecureSslSocketFactory
extends SSLSocketFactory
implements X509TrustManager,HostnameVerifier {
    /**
     * Created eagerly during class initialization, so a failure in the constructor surfaces as an
     * initialization error the first time the class is used.
     */
    private static final @NonNull InsecureSslSocketFactory singleton = new InsecureSslSocketFactory();
    private final @NonNull SSLSocketFactory factory;
    /**
     * Empty array returned by getAcceptedIssuers; it is allocated once, so every call returns the
     * same instance.
     */
    private final X509Certificate @NonNull [] issuers;

    private InsecureSslSocketFactory() {
        try {
            @NonNull SSLContext ctx = SSLContext.getInstance("TLS");
            // Passing this as the sole trust manager routes certificate checks for sockets from
            // this context to checkServerTrusted and checkClientTrusted below.
            ctx.init(null, new TrustManager[] {this}, new SecureRandom());
            factory = CommonUtil.asNonNull("TlsSocketFactory",ctx.getSocketFactory());
            issuers = new X509Certificate[0];
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Both checked failures become the same unchecked exception, so neither the
            // constructor nor the static initializer needs a throws clause.
            throw new IllegalStateException("Cannot create factory");
        }
    }

    public static @NonNull InsecureSslSocketFactory getDefault() {
        return singleton;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Returns true for any hostname and session, so a connection using this verifier accepts
        // whatever host it reaches.
        return true;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, InputStream consumed, boolean autoClose) throws IOException {
        return factory.createSocket(s, consumed, autoClose);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException{
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return issuers;
    }
}
