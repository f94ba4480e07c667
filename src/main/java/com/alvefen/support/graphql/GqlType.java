/*
 * Models GraphQL type references as a small tree of named types, list types wrapping an element
 * type, and non-null wrappers. parse reads one reference recursively from the front of a token
 * list, and a trailing bang replaces the parsed type with its non-null wrapper.
 */
package com.alvefen.support.graphql;

import com.alvefen.core.util.MutableTypedList;
import com.alvefen.support.graphql.token.GqlName;
import com.alvefen.support.graphql.token.GqlPunctuator;
import com.alvefen.support.graphql.token.GqlToken;

import org.checkerframework.checker.initialization.qual.UnknownInitialization;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class GqlType {

    public static class GqlNamedType extends GqlType {
        private final @NonNull String name;
        /**
         * Named and list types each build their non-null wrapper once in the constructor, so
         * nonNullType returns the same instance on every call.
         */
        private final @NonNull GqlNonNullType nonNullType;

        public GqlNamedType(@NonNull String name) {
            this.name = name;
            this.nonNullType = GqlNonNullType.valueOf(this);
        }

        @Override
        public @NonNull GqlNonNullType nonNullType() {
            return nonNullType;
        }

        @Override
        @SideEffectFree
        public @NonNull String toString() {
            return name;
        }
    }

    public static class GqlNonNullType extends GqlType {
        private final @NonNull GqlType type;

        public GqlNonNullType(@NonNull GqlType type) {
            this.type = type;
        }

        @Override
        public @NonNull GqlNonNullType nonNullType() {
            // Already non-null, so it serves as its own wrapper.
            return this;
        }

        @Override
        @SideEffectFree
        public @NonNull String toString() {
            return type + "!";
        }

        /**
         * Receives this from a constructor that has not finished; the wrapper only stores the
         * reference, which is why the initialization warning is suppressed.
         */
        private static @NonNull GqlNonNullType valueOf(
            @UnknownInitialization @NonNull GqlType rawType) {
            @SuppressWarnings("initialization:assignment")
            @NonNull GqlType type = rawType;
            return new GqlNonNullType(type);
        }
    }

    public static class GqlListType extends GqlType {
        private final @NonNull GqlType type;
        private final @NonNull GqlNonNullType nonNullType;

        public GqlListType(@NonNull GqlType type) {
            this.type = type;
            this.nonNullType = GqlNonNullType.valueOf(this);
        }

        @Override
        public @NonNull GqlNonNullType nonNullType() {
            return nonNullType;
        }

        @Override
        @SideEffectFree
        public @NonNull String toString() {
            return "[" +type + "]";
        }
    }

    public abstract @NonNull GqlNonNullType nonNullType();

    public static @NonNull GqlType parse(@NonNull MutableTypedList<GqlToken> tokens) {
        @NonNull GqlType type;
        if (tokens.tryConsumeFirst(GqlPunctuator.openBracket)) {
           // Recursion handles nesting: [[Int]] parses the inner [Int] before the outer close
           // bracket is consumed.
           @NonNull GqlType elementType = parse(tokens);
           type = new GqlListType(elementType);
           tokens.consumeFirst(GqlPunctuator.closeBracket);
        } else {
            @NonNull GqlName name = tokens.consumeFirst(GqlName.class);
            type = new GqlNamedType(name.name());
        }
        // Only one bang is read per level; e.g. [Int!]! gives Int!, then [Int!], then its wrapper,
        // which prints as [Int!]!.
        if (tokens.tryConsumeFirst(GqlPunctuator.bang)) {
            return type.nonNullType();
        }
        return type;
    }
}
