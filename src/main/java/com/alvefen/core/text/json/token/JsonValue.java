/*
 * Defines what a JSON value token must offer: a typed value, a string form, and underlined
 * printing of that string form. It also holds the two predicates that value parsers pass in to
 * decide where a value may begin and end. Together these checks keep a value from directly
 * touching a preceding value, and from being followed by anything other than whitespace or a
 * structural character.
 */
package com.alvefen.core.text.json.token;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.ssd.impl.FormatStringState;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.type.TypedValue;

import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface JsonValue<T>
extends JsonToken, TypedValue<T>, ParameterizedTextPrintable<FormatStringState> {
    /**
     * The text that the default print method writes.
     */
    @NonNull String valueAsString();

    @Override
    default void print(
            @NonNull ActorContext ctx,
            @NonNull TextPrinter writer,
            @NonNull Level level,
            @NonNull FormatStringState values) {
        // The context, level and format state are not used; the style is closed after printing so
        // the underline covers only the value.
        writer
            .startStyle(ConsoleStyle.Underline.on)
            .print(valueAsString())
            .endStyle();
    }

    // A value may only start at the beginning, after whitespace or after a control token
    @NonNull Predicate<@NonNull ParserSpi<@NonNull JsonToken>> checkLeader =
            spi -> spi.tryGetLastToken() == null
                    || spi.tryGetLastToken() instanceof JsonWhitespace
                    || spi.tryGetLastToken() instanceof JsonControlToken;

    // A value must be followed by whitespace or a structural character
    @NonNull Predicate<@NonNull Integer> checkTrailer =
            ch -> Character.isWhitespace(ch)
                    || ch == ':'
                    || ch == '}'
                    || ch == ']'
                    || ch == ',';
}
