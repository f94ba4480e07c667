/*
 * Holds a BigDecimal as a typed SSD value token and defines the parser for numeric literals. The
 * parser collects characters allowed by permitted and stops at a character accepted by
 * decimalTrailer. It then builds the token from the collected text through the String constructor.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.impl.Permitted;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import java.math.BigDecimal;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SsdDecimalToken implements SsdTypedValueToken<BigDecimal> {

    private final static @NonNull Type<BigDecimal> valueType = JavaTypes.decimal;

    private final @NonNull BigDecimal value;

    /**
     * Parsing is left to BigDecimal, so text the predicate accepts but BigDecimal rejects, such as
     * 1+2, raises NumberFormatException here.
     */
    public SsdDecimalToken(@NonNull String value) {
        this(new BigDecimal(value));
    }
    public SsdDecimalToken(@NonNull BigDecimal value) {
        this.value = value;
    }

    @Override
    public @NonNull BigDecimal value() {
        return value;
    }

    @Override
    public @NonNull String textValue() {
        return value.toString();
    }

    @Override
    public @NonNull Type<BigDecimal> valueType() {
        return valueType;
    }

    public @NonNull BigDecimal toBigDecimal() {
        return value;
    }

    @Override
    public @NonNull String toString() {
        return "Decimal[" + value + "]";
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof SsdDecimalToken) {
            // BigDecimal.equals also compares scale, so tokens for 1.0 and 1.00 are not equal;
            // hashCode follows the same rule.
            return ((SsdDecimalToken)obj).value.equals(value);
        }
        return false;
    }

    /**
     * Ends a number at whitespace or at any character other than a letter, digit, dot, plus or
     * minus. A comma or a closing bracket ends it, while a following letter does not.
     */
    public static final @NonNull Predicate<Integer> decimalTrailer = ch ->
            Character.isWhitespace(ch)
            || (!Character.isLetterOrDigit(ch) && ch!='.' && ch!='+' && ch!='-');

    /**
     * The first character must be a digit or a sign; later ones may also be a dot or a lowercase
     * e. So -1.5e3 is admitted throughout, but the uppercase E in 1.5E3 is not.
     */
    public static final @NonNull Permitted permitted = (idx,ch)-> {
        if (idx == 0) {
            return Character.isDigit(ch) || ch=='+' || ch=='-';
        } else {
            return Character.isDigit(ch) || ch=='+' || ch=='-' || ch == '.'|| ch=='e';
        }
    };


    public static final @NonNull SsdParser parser = new SsdParser(SsdParser.hasLeadingSeparator,
            null,permitted,null,decimalTrailer) {

        @Override
        public @NonNull String toString() {
            return "Decimal";
        }

        @Override
        protected @NonNull SsdDecimalToken toToken(@NonNull ParserSpi<SsdToken> state, @NonNull String text) {
            return new SsdDecimalToken(text);
        }

    };


}
