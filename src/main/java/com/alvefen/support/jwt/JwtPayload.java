/*
 * Builds a JWT payload from UTF-8 JSON bytes, prints it, validates its time claims and fetches
 * OpenID provider metadata for its issuer. Decoding fills the claims that JwtPayloadType declares
 * and collects any other claims in `extra`. providerMetadata() requests
 * ".well-known/openid-configuration" under the issuer URL, parses the JSON reply and caches the
 * result, and loadProviderInformation() and print() rely on that cache. assertValid() checks the
 * issued-at, not-before and expiration times against a given instant.
 */
package com.alvefen.support.jwt;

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

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class JwtPayload
        extends JwtPayloadWrapper{

    /**
     * Claims that were read but do not belong to a declared attribute. Only the byte-decoding
     * constructor gives it a mutable HashMap. The other two constructors set an immutable empty
     * map.
     */
    final @NonNull @UnknownKeyFor @Initialized Map<@UnknownKeyFor@NonNull@Initialized MultiPartName,@UnknownKeyFor@NonNull@Initialized Object> extra;
    /**
     * Transient, so Java serialization leaves it out. It stays null until providerMetadata() first
     * succeeds and is then reused.
     */
    private transient @Nullable@UnknownKeyFor@Initialized OpenIdProviderMetadata providerMetadata;
    
    
    public JwtPayload(@NonNull@UnknownKeyFor@Initialized ActorContext ctx){
        super(ctx);
        extra=Collections.<MultiPartName,Object>emptyMap();
    }

    JwtPayload(@NonNull@UnknownKeyFor@Initialized ActorContext ctx,@NonNull@UnknownKeyFor@Initialized Entity entity){
        super(ctx,entity);
        extra=Collections.<MultiPartName,Object>emptyMap();
    }

    public JwtPayload(@NonNull@UnknownKeyFor@Initialized ActorContext ctx,@NonNull@UnknownKeyFor@Initialized ByteArray encoded){
        super(ctx);
        extra=new HashMap<>();
        // Decodes the bytes as UTF-8 and parses them as JSON. try-with-resources closes the reader
        // even if readText throws.
        try (TextValueReader jsonHeader=new JsonReader(encoded.read(TextCodec.utf8))){
            // Hands `extra` to readText as the map it fills, so it must be the mutable HashMap
            // created just above.
            toTextEntity().readText(ctx,jsonHeader,extra);
        }   
    }
    
    @Override
    public void print(@NonNull@UnknownKeyFor@Initialized ActorContext ctx, @NonNull@UnknownKeyFor@Initialized TextPrinter writer,@NonNull@UnknownKeyFor@Initialized Level level){ 
        super.print(ctx,writer,level);
        // The superclass output is always printed. The provider metadata and extra claims are
        // added only at levels at or below LOG. Returning before startFormat keeps startFormat and
        // endFormat balanced.
        if (!level.lessThanOrEqualTo(Level.LOG))return;
        writer.startFormat(Indent.format);
        // Reads the field into a local once, so the null check and the print call see the same
        // object.
        @Nullable OpenIdProviderMetadata providerMetadata=this.providerMetadata;
        if (providerMetadata!=null) {
        	providerMetadata.print(ctx, writer, level);
        }
        for(Map.Entry<MultiPartName, Object> entry: extra.entrySet()) {
        	writer.printKeyValueLine(entry.getKey(), entry.getValue());
        }
        writer.endFormat();
    }

	public void loadProviderInformation() throws @UnknownKeyFor@NonNull@Initialized JwtVerificationException {
		if (providerMetadata==null) {
			// providerMetadata() fetches and caches the metadata, and keyMap() is then called on
			// it with its result discarded, so exceptions from either call surface here. When
			// metadata is already cached, neither call runs.
			providerMetadata().keyMap();
		}
	}
	
	/**
	 * Never fetches. It returns null until providerMetadata() has succeeded.
	 */
	public @Nullable@UnknownKeyFor@Initialized OpenIdProviderMetadata tryGetProviderMetadata() {
		return providerMetadata;
	}
	
    public @NonNull@UnknownKeyFor@Initialized OpenIdProviderMetadata providerMetadata() throws @UnknownKeyFor@NonNull@Initialized JwtVerificationException {
    	@Nullable OpenIdProviderMetadata providerMetadata = this.providerMetadata;
    	if (providerMetadata!=null) {
    		return providerMetadata;
    	}
    	@NonNull OpenIdProviderMetadata newProviderMetadata = new OpenIdProviderMetadata(ctx);
    	try {
		    // Builds the URL from the issuer claim and appends the discovery path segments. A
		    // malformed issuer throws MalformedURLException, an IOException caught below.
		    @NonNull JavaHttpClientResponse resp=
		            new HttpClientRequest(new URL(getIssuer())).addPath(".well-known", "openid-configuration").submit(ctx,new JavaHttpClientResponseFactory());
		    // A failed response is reported before the body is parsed.
		    resp.assertSuccess();
		    try (TextValueReader jsonReader = new JsonReader(resp.readResponse())){
		    	// Parses into the new metadata's own entity and extra map, not into this
		    	// payload's.
		    	newProviderMetadata.toTextEntity().readText(ctx, jsonReader, newProviderMetadata.extra);
		    }
		} catch (IOException e) {
			// An I/O failure and an HTTP client failure both become the same provider-failure
			// error with the cause kept. They are caught separately only because the two types
			// differ.
			throw new JwtVerificationException(new MultiPartName("safeature","jwt","provider","failure"),"Cannot load key information from provider", e);
		} catch (HttpClientException e) {
			throw new JwtVerificationException(new MultiPartName("safeature","jwt","provider","failure"),"Cannot load key information from provider", e);
		}
		// The result is cached only after a full success, so a failed fetch leaves the field null
		// and the next call tries again.
		this.providerMetadata = newProviderMetadata;
		return newProviderMetadata;
	}
	
	/**
	 * Checks run in order: issued-at, then not-before, then expiration, and the first failure
	 * throws. Missing claims are skipped. The comparisons are strict, so a time equal to now
	 * passes. For example, exp == now is not before now, so the token is still valid.
	 */
	public void assertValid(@NonNull@UnknownKeyFor@Initialized Instant now) throws @UnknownKeyFor@NonNull@Initialized JwtVerificationException {
		// Verify time fields (iat<=now, nbf<=now, now<=exp)
		@Nullable JwtTime issuedAt = tryGetIssuedAt();
		if (issuedAt!=null && issuedAt.isAfter(now))
			throw new JwtVerificationException(new MultiPartName("safeature","jwt","payload","tooEarly"), 
					"The JWT authentication token is not yet valid ($[issuedAt] >= $[now]").add("issuedAt", issuedAt).add("now",now);
		@Nullable JwtTime notBefore = tryGetNotBefore();
		if (notBefore!=null && notBefore.isAfter(now))
			throw new JwtVerificationException(new MultiPartName("safeature","jwt","payload","tooEarly"), 
					"The JWT authentication token is not yet valid ($[notBefore] >= $[now]").add("notBefore", notBefore).add("now",now);
		@Nullable JwtTime expiration = tryGetExpirationTime();
		if (expiration!=null && expiration.isBefore(now))
			throw new JwtVerificationException(new MultiPartName("safeature","jwt","payload","expired"), 
					"The JWT authentication token has expired ($[expiration] < $[now]").add("expiration", expiration).add("now",now);
	}
}
