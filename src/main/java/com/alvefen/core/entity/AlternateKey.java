/*
 * Wraps one typed value as an immutable key and hands that same key object to either an
 * entity-type builder or an attribute-type builder. This lets one key configure both kinds of
 * type.
 */
package com.alvefen.core.entity;

import com.alvefen.core.type.Type;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AlternateKey implements AttributeBuilder, EntityBuilder {
    private final TypedValue.@NonNull ImmutableTypeValue<?> key;

    public <K> AlternateKey(@NonNull Type<K> type, @NonNull K value) {
        // The generic constructor ties the value to the type's parameter K; after construction
        // only the wildcard-typed key is kept.
        this.key = new TypedValue.ImmutableTypeValue<>(type, value);
    }

    @Override
    public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
        builder.addTypedKey(key);
    }

    @Override
    public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
        builder.addTypedKey(key);
    }

    @Override
    public @NonNull String toString() {
        return "AlternateKey[" + key + "]";
    }

}
