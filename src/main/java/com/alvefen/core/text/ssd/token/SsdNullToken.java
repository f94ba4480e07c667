/*
 * Provides the single null value token and the parser that turns the literal null into it.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.type.NullValue;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdNullToken implements SsdTypedValueToken<NullValue> {

    /**
     * With a private constructor this is the only instance, so the identity equality inherited
     * from Object is enough to compare null tokens.
     */
    public static final @NonNull SsdNullToken singleton = new SsdNullToken();

    private SsdNullToken() {

    }

    @Override
    public NullValue.@NonNull NullType valueType() {
        return NullValue.NullType.nullType;
    }

    @Override
    public @NonNull NullValue value() {
        return NullValue.singleton;
    }

    @Override
    public @NonNull String textValue() {
        return "null";
    }

    @Override
    public @NonNull String toString() {
        return "Null[]";
    }

    @Override
    public boolean isSeparator() {
        // Always reports true, so a null token counts as a separator wherever isSeparator is
        // consulted.
        return true;
    }

    public static final @NonNull SsdParser parser = new SsdParser("null",null,null) {

        @Override
        public @NonNull String toString() {
            return "Null[]";
        }

        @Override
        protected @NonNull SsdToken toToken(@NonNull ParserSpi<SsdToken> state, @NonNull String text) {
            // Every match returns the shared singleton rather than a new token, whatever text was
            // matched.
            return SsdNullToken.singleton;
        }

    };
}
