/*
 * Holds the resource providers of one system in a map keyed by the string form of each key's name,
 * each entry pairing the key with its provider. Callers reach it through the SystemResourceSetSpi
 * made by createSpi. Its getResourceSpi checks the key's cached provider, then the map, and in a
 * mutable set generates and stores a missing provider; an immutable set throws
 * ResourceNotSupportedException instead. resourceSpis hands out a snapshot and can empty the set,
 * and every structural change and iteration locks the map itself.
 */
package com.alvefen.core.system.resource;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemActorContext;
import com.alvefen.core.system.SystemServiceProvider;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class SystemResourceSet extends SystemServiceProvider<SystemResourceSet.SystemResourceSetSpi>
        implements TextPrintable {

    private final Map<@NonNull String, @NonNull KeyValuePair<@NonNull SystemResourceKey<?>, @NonNull SystemResourceSpi<?>>> resources;
    /**
     * When true, missing resources are never generated, so a lookup of an unmapped, uncached key
     * fails.
     */
    private final boolean immutable;

    /**
     * The map is used as given, not copied, and it is also the lock for every synchronized block
     * in this class.
     */
    public SystemResourceSet(Map<@NonNull String, @NonNull KeyValuePair<@NonNull SystemResourceKey<?>, @NonNull SystemResourceSpi<?>>> map,
            boolean immutable) {
        resources = map;
        this.immutable = immutable;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass()).printValueLine(size()).printValueLine("immutable", immutable).done()
                .toString();
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
        writer.println(toString());
        // Entries are listed, indented, only when the requested level reaches DETAIL in Level's
        // ordering; otherwise just the summary line is printed.
        if (Level.DETAIL.lessThanOrEqualTo(level)) {
            writer.startFormat(Indent.format);
            synchronized (resources) {
                for (KeyValuePair<SystemResourceKey<?>, SystemResourceSpi<?>> resource//
                : resources.values()) {
                    writer.printKeyValueLine(resource.getKey(), resource.getValue());
                }
            }
            writer.endFormat();
        }
    }

    public boolean isEmpty() {
        return resources.isEmpty();
    }

    public int size() {
        return resources.size();
    }

    /**
     * View of the set bound to one system context, which is the context each generated provider
     * receives.
     */
    public class SystemResourceSetSpi {
        private final @NonNull SystemActorContext sysCtx;

        private SystemResourceSetSpi(@NonNull SystemActorContext ctx) {
            sysCtx = ctx;
        }

        @SideEffectFree
        @Override
        public @NonNull String toString() {
            return SystemResourceSet.this.toString();
        }

        public @NonNull SystemResourceSet resourceSet() {
            return SystemResourceSet.this;
        }

        /**
         * Copies the entries under the lock so the returned list is unaffected by later changes to
         * the map. With consume true the set is emptied and each removed key's cached provider is
         * reset, so a later lookup goes back to the map and, in a mutable set, generates a fresh
         * provider.
         */
        public @NonNull Collection<@NonNull SystemResourceSpi<?>> resourceSpis(boolean consume) {
            synchronized (SystemResourceSet.this.resources) {
                @NonNull
                Collection<KeyValuePair<SystemResourceKey<?>, SystemResourceSpi<?>>> entries//
                        = new ArrayList<>(SystemResourceSet.this.resources.values());

                if (consume) {
                    SystemResourceSet.this.resources.clear();
                    entries.forEach(kv -> kv.getKey().cachedValue = null);
                }
                return entries.stream().map(KeyValuePair::getValue).collect(Collectors.toList());
            }
        }

        public <A> @NonNull SystemResourceSpi<A> getResourceSpi(@NonNull SystemResourceKey<A> resourceKey) {
            @NonNull
            String key = resourceKey.valueKey().toString();
            {
                // Fast path with no lock: a key already resolved returns its cached provider
                // without touching the map.
                @Nullable
                SystemResourceSpi<A> cachedValue = resourceKey.cachedValue;
                if (cachedValue != null) {
                    return cachedValue;
                }
            }
            // Unlocked read; the locked block below confirms the entry before caching it.
            @Nullable
            KeyValuePair<SystemResourceKey<?>, SystemResourceSpi<?>> entry = SystemResourceSet.this.resources.get(key);

            if (entry != null) {
                @NonNull
                @SuppressWarnings("unchecked")
                SystemResourceSpi<A> value = (SystemResourceSpi<A>) entry.getValue();
                // Caches on the key only if the same entry is still mapped; if resourceSpis
                // consumed the set between the read and the lock, caching here would revive a
                // removed provider.
                synchronized (SystemResourceSet.this.resources) {
                    if (SystemResourceSet.this.resources.get(key) == entry) {
                        resourceKey.cachedValue = value;
                    }
                }
                return value;
            }
            if (!SystemResourceSet.this.immutable) {
                // Re-checks under the lock so that when two threads miss together only the first
                // generates a provider; the second finds the stored entry and returns it.
                synchronized (SystemResourceSet.this.resources) {
                    @Nullable
                    KeyValuePair<SystemResourceKey<?>, SystemResourceSpi<?>> oldEntry//
                            = SystemResourceSet.this.resources.get(key);
                    if (oldEntry != null) {
                        @NonNull
                        @SuppressWarnings("unchecked")
                        SystemResourceSpi<A> oldValue = (SystemResourceSpi<A>) oldEntry.getValue();
                        return oldValue;
                    }

                    @Nullable
                    SystemResourceSpi<A> newValue = resourceKey.generateSpi(sysCtx);
                    resourceKey.cachedValue = newValue;
                    SystemResourceSet.this.resources.put(key, KeyValuePair.of(resourceKey, newValue));
                    return newValue;
                }
            }
            // Reached only in an immutable set, for a key that is neither cached nor mapped.
            throw new ResourceNotSupportedException(sysCtx, resourceKey);
        }
    }

    /**
     * Each call makes a new view bound to the given context; every view shares this set's map and
     * immutable flag.
     */
    @Override
    protected SystemResourceSetSpi createSpi(@NonNull SystemActorContext ctx) {
        return new SystemResourceSetSpi(ctx);
    }
}
