/*
 * Stores string-keyed property values in a map and serves them back by key or by prefix. Entries
 * come from put or from readText, which walks a text reader and its nested child readers into one
 * flat map. The constructor that takes a map keeps that map itself, with no copy, so the caller
 * and this object see the same entries. emptyMap wraps Collections.emptyMap, so put on it throws
 * UnsupportedOperationException.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueReadable;
import com.alvefen.core.text.TextValueReader;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.Type;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class PropertyMap implements PropertySource,TextValueReadable {

    @SuppressWarnings("null")
    public PropertyMap() {
        this.map = new HashMap<>();
    }

    public PropertyMap(@NonNull Map<String, @Nullable Object> map) {
        this.map = map;
    }

    @Override
    public @SideEffectFree @NonNull String toString() {
        return TextPrinter.forClass(getClass())
                .printValueLine(map.size())
                .done()
                .toString();
    }

    private final @NonNull Map<String,@Nullable Object> map;

    /**
     * Keeps entries whose key starts with prefix and strips that prefix. For example, prefix "db."
     * turns key "db.url" into pair ("url", value). An empty prefix returns every entry unchanged.
     * Order follows the map's iteration order, and the returned list is unmodifiable.
     */
    public @NonNull List<KeyValuePair<String, Object>> keyValueList(@NonNull String prefix) {
        return map.entrySet().stream()
                .filter(e -> e.getKey().startsWith(prefix))
                .map(e -> KeyValuePair.of(e.getKey().substring(prefix.length()),e.getValue()))
                .toList();
    }

    public void put(@NonNull String key, @Nullable Object value) {
        map.put(key, value);
    }

    @SuppressWarnings("null")
    @Override
    public boolean readText(@NonNull ActorContext ctx, @NonNull TextValueReader reader,
                            @NonNull StreamFilter filter, @NonNull Map<MultiPartName, Object> extraValues) {
        while (reader.next()) {
            if (reader.hasChildReader()) {
                // Nested readers are read into this same map and are closed when the block exits.
                try (TextValueReader childReader = reader.getChildReader()) {
                    this.readText(ctx, childReader, extraValues);
                }
            } else if (reader.hasValue()) {
                @NonNull Object value = reader.getValue();
                // The key is the label with its first part removed. A later value with the same
                // key overwrites an earlier one.
                map.put(reader.getLabel().removeFirst().toString(), value);
            }
        }

        // Returns true whatever was read, including when the reader had no entries.
        return true;

    }

    @SuppressWarnings("DataFlowIssue")
    @Override
    public @Nullable Object tryGetRawPropertyValue(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<?> valueType) {
        // "size" is reserved: it returns the entry count and hides any stored entry named "size".
        // valueType is not consulted, and missing keys give null.
        switch (key) {
        case "size": return map.size();
        default: return map.get(key);
        }
    }

    @SuppressWarnings("null")
    public static final @NonNull PropertyMap emptyMap = new PropertyMap(Collections.emptyMap());
}
