/*
 * Holds an OpenID provider's metadata on top of the wrapper superclass, plus a map of extra named
 * values. keyMap downloads the document at the jwks URI. It reads each element of that document's
 * keys array into a JsonWebKey indexed by key id and caches the result in a transient field. print
 * adds the cached keys and the extra values to the base output only when the level allows it.
 */
package com.alvefen.support.jwt;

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
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class OpenIdProviderMetadata
    extends OpenIdProviderMetadataWrapper {
  /**
   * print lists these entries in HashMap iteration order, so their order in the output is
   * unspecified.
   */
  public final @NonNull Map<@NonNull MultiPartName, @NonNull Object> extra = new HashMap<>();

  public OpenIdProviderMetadata(
      @NonNull ActorContext ctx) {
    super(ctx);
  }

  /**
   * Package-private constructor that wraps a given entity instead of starting from an empty one.
   */
  OpenIdProviderMetadata(
      @NonNull ActorContext ctx,
      @NonNull Entity entity) {
    super(ctx, entity);
  }

  @Override
  public void print(
      @NonNull ActorContext ctx,
      @NonNull TextPrinter writer,
      @NonNull Level level) {
    super.print(ctx, writer, level);
    // The base metadata is always printed; keys and extras are added only for levels at or below
    // LOG.
    if (level.lessThanOrEqualTo(Level.LOG)) {
      writer.startFormat(Indent.format);
      // Reads the cached field rather than calling keyMap(), so printing never contacts the
      // provider and prints no keys until a load has succeeded.
      @Nullable Map<@NonNull String, @NonNull JsonWebKey> keyMap = this.keyMap;
      if (keyMap != null) {
        for (JsonWebKey key : keyMap.values())
          key.print(ctx, writer, level);
      }
      for (Map.Entry<@NonNull MultiPartName, @NonNull Object> entry : extra.entrySet())
        writer.printKeyValueLine(entry.getKey(), entry.getValue());
      writer.endFormat();
    }
  }

  /**
   * Cache for keyMap(). It is transient, so it is not serialized, and it stays null until the
   * first successful load.
   */
  private transient @Nullable Map<@NonNull String, @NonNull JsonWebKey> keyMap;

  public @NonNull Map<@NonNull String, @NonNull JsonWebKey> keyMap()
      throws JwtVerificationException {
    @Nullable Map<@NonNull String, @NonNull JsonWebKey> keyMap = this.keyMap;
    // After the first success, later calls return this same map without contacting the provider.
    if (keyMap != null)
      return keyMap;
    try {
      // The map is built locally and published only after the whole document has been read, so a
      // failure leaves the cache null and the next call tries again.
      @NonNull Map<@NonNull String, @NonNull JsonWebKey> newKeyMap = new HashMap<>();
      @NonNull JavaHttpClientResponse resp = new HttpClientRequest(new URL(getJwksUri()))
          .submit(ctx, new JavaHttpClientResponseFactory());
      try (@NonNull TextValueReader jsonReader = new JsonReader(resp.readFully().read(TextCodec.utf8))) {
        while (jsonReader.next()) {
          // Only the top-level keys member is read. Any other member with a nested value has its
          // child reader closed so the outer reader moves past it.
          if ("keys".equals(jsonReader.getLabel().shortName())) {
            if (jsonReader.hasChildReader()) {
              try (@NonNull TextValueReader keysArray = jsonReader.getChildReader()) {
                while (keysArray.next()) {
                  try (@NonNull TextValueReader keyElement = keysArray.getChildReader()) {
                    @NonNull JsonWebKey key = new JsonWebKey(ctx);
                    key.toTextEntity().readText(ctx, keyElement, key.extra);
                    // A key without an id is stored under its array element's label as text. A
                    // later key with the same id replaces the earlier one in the map.
                    @Nullable String keyId = key.tryGetKeyId();
                    if (keyId != null)
                      newKeyMap.put(keyId, key);
                    else
                      newKeyMap.put(keysArray.getLabel().toString(), key);
                  }
                }
              }
            }
          } else {
            // Skip over any nested value that is not the key set
            if (jsonReader.hasChildReader())
              jsonReader.getChildReader().close();
          }
        }
      }
      this.keyMap = newKeyMap;
      return newKeyMap;
    } catch (IOException e) {
      throw new JwtVerificationException(
          new MultiPartName("safeature", "jwt", "provider", "failure"),
          "Cannot load key information from provider", e);
    } catch (HttpClientException e) {
      throw new JwtVerificationException(
          new MultiPartName("safeature", "jwt", "provider", "failure"),
          "Cannot load key information from provider", e);
    }
  }

}
