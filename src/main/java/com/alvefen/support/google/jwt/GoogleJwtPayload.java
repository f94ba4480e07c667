/*
 * Extends the payload wrapper with a map of extra JSON fields and a lazily loaded, cached copy of
 * the issuer's OpenID provider metadata. The byte-array constructor parses the UTF-8 JSON payload
 * into the wrapper's text entity. On first use, providerMetadata fetches the issuer's
 * .well-known/openid-configuration document and caches it only after a successful read.
 * assertValid compares the iat, nbf and exp claims with a given instant.
 */
package com.alvefen.support.google.jwt;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueReader;
import com.alvefen.core.text.json.JsonReader;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.support.http.client.HttpClientException;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.java.JavaHttpClientResponse;
import com.alvefen.support.http.client.java.JavaHttpClientResponseFactory;
import com.alvefen.support.jwt.JwtTime;
import com.alvefen.support.jwt.JwtVerificationException;
import com.alvefen.support.jwt.OpenIdProviderMetadata;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class GoogleJwtPayload extends GoogleJwtPayloadWrapper {
    /**
     * Filled by readText only when the payload is built from encoded JSON, and printed at LOG
     * level and below; the other constructors use an immutable empty map.
     */
    final @NonNull Map<MultiPartName,Object> extra;
    /**
     * Null until the first successful fetch; being transient, it is not kept through Java
     * serialization.
     */
    private transient @Nullable OpenIdProviderMetadata providerMetadata;

    public GoogleJwtPayload(@NonNull ActorContext ctx) {
        super(ctx);
        extra = Collections.emptyMap();
    }

    GoogleJwtPayload(@NonNull ActorContext ctx, @NonNull Entity entity) {
        super(ctx, entity);
        extra = Collections.emptyMap();
    }

    public GoogleJwtPayload(@NonNull ActorContext ctx, @NonNull ByteArray encoded) {
        super(ctx);
        extra = new HashMap<>();
        // try-with-resources closes the reader even when readText throws.
        try (TextValueReader jsonHeader = new JsonReader(encoded.read(TextCodec.utf8))) {
            toTextEntity().readText(ctx, jsonHeader, extra);
        }
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
        super.print(ctx, writer, level);
        if (level.lessThanOrEqualTo(Level.LOG)) {
            writer.startFormat(Indent.format);
            // Metadata is printed only if it was already fetched; printing never starts a fetch.
            @Nullable OpenIdProviderMetadata providerMetadata = this.providerMetadata;
            if (providerMetadata != null)
                providerMetadata.print(ctx, writer, level);
            for(Map.Entry<MultiPartName, Object> entry:extra.entrySet())
                writer.printKeyValueLine(entry.getKey(), entry.getValue());
            writer.endFormat();
        }
    }

    /**
     * Used to force the fetch before verification; the returned key map is discarded, and only the
     * cached metadata matters.
     */
    public void loadProviderInformation() throws JwtVerificationException {
        if (providerMetadata == null)
            providerMetadata().keyMap();
    }

    /**
     * Unlike providerMetadata, this returns null instead of fetching when nothing is cached.
     */
    public @Nullable OpenIdProviderMetadata tryGetProviderMetadata() {
        return providerMetadata;
    }

    public @NonNull OpenIdProviderMetadata providerMetadata() throws JwtVerificationException {
        @Nullable OpenIdProviderMetadata providerMetadata = this.providerMetadata;
        if (providerMetadata != null)
            return providerMetadata;

        final @NonNull OpenIdProviderMetadata newProviderMetadata = new OpenIdProviderMetadata(ctx);

        try {
            // The issuer claim is used as the base URL with two path parts added, so issuer X
            // yields X/.well-known/openid-configuration; a malformed issuer URL raises
            // MalformedURLException, an IOException, and lands in the same provider failure.
            @NonNull JavaHttpClientResponse resp = new HttpClientRequest(new URL(getIssuer()))
              .addPath(".well-known", "openid-configuration")
              .submit(ctx, new JavaHttpClientResponseFactory());
            resp.assertSuccess();
            try (TextValueReader reader = new JsonReader(resp.readResponse(),4096)) {
                newProviderMetadata.toTextEntity().readText(ctx, reader, newProviderMetadata.extra);
            }
        } catch (IOException e) {
            throw new JwtVerificationException(new MultiPartName("safeature","jwt", "provider", "failure"),
              "Cannot load key information from provider", e);
        } catch (HttpClientException e) {
            throw new JwtVerificationException(new MultiPartName("safeature","jwt", "provider", "failure"),
              "Cannot load key information from provider", e);
        }

        // The cache is set only after a full read, so a failed fetch leaves it null and the next
        // call tries again.
        this.providerMetadata = newProviderMetadata;
        return newProviderMetadata;
    }

    /**
     * Comparisons are strict with no clock skew: a claim equal to now passes, so exp equal to now
     * is still valid and iat equal to now is not too early.
     */
    public void assertValid(@NonNull Instant now) throws JwtVerificationException {
        @Nullable JwtTime issuedAt = tryGetIssuedAt();
        // issuedAt and notBefore both report tooEarly; a missing claim is skipped rather than
        // rejected.
        if(issuedAt != null && issuedAt.isAfter(now))
            throw new JwtVerificationException(new MultiPartName("safeatue","jwt", "payload", "tooEarly"),
              "The JWT authentication token is not yet valid ($[issuedAt] >= $[now]")
              .add("issuedAt", issuedAt)
              .add("now", now);

        @Nullable JwtTime notBefore = tryGetNotBefore();
        if (notBefore != null && notBefore.isAfter(now))
            throw new JwtVerificationException(new MultiPartName("safeatue","jwt", "payload", "tooEarly"),
              "The JWT authentication token is not yet valid ($[notBefore] >= $[now]")
              .add("notBefore", notBefore)
              .add("now", now);

        @Nullable JwtTime expiration = tryGetExpirationTime();
        if (expiration != null && expiration.isBefore(now))
            throw new JwtVerificationException(new MultiPartName("safeatue","jwt", "payload", "expired"),
              "The JWT authentication token has expired ($[expiration] < $[now]")
              .add("expiration", expiration)
              .add("now", now);
    }
}
