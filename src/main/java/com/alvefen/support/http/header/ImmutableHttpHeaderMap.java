/*
 * Exposes a caller-supplied map through HttpHeaderReader, keeping the reference rather than a
 * copy, so later changes to that map show through. Key matching follows that map's own key
 * equality.
 */
package com.alvefen.support.http.header;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ImmutableHttpHeaderMap
implements HttpHeaderReader {
    private final @NonNull Map<@NonNull String,@NonNull List<@NonNull String>> map;

    public ImmutableHttpHeaderMap(@NonNull Map<@NonNull String, @NonNull List<@NonNull String>> map) {
        this.map = map;
    }

    @Override
    public @NonNull Iterable<Map.Entry<@NonNull String, @NonNull List<@NonNull String>>> rawHeaders() {
        return map.entrySet();
    }

    @Override
    public @NonNull boolean hasHeader(@NonNull String key) {
        return map.containsKey(key);
    }

    @Override
    public @Nullable List<@NonNull String> tryGetRawHeaders(@NonNull String key) {
        // Returns the stored list itself, or null for an absent name.
        return map.get(key);
    }

    @Override
    public @NonNull boolean hasHeaders() {
        return !map.isEmpty();
    }
}
