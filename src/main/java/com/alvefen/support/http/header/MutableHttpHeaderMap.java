/*
 * Keeps HTTP headers as an insertion-ordered map from a case-sensitive name to a list of values
 * that can be read, replaced, appended and merged in place. Writer methods return this for
 * chaining, and toImutableHttpHeaderMap makes a read-only copy whose lookups ignore case.
 */
package com.alvefen.support.http.header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MutableHttpHeaderMap implements HttpHeaderReader, HttpHeaderWriter<MutableHttpHeaderMap> {
    private final @NonNull Map<@NonNull String,@NonNull List<@NonNull String>> map
            = new LinkedHashMap<>();

    @Override
    public boolean hasHeaders() {
        return !map.isEmpty();
    }

    /**
     * Merges by appending: the incoming values go after any existing ones for the same name, and
     * an absent name gets a new list copy, so later changes to the source list don't reach this
     * map.
     */
    public void putAll(@NonNull MutableHttpHeaderMap headers) {
        for (var entry : headers.rawHeaders()) {
            var key = entry.getKey();
            var values = entry.getValue();
            var listOfValues = map.get(key);
            if (listOfValues == null) {
                listOfValues = new ArrayList<>(values);
                map.put(key, listOfValues);
            } else
                listOfValues.addAll(values);
        }
    }

    @Override
    public @NonNull MutableHttpHeaderMap removeHeader(@NonNull String key) {
        map.remove(key);
        return this;
    }

    @Override
    public @NonNull MutableHttpHeaderMap setHeader(@NonNull String key, @NonNull String value) {
        @NonNull List<@NonNull String> list = new ArrayList<>(1);
        list.add(value);
        map.put(key, list);
        return this;
    }

    @Override
    public @NonNull MutableHttpHeaderMap addHeader(@NonNull String key, @NonNull String value) {
        // Appends rather than replaces, e.g. addHeader("Vary","a") then addHeader("Vary","b")
        // leaves [a, b].
        var list = map.get(key);
        if (list == null) {
            list = new ArrayList<>(1);
            map.put(key, list);
        }
        list.add(value);
        return this;
    }

    @Override
    public boolean hasHeader(@NonNull String key) {
        return map.containsKey(key);
    }

    @Override
    public @Nullable List<@NonNull String> tryGetRawHeaders(@NonNull String key) {
        // Returns the stored list itself, or null for a name never set; the match is
        // case-sensitive here.
        return map.get(key);
    }

    public @NonNull ImmutableHttpHeaderMap toImutableHttpHeaderMap() {
        // Names differing only in case collapse into one entry: for "Accept" then "accept" the
        // TreeMap keeps the first key with the later list.
        var map = new TreeMap<@NonNull String, @NonNull List<@NonNull String>>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(this.map);
        return new ImmutableHttpHeaderMap(Collections.unmodifiableMap(map));
    }

    @Override
    public @NonNull Set<Map.Entry<@NonNull String, @NonNull List<@NonNull String>>> rawHeaders() {
        return map.entrySet();
    }
}
