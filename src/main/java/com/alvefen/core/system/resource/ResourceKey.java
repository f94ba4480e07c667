/*
 * Names a resource with a MultiPartName and a value type. get asks the actor context for the
 * resource, and generateSpi builds the ResourceSpi that a ResourceSet stores the first time the
 * key is requested. The valueOf factories create keys whose generateSpi delegates to a given
 * function.
 */
package com.alvefen.core.system.resource;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Invoker;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKeyImpl;
import com.alvefen.core.util.CommonUtil;

import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class ResourceKey<T extends Object>
        extends TypedValueKeyImpl<MultiPartName, T> {

    protected ResourceKey(@NonNull MultiPartName resourceName, @NonNull Type<T> resourceType) {
        super(resourceName, resourceType);
    }

    /**
     * Resolution is left entirely to the context; this class never creates the resource itself.
     */
    public final @NonNull T get(@NonNull ActorContext ctx) {
        return ctx.getResource(this);
    }

    protected abstract @NonNull ResourceSpi<T> generateSpi(@NonNull ActorContext ctx);

    /**
     * The invoker receives the requesting context, and its result is passed through asNonNull.
     */
    public static final <T extends Object> @NonNull ResourceKey<T> valueOf(@NonNull MultiPartName name, @NonNull Type<T> type, @NonNull Invoker<@NonNull ResourceSpi<T>> supplier) {
        return new ResourceKey<T>(name, type) {
            @Override
            protected @NonNull ResourceSpi<T> generateSpi(@NonNull ActorContext ctx) {
                return CommonUtil.asNonNull(supplier.invoke(ctx));
            }
        };
    }

    /**
     * The supplier variant ignores the context, so every actor gets a provider built the same way.
     */
    public static final <T extends Object> @NonNull ResourceKey<T> valueOf(@NonNull MultiPartName name, @NonNull Type<T> type, @NonNull Supplier<@NonNull ResourceSpi<T>> supplier) {
        return new ResourceKey<T>(name, type) {
            @Override
            protected @NonNull ResourceSpi<T> generateSpi(@NonNull ActorContext ctx) {
                return supplier.get();
            }
        };
    }
}
