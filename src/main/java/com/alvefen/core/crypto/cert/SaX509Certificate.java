/*
 * Wraps a JDK X.509 certificate with a multi-part name so it can be converted, printed and stored
 * as a context property. The type constant turns raw bytes into a certificate through fromEncoded
 * and back through encoded, and it turns either string type into one through fromPem, which reads
 * the first PEM entry and hands its bytes to fromEncoded. Certificates built from bytes are named
 * Anonymous, setName yields a renamed copy, and registerProperty stores the certificate under a
 * key built from that name.
 */
package com.alvefen.core.crypto.cert;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.crypto.io.PemReader;
import com.alvefen.core.crypto.key.SaRsaPublicKey;
import com.alvefen.core.crypto.property.RegisterableProperty;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.property.PropKey;
import com.alvefen.core.system.property.PropertyKey;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class
SaX509Certificate
implements RegisterableProperty {
    /**
     * Text input of either string type must be PEM, while byte input and output use the
     * certificate's encoded form.
     */
    public static final @NonNull JavaType<SaX509Certificate> type = JavaType.forClass(SaX509Certificate.class)
                                                                            .convertsFrom(ByteArray.rawType, (c,v)->fromEncoded(v))
                                                                            .convertsTo(ByteArray.rawType, (c,v) -> v.encoded())
                                                                            .convertsFrom(TextValueTypes.string, (c,v)->fromPem(v))
                                                                            .convertsFrom(JavaTypes.string, (c,v)->fromPem(v))
                                                                            ;

    private final @NonNull MultiPartName name;

    private final @NonNull X509Certificate cert;
    public
    SaX509Certificate(@NonNull MultiPartName name, @NonNull X509Certificate cert) {
        this.name = name;
        this.cert = cert;
    }

    /**
     * Returns the text after the last '=' in the subject name, but only when that name contains
     * "dn=". For example, "CN=x,dn=alice" gives "alice". Any other subject, or a missing one,
     * yields defaultValue.
     */
    public @NonNull String dn(@NonNull String defaultValue) {
        var princ = cert.getSubjectX500Principal();
        if (princ != null) {
            String str = princ.getName();
            if (str.contains("dn=")) {
                int sep = str.lastIndexOf('=');
                return str.substring(sep + 1);
            }
        }
        return defaultValue;
    }

    public @NonNull SaX509Certificate setName(@NonNull MultiPartName name) {
        // An unchanged name returns this same instance. Otherwise a new wrapper shares the same
        // certificate object and this one is left as it was.
        if (this.name.equals(name))
            return this;
        return new SaX509Certificate(name, this.cert);
    }

    public @NonNull MultiPartName name() {
        return name;
    }

    public @NonNull ByteArray encoded() {
        try {
            return ByteArray.valueOf(cert.getEncoded());
        } catch (CertificateException ex) {
            throw new SaCryptoException(new MultiPartName("sacore", "crypto", "x509", "invalid"), "The encoded certificate was not valid", ex);
        }
    }

    public @NonNull X509Certificate toCertificate() {
        return cert;
    }

    public @NonNull PublicKey getPublicKey() {
        PublicKey pubKey = cert.getPublicKey();
        // RSA keys are wrapped in the project's own key type, and keys of any other algorithm are
        // returned as the JDK supplied them.
        if (pubKey instanceof RSAPublicKey rsaPubKey)
            return new SaRsaPublicKey(rsaPubKey);
        return pubKey;
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
                          .printKeyValueLine("pubKey", getPublicKey())
                          .done()
                          .toString();
    }

    public static @NonNull SaX509Certificate fromPem(@NonNull String text) {
        // The text is encoded as UTF-8 and read as PEM, and try-with-resources closes the reader
        // on both success and failure.
        try (PemReader r = new PemReader(ByteArray.valueOf(TextCodec.utf8, text).openReader())) {
            if (!r.hasMore()) {
                throw new SaCryptoException(new MultiPartName("sacore", "crypto", "pem", "x509CertNotfound"), "Unable to locate an X.509 certificate in the specified PEM file", null);
            }

            // Only the first PEM entry is decoded, so its bytes must form a certificate or
            // fromEncoded throws.
            return fromEncoded(r.pemEntry().getValue());
        }
    }

    public static @NonNull SaX509Certificate fromEncoded(@NonNull ByteArray encoded) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            try (var in = new ByteArrayInputStream(encoded.toArray())) {
                return new SaX509Certificate(new MultiPartName("Anonymous"), (X509Certificate) certFactory.generateCertificate(in));
            }
        }
        catch (Exception ex) {
            throw new SaCryptoException(new MultiPartName("sacore", "crypto", "x509", "invalid"), "The encoded certificate was not valid", ex);
        }
    }

    @Override
    public void registerProperty(@NonNull ActorContext ctx, boolean systemProperty) {
        var name = this.name.toString();
        // The key is "cert" plus the name's string form, so certificates with equal names share
        // one key.
        propKey(name, systemProperty).set(ctx, this);
    }

    public static @NonNull PropKey<SaX509Certificate> propKey(@NonNull String keyName,
                                                              boolean systemProperty) {
        // Both key kinds use the same name and type and differ only in which property store they
        // address.
        if (systemProperty)
            return SystemPropertyKey.valueOf(new MultiPartName("cert", keyName), type);
        return PropertyKey.valueOf(new MultiPartName("cert", keyName), type);
    }
}
