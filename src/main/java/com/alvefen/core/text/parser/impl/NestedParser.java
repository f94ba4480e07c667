/*
 * Parses one nested element: parse first discards the current parsing buffer through
 * consumeBuffer, then opens a child parser over the subclass's childParsers set, reads all of its
 * tokens and passes them to makeElement.
 */
package com.alvefen.core.text.parser.impl;

import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.util.MutableTypedList;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * For handling nested elements.
 */
public abstract class NestedParser<T>
implements SaTokenParser<T> {

    protected abstract @NonNull ParserSet<T> childParsers();
    protected abstract @NonNull T makeElement(@NonNull MutableTypedList<T> children);
    /**
     * Overridable; the default skips the buffer's whole current size, emptying it before the child
     * parser is opened.
     */
    protected void consumeBuffer(@NonNull ParserSpi<T> state) {
        var buffer = state.parsingBuffer();
        buffer.skip(buffer.size());
    }

    @Override
    public @NonNull T parse(@NonNull ParserSpi<T> state) {
        consumeBuffer(state);
        // Try-with-resources closes the child reader even when readAll or makeElement throws.
        try (var childReader = state.childParser(childParsers())) {
            return makeElement(childReader.readAll());
        }
    }

}
