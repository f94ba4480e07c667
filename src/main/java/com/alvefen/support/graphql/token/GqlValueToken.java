/*
 * Extends the token type for tokens that carry a literal value, exposing the value, its text form
 * and a descriptor of its Java type.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface GqlValueToken<T extends @Nullable Object>
        extends GqlToken {

    public @NonNull T value();

    public @NonNull String textValue();

    public @NonNull Type<T> valueType();

}
