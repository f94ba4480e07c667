/*
 * Base for SSD parsers whose token holds a sequence of child tokens. Once the prefix is matched,
 * parse discards the buffered lead-in and runs a child Parser over the same buffer with the given
 * parser set. It then hands all the children it read to the subclass's makeElement.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.Parser;
import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.util.MutableTypedList;

import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

abstract class SsdNestedFormatParser<C extends SsdToken> extends SsdParser {

    private final @NonNull ParserSet<C> childParses;

    public SsdNestedFormatParser(@Nullable String prefix, @NonNull ParserSet<C> childParses) {
        this(null, prefix, childParses);
    }

    public SsdNestedFormatParser(@Nullable Predicate<@NonNull ParserSpi<SsdToken>> checkLeader, @Nullable String prefix, @NonNull ParserSet<C> childrenParses) {
        // The three trailing SsdParser arguments are null, because the body is read by the child
        // parsers rather than by a character predicate.
        super(checkLeader, prefix, null, null, null);
        this.childParses = childrenParses;
    }

    @Override
    public @NonNull SsdToken parse(@NonNull ParserSpi<SsdToken> state) {
        BufferedCpReader buffer = state.parsingBuffer();
        // Skips everything buffered so far, the prefix included, so the child parser starts at the
        // first body character. The try block closes the child parser once readAll returns.
        buffer.skip(buffer.size());
        try (Parser<C> childReader = new Parser<>("child",childParses,buffer)) {
            @NonNull MutableTypedList<C> children = childReader.readAll();
            return makeElement(children);
        }
    }

    protected abstract @NonNull SsdToken makeElement(@NonNull MutableTypedList<C> children);

}
