/*
 * Defines a property key typed by T and named by a MultiPartName. Every read and write on it takes
 * an ActorContext. Implementors supply tryGet and set. The default methods build typed reads and
 * mandatory reads on top of tryGet, and tryGetRawPropertyValue lets the key itself serve as a
 * PropertySource.
 */
package com.alvefen.core.system.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKey;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public interface PropKey<@UnknownKeyFor@NonNull@Initialized T extends @UnknownKeyFor@Nullable@Initialized Object>
        extends TypedValueKey<MultiPartName, T>, PropertySource {
    @Nullable T tryGet(@NonNull @UnknownKeyFor@Initialized ActorContext ctx);
    /**
     * Reads through tryGet and converts a non-null result with type.cast. An absent value returns
     * null without calling the cast at all.
     */
    default <@UnknownKeyFor@NonNull@Initialized ST extends @UnknownKeyFor@Nullable@Initialized Object> @Nullable ST tryGet(
            @NonNull @UnknownKeyFor@Initialized ActorContext ctx, @NonNull @UnknownKeyFor@Initialized Type<ST> type) {
        @Nullable T value = tryGet(ctx);
        if (value!=null) {
            return type.cast(value);
        }
        return null;
    }

    /**
     * Mandatory read: a null from tryGet is reported as a PropertyException naming this key and
     * the context's actor, so callers never receive null here.
     */
    default @NonNull T get(@NonNull @UnknownKeyFor@Initialized ActorContext ctx) {
        @Nullable T value = tryGet(ctx);
        if (value!=null) return value;
        throw new PropertyException(ctx, this);
    }
    default <@UnknownKeyFor@NonNull@Initialized ST extends @UnknownKeyFor@Nullable@Initialized Object> @NonNull ST get(
            @NonNull @UnknownKeyFor@Initialized ActorContext ctx, @NonNull @UnknownKeyFor@Initialized Type<ST> type) {
        return type.cast(get(ctx));
    }
    void set(@NonNull @UnknownKeyFor@Initialized ActorContext ctx, @Nullable T t);

    /**
     * Exposes only the key "get", which runs get(ctx) and so throws PropertyException when the
     * property is unset. Any other key yields null, and the Type argument is not consulted.
     */
    public default @Nullable @UnknownKeyFor@Initialized Object tryGetRawPropertyValue(@NonNull @UnknownKeyFor@Initialized ActorContext ctx,@NonNull @UnknownKeyFor@Initialized String key,@UnknownKeyFor@NonNull@Initialized Type<@UnknownKeyFor@NonNull@Initialized ?> valueKey) {
        return switch (key) {
            case "get" -> get(ctx);
            default -> null;
        };
    }
}
