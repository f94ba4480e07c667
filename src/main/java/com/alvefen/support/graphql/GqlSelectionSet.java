/*
 * Holds the ordered entries of one brace-delimited GraphQL selection set, each either a field or a
 * fragment reference, parsed from the front of a shared token list and printed one entry per line.
 */
package com.alvefen.support.graphql;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.support.graphql.token.GqlPunctuator;
import com.alvefen.support.graphql.token.GqlToken;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlSelectionSet implements TextPrintable {
    /**
     * parse fills this with GqlField and GqlFragmentReference objects, typed as Object so both
     * kinds fit one list.
     */
    private final @NonNull List<Object> elements;

    public GqlSelectionSet(@NonNull List<Object> elements) {
        this.elements = elements;
    }

    public int size() {
        return elements.size();
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        // Shows only the element count, e.g. GqlSelectionSet[2] for { a ...F }.
        return "GqlSelectionSet[" + elements.size()+ "]";
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter out,
                      @NonNull Level level) {
        if (!elements.isEmpty()) {
            for (Object element : elements) {
                // Printable elements are printed at the caller's level; any other object falls
                // back to its toString.
                if (element instanceof TextPrintable pobj) {
                    out.println(level, pobj);
                } else {
                    out.println(element.toString());
                }
            }
        }
    }

    public static @NonNull GqlSelectionSet parse(@NonNull MutableTypedList<GqlToken> tokens) {
        // The opening brace is required; the loop then runs until a close brace is consumed, so {
        // } yields an empty set.
        tokens.consumeFirst(GqlPunctuator.openBrace);
        var values = new ArrayList<@NonNull Object>();
        while (!tokens.tryConsumeFirst(GqlPunctuator.closeBrace)) {
            // Either ellipsis token starts a fragment reference; anything else is parsed as a
            // field.
            if (tokens.tryConsumeFirst(GqlPunctuator.elipsisNormal) || tokens.tryConsumeFirst(GqlPunctuator.elipsisSingle)) {
                @NonNull GqlFragmentReference fragment = GqlFragmentReference.parse(tokens);
                values.add(fragment);
            } else {
                @NonNull GqlField field = GqlField.parse(tokens);
                values.add(field);
            }
        }
        return new GqlSelectionSet(CollectionUtil.toReadOnlyList(values));
    }
}
