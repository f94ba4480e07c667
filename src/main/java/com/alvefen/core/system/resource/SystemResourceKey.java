/*
 * Names and types one system resource and lets any actor fetch it through its system. Keys are
 * made only through valueOf, whose key asks the given invoker for the provider under a system
 * context and keeps it in cachedValue. SystemResourceSet reads cachedValue as a fast path and
 * clears it when it consumes its entries.
 */
package com.alvefen.core.system.resource;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemActorContext;
import com.alvefen.core.type.Invoker;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKeyImpl;
import com.alvefen.core.util.CommonUtil;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class SystemResourceKey<T> extends TypedValueKeyImpl<MultiPartName, T> {
    /**
     * Read and written by any SystemResourceSet that resolves this key; null until a provider is
     * generated or found in a set, and set back to null when a set consumes its entries.
     */
    protected volatile @Nullable SystemResourceSpi<T> cachedValue = null;

    private SystemResourceKey(MultiPartName resourceName, Type<T> resourceType) {
        super(resourceName, resourceType);
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return "SystemResource[" + valueKey() + "]";
    }

    public final @NonNull T get(@NonNull ActorContext ctx) {
        return ctx.system().getResource(ctx, this);
    }

    protected abstract @NonNull SystemResourceSpi<T> generateSpi(@NonNull SystemActorContext ctx);

    public static final <T> SystemResourceKey<T> valueOf(MultiPartName name, Type<T> type,
            Invoker<SystemResourceSpi<T>> supplier) {
        return new SystemResourceKey<T>(name, type) {
            @Override
            protected @NonNull SystemResourceSpi<T> generateSpi(@NonNull SystemActorContext ctx) {
                @NonNull SystemResourceSpi<T> value = CommonUtil.asNonNull(supplier.invoke(ctx));
                // Records the provider on the key so the next lookup can skip the set's map.
                cachedValue = value;
                return value;
            }
        };
    }
}
