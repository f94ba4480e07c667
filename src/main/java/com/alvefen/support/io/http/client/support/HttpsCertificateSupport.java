/*
 * Holds the TLS settings that an HTTPS connection generator hands out: key managers for a client
 * certificate, trust managers, a secure random source and a hostname verifier. Setters return this
 * so they can be chained, and each one replaces the earlier key or trust managers rather than
 * adding to them. The accessors return the stored values as they are, and a value is null when
 * nothing set it.
 */
package com.alvefen.support.io.http.client.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.X509KeyManagerImpl;
import com.alvefen.core.io.InsecureSslSocketFactory;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HttpsCertificateSupport extends HttpConnectionGenerator {
  @ClassType
  public static final @NonNull SimpleJavaType<HttpsCertificateSupport> type = SimpleJavaType.builder(HttpsCertificateSupport.class, HttpConnectionGenerator.type).declaration(HttpsCertificateSupport.class, "type").register();

  /**
   * This stays null until a key manager or key manager factory is set, and each of those setters
   * replaces the whole array.
   */
  private @NonNull KeyManager @Nullable [] keyManagers;
  private @NonNull TrustManager @Nullable [] trustManagers;
  private @Nullable SecureRandom sr;
  private @Nullable HostnameVerifier hostNameVerifier;
  
  public HttpsCertificateSupport() {
  }
  
  /**
   * A null trust manager leaves trustManagers null rather than making a one-element array that
   * holds null.
   */
  public HttpsCertificateSupport(@Nullable TrustManager trustManager,@Nullable HostnameVerifier verifier) {
    if (trustManager != null)
      this.trustManagers = new TrustManager[] {trustManager};
    else
      this.trustManagers = null;
    this.hostNameVerifier = verifier;
  }
  
  @Override
  public @NonNull Type<? extends HttpConnectionGenerator> type() {
    return type;
  }

  public @NonNull HttpsCertificateSupport setClientKeyManager(@NonNull KeyManager keyManager) {
    this.keyManagers = new KeyManager[] {keyManager};
    return this;
  }
  
  /**
   * This takes the factory's current array, so the factory must already be initialised;
   * getKeyManagers throws on an uninitialised factory.
   */
  public @NonNull HttpsCertificateSupport setClientKeyManagerFactory(@NonNull KeyManagerFactory kmf) {
    this.keyManagers = kmf.getKeyManagers();
    return this;
  }
  
  /**
   * The certificate and key are wrapped in a single key manager under the name "local", and that
   * key manager replaces any earlier ones.
   */
  public @NonNull HttpsCertificateSupport setClientCertificate(@NonNull X509Certificate cert, @NonNull PrivateKey privateKey) {
    return setClientKeyManager(new X509KeyManagerImpl("local", cert, privateKey));
  }
  
  /**
   * The context's converters parse the certificate PEM as an X509 certificate and the key PEM as
   * an RSA CRT private key before delegating, so this overload suits RSA keys only.
   */
  public @NonNull HttpsCertificateSupport setClientCertificate(@NonNull ActorContext ctx, @NonNull String certPem, @NonNull String pkPem) {
    return setClientCertificate(
        CryptoTypes.x509Certificate.convert(ctx, CryptoTypes.pem, certPem),
        CryptoTypes.rsaPrivateCrtKey.convert(ctx, CryptoTypes.pem, pkPem));
  }
  
  /**
   * A null factory resets the trust managers to null; otherwise the factory's current array is
   * taken, which needs an initialised factory.
   */
  public @NonNull HttpsCertificateSupport setTrustManagerFactory(@Nullable TrustManagerFactory tmf) {
    this.trustManagers = tmf != null ? tmf.getTrustManagers() : null;
    return this;
  }
  
  public @NonNull HttpsCertificateSupport setInsecure() {
    this.trustManagers = new TrustManager[] {InsecureSslSocketFactory.getDefault()};
    this.hostNameVerifier = InsecureSslSocketFactory.getDefault();
    return this;
  }
  
  /**
   * Return the array of key managers or null.
   */
  public @NonNull KeyManager @Nullable [] keyManagers() {
    return keyManagers;
  }
  
  /**
   * Return the array of trust managers or null.
   */
  public @NonNull TrustManager @Nullable [] trustManagers() {
    return trustManagers;
  }
  
  /**
   * Return the secureRandom instance to use.
   */
  public @Nullable SecureRandom secureRandom() {
    return sr;
  }
  
  /**
   * Return the hostname verifier instance.
   */
  public @Nullable HostnameVerifier hostNameVerifier() {
    return hostNameVerifier;
  }
}
