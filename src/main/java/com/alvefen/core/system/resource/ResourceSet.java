/*
 * Keeps one ResourceSpi per resource name for an actor. ResourceSetSpi.getResourceSpi returns the
 * stored provider or, on a mutable set, builds one with the key's generateSpi and stores it;
 * resourceSpis lists the providers and can optionally drain them. tryGetValue exposes resources by
 * name through the property source interface. Immutable sets never add providers; the two shared
 * instances are staticResourceSet, which is empty, and nullResourceSet, which is backed by a
 * BlackHoleMap.
 */
package com.alvefen.core.system.resource;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.ActorServiceProvider;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.typedkey.TypedValueKey;
import com.alvefen.core.util.BlackHoleMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class ResourceSet
        extends ActorServiceProvider<ResourceSet.ResourceSetSpi>
        implements TextPrintable, Cloneable, PropertySource {

    /**
     * Maps a key name to its key and provider. Only getResourceSpi adds entries and only
     * resourceSpis removes them, and none of these accesses lock.
     */
    private final Map<@NonNull String, @NonNull KeyValuePair<ResourceKey<?>, @NonNull ResourceSpi<?>>> resources;

    private final boolean immutable;

    public ResourceSet() {
        this.resources = new HashMap<>();
        this.immutable = false;
    }

    /**
     * Used only for the shared static instances; the map is used as given.
     */
    private ResourceSet(@NonNull Map<@NonNull String, @NonNull KeyValuePair<ResourceKey<?>, @NonNull ResourceSpi<?>>> map, boolean immutable) {
        this.resources = map;
        this.immutable = immutable;
    }

    /**
     * Copies into a new mutable HashMap; the provider objects are shared, not duplicated.
     */
    public ResourceSet(@NonNull ResourceSet resourceSet) {
        this.resources = new HashMap<>(resourceSet.resources);
        this.immutable = false;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
                .printValueLine(size())
                .printValueLine("immutable", immutable)
                .done().toString();

    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
        writer.println(toString());
        if (Level.DETAIL.lessThanOrEqualTo(level)) {
            writer.startFormat(Indent.format);
            for (KeyValuePair<ResourceKey<?>, ResourceSpi<?>> entry : resources.values()) {
                writer.printKeyValueLine(entry.getKey().valueKey().toString(), entry.getValue());
            }
            writer.endFormat();
        }
    }

    @Override
    public <T extends Object> @Nullable T tryGetValue(@NonNull ActorContext ctx, @NonNull TypedValueKey<@NonNull String, T> typedKey) {
        // Reserved names come first; any other name returns the live resource from its stored
        // provider, and a name with no provider gives null instead of creating one.
        switch (typedKey.valueKey()) {
        case "":
            return typedKey.asType(ctx, this);
        case "size":
            return typedKey.asType(ctx, size());
        case "isEmpty":
            return typedKey.asType(ctx, isEmpty());
        default:
            @NonNull String key = typedKey.valueKey();
            @Nullable KeyValuePair<ResourceKey<?>, ResourceSpi<?>> entry = resources.get(key);
            if (entry != null)
                return typedKey.asType(ctx, entry.getValue().resource(ctx));
            return null;
        }
    }

    @SideEffectFree
    @Override
    public @NonNull ResourceSet clone() {
        return new ResourceSet(this);
    }

    public boolean isEmpty() {
        return resources.isEmpty();
    }

    public int size() {
        return resources.size();
    }

    public class ResourceSetSpi {
        final @NonNull ActorContext ctx;

        private ResourceSetSpi(@NonNull ActorContext ctx) {
            this.ctx = ctx;
        }

        public @NonNull ResourceSet resourceSet() {
            return ResourceSet.this;
        }

        /**
         * The unchecked cast depends on entries being stored under the key's name, with a provider
         * built by that same key.
         */
        @SuppressWarnings("unchecked")
        public <A extends Object> @NonNull ResourceSpi<A> getResourceSpi(@NonNull ResourceKey<A> resourceKey) {
            @NonNull String key = resourceKey.valueKey().toString();
            @Nullable KeyValuePair<ResourceKey<?>, ResourceSpi<?>> entry = resources.get(key);
            if (entry != null) {
                @NonNull ResourceSpi<A> resourceSpi = (ResourceSpi<A>) entry.getValue();
                return resourceSpi;
            }
            // On a miss, a mutable set builds and stores a provider so later calls reuse the same
            // one; an immutable set throws instead.
            if (!immutable) {
                @NonNull ResourceSpi<A> newSpi = resourceKey.generateSpi(ctx);
                resources.put(key, KeyValuePair.of(resourceKey, newSpi));
                return newSpi;
            }
            throw new ResourceNotSupportedException(ctx, resourceKey);
        }

        public @NonNull Collection<@NonNull ResourceSpi<?>> resourceSpis(boolean consume) {
            // The values are copied before the optional clear, so the returned list still holds
            // every provider even when consume empties the set.
            @NonNull Collection<KeyValuePair<ResourceKey<?>, ResourceSpi<?>>> entries = new ArrayList<>(resources.values());
            if (consume)
                resources.clear();
            return entries.stream().map(KeyValuePair::getValue).collect(Collectors.toList());
        }
    }

    @Override
    protected @NonNull ResourceSetSpi createSpi(@NonNull ActorContext ctx) {
        return new ResourceSetSpi(ctx);
    }

    /**
     * staticResourceSet is empty and immutable, so getResourceSpi always throws on it;
     * nullResourceSet is also immutable but backed by a BlackHoleMap.
     */
    public static final @NonNull ResourceSet staticResourceSet = new ResourceSet(Collections.emptyMap(), true);
    public static final @NonNull ResourceSet nullResourceSet = new ResourceSet(BlackHoleMap.emptyMap(), true);
}
