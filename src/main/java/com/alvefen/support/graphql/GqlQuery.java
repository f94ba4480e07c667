/*
 * Holds one parsed GraphQL query operation and renders it as text. tryParse reads from the front
 * of a shared mutable token list and passes that list in turn to GqlVariableDefinition.parseList,
 * GqlDirective.parseList and GqlSelectionSet.parse, each taking its own part, so the call order
 * follows the query grammar. toString gives a short header, while print adds indented sections for
 * variables and selections.
 */
package com.alvefen.support.graphql;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.support.graphql.token.GqlName;
import com.alvefen.support.graphql.token.GqlPunctuator;
import com.alvefen.support.graphql.token.GqlToken;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlQuery implements TextPrintable {
    /**
     * Keyword token that tryParse checks the first token against to recognise the full,
     * non-shorthand form.
     */
    public static final @NonNull GqlName token = new GqlName("query");

    private final @Nullable String name;
    private final @NonNull Map<String, GqlVariableDefinition> varDefs;
    private final @NonNull Map<String, GqlDirective> directives;
    private final @NonNull GqlSelectionSet selectionSet;

    public GqlQuery(
        @Nullable GqlName name,
        @NonNull List<GqlVariableDefinition> varDefs,
        @NonNull List<GqlDirective> directives,
        @NonNull GqlSelectionSet selectionSet) {

        // Only the name text is kept; null marks an anonymous query, which the shorthand form
        // always produces.
        this.name = name == null ? null : name.name();
        // Variable definitions are keyed by variable name and directives by their text.
        this.varDefs = CollectionUtil.toReadOnlyMap(varDefs,GqlVariableDefinition::variableName);
        this.directives = CollectionUtil.toReadOnlyMap(directives,GqlDirective::text);
        this.selectionSet = selectionSet;
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        // The header holds only the name and one line per directive; variables and selections
        // appear only through print.
        @NonNull TextPrinter out = TextPrinter.forClass(getClass())
                .printValueLine(name);
        for (GqlDirective value : directives.values()) {
            out.printValueLine(value.toString());
        }

        return out.done()
                .toString();
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter out,
                      @NonNull Level level) {
        out.println(this.toString());
        if (!varDefs.isEmpty()) {
            // Each section is indented under an underlined heading; endFormat closes the indent
            // opened here, and the blank line separates it from the selection set.
            out.startFormat(Indent.format);
            out
                    .startStyle(ConsoleStyle.Underline.on)
                    .println("Variable Definitions")
                    ;
            for (GqlVariableDefinition value : varDefs.values()) {
                out.println(level, value);
            }
            out.endFormat();
            out.println();
        }
        if (selectionSet != null) {
            out.startFormat(Indent.format);
            out
                    .startStyle(ConsoleStyle.Underline.on)
                    .println("SelectionSet")
                    ;
            out.println(level, selectionSet);
            out.endFormat();
        }
    }

    public static @Nullable GqlQuery tryParse(
        @NonNull MutableTypedList<GqlToken> tokens) {
        // Full form: after the keyword come an optional name, an optional parenthesised variable
        // list, any directives and a required selection set, in that order, e.g. query Q($id: ID)
        // { a } gives name Q, one variable and one field.
        if (tokens.tryConsumeFirst(token)) {
            @Nullable GqlName name = tokens.tryConsumeFirst(GqlName.class);
            @NonNull List<GqlVariableDefinition> varDefs =
                    GqlVariableDefinition.parseList(
                            tokens);
            @NonNull List<GqlDirective> directives = GqlDirective.parseList(tokens);
            @NonNull GqlSelectionSet selectionSet = GqlSelectionSet.parse(tokens);
            return new GqlQuery(name, varDefs, directives,selectionSet);
        }
        // Shorthand form: a bare { ... } is an anonymous query with no variables or directives.
        if (tokens.tryPeekFirst() == GqlPunctuator.openBrace) {
            @NonNull GqlSelectionSet selectionSet = GqlSelectionSet.parse(tokens);
            return new GqlQuery(null, Collections.emptyList(),Collections.emptyList(),selectionSet);
        }
        // Neither form starts here, so the caller gets null.
        return null;
    }
}
