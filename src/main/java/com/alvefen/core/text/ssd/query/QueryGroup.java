/*
 * Parses a textual query into a tree of token groups and renders it back as text. parse runs the
 * standard parser set over the whole string and wraps every token read in a top-level QueryGroup.
 * A '(' starts a nested parse with the same set, ended by ')', and the tokens read there become a
 * child QueryGroup. toString and print walk the tokens as patterns: a conjunction, a reference
 * with an operation and a value, a reference with an operation and a ValueGroup, or a nested
 * group. Equality and hashing depend on the tokens.
 */
package com.alvefen.core.text.ssd.query;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.parser.Parser;
import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.parser.impl.NestedParser;
import com.alvefen.core.text.ssd.token.SsdBooleanToken;
import com.alvefen.core.text.ssd.token.SsdDataToken;
import com.alvefen.core.text.ssd.token.SsdDecimalToken;
import com.alvefen.core.text.ssd.token.SsdEscapedValueToken;
import com.alvefen.core.text.ssd.token.SsdNullToken;
import com.alvefen.core.text.ssd.token.SsdOperationToken;
import com.alvefen.core.text.ssd.token.SsdRawTextToken;
import com.alvefen.core.text.ssd.token.SsdReferenceToken;
import com.alvefen.core.text.ssd.token.SsdTerminatorToken;
import com.alvefen.core.text.ssd.token.SsdTextToken;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.text.ssd.token.SsdTypedValueToken;
import com.alvefen.core.text.ssd.token.SsdWhitespaceToken;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.core.util.SaArrayList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class QueryGroup implements SsdToken, TextPrintable {
    /**
     * An ordered sequence of terms, conjunctions and nested groups; parse and makeElement pass
     * immutable lists.
     */
    private final @NonNull @UnknownKeyFor @Initialized Collection<@NonNull @UnknownKeyFor @Initialized SsdToken> tokens;

    QueryGroup(@NonNull @UnknownKeyFor @Initialized Collection<@NonNull @UnknownKeyFor @Initialized SsdToken> tokens) {
        this.tokens = tokens;
    }

    @SideEffectFree
    @Override
    public @NonNull @UnknownKeyFor @Initialized String toString() {
        // Patterns are consumed from the front of a working list, and each branch removes what it
        // matched, including the fallback that wraps one unknown token in ??? markers, so the loop
        // always advances.
        @NonNull MutableTypedList<SsdToken> tokens = new MutableTypedList<>(this.tokens);
        @NonNull TextPrinter writer = TextPrinter.forString("(", " ", ")");
        while (!tokens.isEmpty()) {
            // Reference-operation-value is tested before reference-operation-ValueGroup; the third
            // token decides between them.
            if (tokens.beginsWith(Arrays.asList(new Class[]{ConjunctionToken.class})))
                writer.println(tokens.consumeFirst(ConjunctionToken.class).name());
            else if (tokens.beginsWith(Arrays.asList(new Class[]{SsdReferenceToken.class, SsdOperationToken.class, SsdTypedValueToken.class}))) {
                SsdReferenceToken key = tokens.consumeFirst(SsdReferenceToken.class);
                SsdOperationToken op = tokens.consumeFirst(SsdOperationToken.class);
                SsdTypedValueToken<?> value = tokens.consumeFirst(SsdTypedValueToken.class);
                writer.print(key.value().toString()).print(op.text()).println(value.textValue());
            } else if (tokens.beginsWith(Arrays.asList(new Class[]{QueryGroup.class})))
                writer.println(tokens.consumeFirst(QueryGroup.class).toString());
            else if (tokens.beginsWith(Arrays.asList(new Class[]{SsdReferenceToken.class, SsdOperationToken.class, ValueGroup.class}))) {
                SsdReferenceToken key = tokens.consumeFirst(SsdReferenceToken.class);
                SsdOperationToken op = tokens.consumeFirst(SsdOperationToken.class);
                writer.print(key.value().toString()).print(op.text()).println(tokens.consumeFirst(ValueGroup.class).toString());
            } else
                writer.print("???").print(tokens.consumeFirst().toString()).println("???");
        }
        writer.done();
        return writer.toString();
    }

    @Override
    public void print(@NonNull @UnknownKeyFor @Initialized ActorContext ctx,
        @NonNull @UnknownKeyFor @Initialized TextPrinter writer,
        @NonNull @UnknownKeyFor @Initialized Level level) {
        // Follows the same patterns as toString, but through the printer: terms go one per line,
        // and conjunctions go inline before the next term. Nested groups start on a fresh line
        // with an added indent, and an unrecognised token is printed as UNKNOWN and consumed.
        @NonNull MutableTypedList<SsdToken> tokens = new MutableTypedList<>(this.tokens);
        while (!tokens.isEmpty()) {
            if (tokens.beginsWith(Arrays.asList(new Class[]{ConjunctionToken.class})))
                writer.printf("$[#1] ", tokens.consumeFirst(ConjunctionToken.class).name());
            else if (tokens.beginsWith(Arrays.asList(new Class[]{SsdReferenceToken.class, SsdOperationToken.class, SsdTypedValueToken.class}))) {
                SsdReferenceToken key = tokens.consumeFirst(SsdReferenceToken.class);
                SsdOperationToken op = tokens.consumeFirst(SsdOperationToken.class);
                SsdTypedValueToken<?> value = tokens.consumeFirst(SsdTypedValueToken.class);
                writer.printfln("$[#1] $[#2] $[#3]",key.value(),op.text(),value.textValue());
            } else if (tokens.beginsWith(Arrays.asList(new Class[]{QueryGroup.class})))
                writer.endLine().startFormat(Indent.format)
                    .println(level,tokens.consumeFirst(QueryGroup.class))
                    .endFormat();
            else if (tokens.beginsWith(Arrays.asList(new Class[]{SsdReferenceToken.class, SsdOperationToken.class, ValueGroup.class}))) {
                SsdReferenceToken key = tokens.consumeFirst(SsdReferenceToken.class);
                SsdOperationToken op = tokens.consumeFirst(SsdOperationToken.class);
                writer.printfln("$[#1] $[#2] $[#3]", key.value(), op.text(), tokens.consumeFirst(ValueGroup.class));
            } else
                writer.printfln("UNKNOWN $[#1]", tokens.consumeFirst());
        }
    }

    @Override
    @Pure
    public int hashCode() {
        // Combines the class with the tokens; equals compares only the tokens, so equal groups
        // still hash alike.
        return Objects.hash(getClass(), tokens);
    }

    @EnsuresNonNullIf(expression="#1",result=true)
    @Override
    @Pure
    public boolean equals(@Nullable @UnknownKeyFor @Initialized  Object obj) {
        if (obj instanceof @NonNull QueryGroup comp)
            return Objects.equals(tokens,comp.tokens);
        return false;
    }

    /**
     * Builds a new MutableTypedList from the tokens on each call, the same way toString and print
     * do for their consuming walks.
     */
    public @NonNull @UnknownKeyFor @Initialized MutableTypedList<@UnknownKeyFor @NonNull @Initialized SsdToken> tokens() {
        return new MutableTypedList<>(tokens);
    }

    /**
     * Reads every token of q and closes the parser before wrapping the tokens; the top level has
     * no surrounding parentheses. For example, "a = 1 and (b != 2)" gives a reference, an
     * operation, a value, the and conjunction and a nested group.
     */
    public static @NonNull @UnknownKeyFor @Initialized QueryGroup parse(@NonNull @UnknownKeyFor @Initialized String q) {
        @NonNull MutableTypedList<@NonNull SsdToken> tokens = new MutableTypedList<>();
        try (Parser<SsdToken> parser = new Parser<>("Query",standard,q)) {
            parser.readAll(tokens);
        }
        return new QueryGroup(tokens.toImmutableList());
    }

    /**
     * Parses a parenthesised sub-query: it recognises the opening parenthesis, reads the contents
     * with the standard set, and makeElement turns the children into a QueryGroup.
     */
    private static final @NonNull @UnknownKeyFor @Initialized NestedParser<@UnknownKeyFor @NonNull @Initialized SsdToken> queryGroupParser = new NestedParser<SsdToken>() {
        @SideEffectFree
        @Override
        public @NonNull @UnknownKeyFor @Initialized String toString() {
            return "Group";
        }

        @Override
        public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            // Decides only when the buffer holds exactly one code point, so the choice rests on
            // the first character.
            BufferedCpReader buffer = state.parsingBuffer();
            // A group starts at an opening parenthesis
            if (buffer.size() == 1 && buffer.peek(0) == 0x28)
                return SaTokenParser.Match.yes;
            return SaTokenParser.Match.no;
        }

        @Override
        protected @NonNull @UnknownKeyFor @Initialized ParserSet<@UnknownKeyFor @NonNull @Initialized SsdToken> childParsers() {
            // Uses the same set as the top level, so groups can nest to any depth.
            return standard;
        }

        @Override
        protected @NonNull @UnknownKeyFor @Initialized SsdToken makeElement(@NonNull @UnknownKeyFor @Initialized MutableTypedList<@UnknownKeyFor @NonNull @Initialized SsdToken> children) {
            // Drops the closing ')' terminator if it is the last child, so only the contents
            // remain.
            children.tryConsumeLast(SsdTerminatorToken.class);
            return new QueryGroup(children.toImmutableList());
        }
    };

    /**
     * Declared after queryGroupParser because this list stores that field's value during class
     * initialization, and swapping the two would store null; childParsers reads standard only when
     * it is called. The last entry is the ')' terminator that ends a nested group.
     */
    private static final @NonNull @UnknownKeyFor @Initialized ParserSet<@UnknownKeyFor @NonNull @Initialized SsdToken> standard = new ParserSet<SsdToken>(
        new SaArrayList<>()
            .addFromStream(ConjunctionToken.streamValues().map(ConjunctionToken::parser))
            .addFromStream(SsdOperationToken.streamValues().map(SsdOperationToken::parser))
            .addFromStream(SsdBooleanToken.streamValues().map(SsdBooleanToken::parser))
            .addItem(SsdTextToken.parser)
            .addItem(SsdDataToken.b64UrlParser)
            .addItem(SsdDataToken.hexParser)
            .addItem(SsdDecimalToken.parser)
            .addItem(SsdNullToken.parser)
            .addItem(SsdReferenceToken.parser)
            .addItem(SsdWhitespaceToken.parser)
            .addItem(queryGroupParser)
            .addItem(ValueGroup.valueGroupParser)
            .addItem(new SsdTerminatorToken.TerminatorTokenParser(ch->ch.intValue()==')', true))
        ) {
        @SideEffectFree
        @Override
        public @NonNull @UnknownKeyFor @Initialized String toString() {
            return "QueryParser";
        }

        // Escaped values are rejected anywhere in a query, and whitespace is the only token this
        // set marks for collapsing.
        @Override
        protected boolean collapseToken(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state, @NonNull @UnknownKeyFor @Initialized SsdToken token) {
            if (token instanceof SsdEscapedValueToken)
                throw new IllegalStateException("Not expecting " + token);
            else if (token instanceof SsdWhitespaceToken)
                return true;
            return false;
        }

        @Override
        protected @Nullable SsdToken handleExtra(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            // Input that no parser matched is kept as raw text rather than failing; the method
            // returns null when there is none.
            @Nullable String extra = state.tryConsumeExtra();
            if (extra != null)
                return new SsdRawTextToken(extra);
            return null;
        }
    };

    /**
     * Parses a sample query and prints it once through print and once through toString.
     */
    public static void main(String[] parms) {
        try (
            ActorContext ctx = SaSystem.system().newCliCtx("Test");
            @NonNull TextPrinterStream stdout = TextPrinter.stdout(ctx);
        ) {
            String q = "name = \"Mara D'Souza\" and (age>=12 and bob != false and susan!=\"name\") or bob = null or zip = [92014 83669]";
            @NonNull QueryGroup query = parse(q);
            stdout.println(Level.INFO,query);
            stdout.println("---> " + query);
        }
    }
}
