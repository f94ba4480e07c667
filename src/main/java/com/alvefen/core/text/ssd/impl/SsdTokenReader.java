/*
 * Reads an indentation-structured token stream one logical line at a time and sorts each line's
 * tokens into optional annotations, a label, an operation and a value. A root reader owns the
 * Parser over a BufferedCpReader. When a line has a label and an operation but no value,
 * getChildReader makes a child reader that shares the parser and reads the deeper lines below it.
 * A child stops at the first token on a shallower line and pushes that token back. Closing the
 * child hands the pushed-back tokens to its parent, so a child must be closed before the parent's
 * next() runs again, and closing the root drains the input and closes the parser.
 */
package com.alvefen.core.text.ssd.impl;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.parser.Parser;
import com.alvefen.core.text.ssd.token.SsdAnnotationToken;
import com.alvefen.core.text.ssd.token.SsdOperationToken;
import com.alvefen.core.text.ssd.token.SsdReferenceToken;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.text.ssd.token.SsdTypedValueToken;
import com.alvefen.core.text.ssd.token.SsdWhitespaceToken;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.MathUtil;
import com.alvefen.core.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdTokenReader implements AutoCloseable {
    /**
     * Null only for the root reader; close() uses it to choose between returning pushed-back
     * tokens to the parent and closing the parser.
     */
    private final @Nullable SsdTokenReader parent;
    private final @NonNull @UnknownKeyFor @Initialized Parser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser;
    private final @NonNull @UnknownKeyFor @Initialized MultiPartName name;
    private final @UnknownKeyFor @NonNull @Initialized int currentLevel;
    /**
     * Pushed-back tokens, read from the front before the parser: whitespace after a line's
     * newline, the token that ended this reader on a dedent, and tokens handed over by a closed
     * child.
     */
    private @NonNull @UnknownKeyFor @Initialized LinkedList<@UnknownKeyFor @NonNull @Initialized SsdToken> nextToken = new LinkedList<>();
    private @UnknownKeyFor @NonNull @Initialized boolean done = false;

    /**
     * Indentation level of the line being read; after a line with a label and operation but no
     * value it holds currentLevel + 1, which getChildReader passes on.
     */
    private @UnknownKeyFor @NonNull @Initialized int nextLevel = 0;
    /**
     * Cleared at the start of each next(), but blank lines use reset(false) and keep them, so
     * annotations on their own lines attach to the next non-blank line.
     */
    private final @NonNull @UnknownKeyFor @Initialized ArrayList<@UnknownKeyFor @NonNull @Initialized SsdAnnotationToken> annotations = new ArrayList<>(5);
    private @Nullable SsdReferenceToken currentLabel = null;
    private @Nullable SsdOperationToken currentOperation = null;
    private @Nullable SsdTypedValueToken<?> currentValue = null;

    private @UnknownKeyFor @NonNull @Initialized boolean hasChildren = false;
    /**
     * Counts the lines next() has returned true for; getLabel uses it to name unlabelled lines, so
     * the first line read is "#1".
     */
    private @UnknownKeyFor @NonNull @Initialized int valueCount = 0;

    private SsdTokenReader(@NonNull @UnknownKeyFor @Initialized SsdTokenReader parent, @NonNull @UnknownKeyFor @Initialized MultiPartName name, @UnknownKeyFor @NonNull @Initialized int level) {
        this.parent = parent;
        this.name = name;
        this.parser = parent.parser;
        this.currentLevel = level;
    }

    public SsdTokenReader(@NonNull @UnknownKeyFor @Initialized BufferedCpReader reader) {
        this.parent = null;
        currentLevel = 0;
        this.name = new MultiPartName("");
        this.parser = new Parser<>("Ssd",new SsdParserSet(), reader);
    }

    public @NonNull @UnknownKeyFor @Initialized MultiPartName readerName() {
        return name;
    }

    /**
     * Clears the parsed parts of a line; full also drops the annotations, which a blank line
     * keeps.
     */
    private void reset(@UnknownKeyFor @NonNull @Initialized boolean full) {
        if (full)
            annotations.clear();

        currentLabel = null;
        currentOperation = null;
        currentValue = null;
        hasChildren = false;

        nextLevel = 0;
    }

    @Override
    @SideEffectFree
    public @NonNull @UnknownKeyFor @Initialized String toString() {
        return TextPrinter.forClass(getClass())
            .printValueLine(currentLevel)
            .printValueLine("hasParent",parent != null)
            .printValueLine("done",done)
            .printValueLine("children",hasChildren)
            .printKeyValueLine("nextLevel",nextLevel)
            .printKeyValueLine("label",currentLabel)
            .printKeyValueLine("op",currentOperation)
            .printKeyValueLine("value",currentValue)
            .done()
            .toString();
    }

    /**
     * Returns true when a line at this reader's level was read; false means this reader is
     * finished, at end of input or because a line sits below currentLevel. For example, "a = 5\n"
     * yields label a, op = and value 5, "a =\n" yields only a label and op and so opens a child
     * reader, and a lone "x\n" becomes a value.
     */
    public @UnknownKeyFor @NonNull @Initialized boolean next() {
        if (done)
            return false;

        reset(true);

        boolean startOfLine = true;
        boolean endOfLine = false;
        // Indentation columns counted so far on this line.
        int leadingWhiteSpace = 0;
        // Runs until the newline that ends a non-empty line, until the reader is done, or until
        // both the pushback queue and the parser are empty.
        for(@Nullable SsdToken nextToken; !done && !endOfLine && (!this.nextToken.isEmpty() || parser.hasMore());) {
            if (!this.nextToken.isEmpty())
                nextToken = this.nextToken.removeFirst();
            else
                nextToken = this.parser.next();

            if (!(nextToken instanceof SsdWhitespaceToken))
                startOfLine = false;

            if (nextToken instanceof @NonNull SsdWhitespaceToken ws) {
                String text = ws.text();
                for (int i = 0; i < text.length() && !endOfLine; i++) {
                    char ch = text.charAt(i);
                    if (ch == '\n') {
                        // A newline with nothing parsed is a blank line: start the line over
                        // without losing the annotations.
                        if (currentLabel == null && currentOperation == null && currentValue == null) {
                            reset(false);
                            startOfLine = true;
                            endOfLine = false;
                            leadingWhiteSpace = 0;
                        } else {
                            endOfLine = true;
                            // Whitespace after the newline belongs to the next line
                            if (i + 1 < text.length())
                                this.nextToken.addFirst(new SsdWhitespaceToken(text.substring(i + 1)));
                        }
                    } else if (startOfLine) {
                        // A tab counts as four columns of indentation
                        if (ch == '\t')
                            leadingWhiteSpace += 4;
                        else
                            leadingWhiteSpace++;
                        // The level is columns divided by four, rounded by MathUtil, so two tabs
                        // or eight spaces give level 2.
                        nextLevel = MathUtil.divideAndRound(leadingWhiteSpace, 4);
                    }
                }
            } else if (nextLevel < currentLevel) {
                // Dedent ends this reader; push the token back for the parent
                this.nextToken.addFirst(nextToken);
                // Rebuilds the indentation as nextLevel tabs, which count as 4 × nextLevel
                // columns, so the next reader of this queue computes the same level; level 0 needs
                // none.
                if (nextLevel > 0)
                    this.nextToken.addFirst(new SsdWhitespaceToken(StringUtil.stringOf(nextLevel, '\t')));
                // done stays set, so later calls return false at once and nextLevel keeps the
                // dedent level for doneWithChildReader.
                done = true;
                return false;
            } else if (nextToken instanceof SsdReferenceToken && currentLabel == null) {
                // Only the first reference becomes the label; a second one falls to the
                // typed-value branch, since a reference is also a typed value (see the move from
                // label to value below).
                currentLabel = (SsdReferenceToken) nextToken;
            } else if (nextToken instanceof SsdOperationToken) {
                // An operation must come before any value and may appear only once per line.
                if (currentOperation == null && currentValue == null)
                    currentOperation = (SsdOperationToken)nextToken;
                else
                    throw new IllegalStateException("Unexpected " + nextToken + " at " + this);
            } else if (nextToken instanceof SsdAnnotationToken) {
                // Annotations must come before the label and the operation on a line.
                if (currentOperation != null || currentLabel != null)
                    throw new IllegalStateException("Not expecting annotations at " + this);
                annotations.add((SsdAnnotationToken)nextToken);
            } else if (nextToken instanceof SsdTypedValueToken && currentValue == null) {
                currentValue = (SsdTypedValueToken<?>) nextToken;
            } else
                throw new IllegalStateException("Unexpected " + nextToken + " at " + this);
        }

        // Nothing was parsed and no input is left, so the reader ends without returning a line.
        if (currentLabel == null && currentOperation == null && currentValue == null && (done || !parser.hasMore())) {
            done = true;
            return false;
        }

        // A label and operation with no value open a nested block whose lines sit one level
        // deeper.
        if (currentLabel != null && currentOperation != null && currentValue == null) {
            nextLevel = currentLevel + 1;
            hasChildren = true;
        }
        else if (currentLabel != null && currentOperation == null && currentValue == null) {
            // A lone reference is a bare value, not a label.
            currentValue = currentLabel;
            currentLabel = null;
        }
        else
            if (currentValue == null)
                throw new IllegalStateException("Bad line at " + this);

        // Reached only when the line has a value or opens a child; any other line, such as an
        // operation alone, throws above.
        valueCount++;
        return true;
    }

    /**
     * Appends the label's value to this reader's name, or "#" plus valueCount for an unlabelled
     * line; for example, the third line read is "#3" if it has no label.
     */
    public @NonNull @UnknownKeyFor @Initialized MultiPartName getLabel() {
        if (currentLabel != null)
            return name.append(currentLabel.value());
        return name.append("#" + valueCount);
    }

    public @UnknownKeyFor @NonNull @Initialized boolean hasValue() {
        return currentValue != null;
    }

    /**
     * Only for lines where hasValue() is true; lines that open a child reader have no value.
     */
    public @NonNull @UnknownKeyFor @Initialized SsdTypedValueToken<?> getValueToken() {
        return CommonUtil.asNonNull(currentValue);
    }

    public @NonNull @UnknownKeyFor @Initialized Object getValue() {
        return CommonUtil.asNonNull(currentValue).value();
    }

    public @UnknownKeyFor @NonNull @Initialized boolean hasAnnotations() {
        return !annotations.isEmpty();
    }

    /**
     * Returns the live list, which the next call to next() clears.
     */
    public @NonNull @UnknownKeyFor @Initialized List<@UnknownKeyFor @NonNull @Initialized SsdAnnotationToken> annotations() {
        return annotations;
    }

    public @UnknownKeyFor @NonNull @Initialized boolean hasChildReader() {
        return hasChildren;
    }

    /**
     * The child's name extends this reader's name with the label's short name, and its level is
     * the nextLevel set by next(). It shares the parser, so it must be closed before this reader's
     * next() runs again.
     */
    public @NonNull @UnknownKeyFor @Initialized SsdTokenReader getChildReader() {
        assert(hasChildren);
        return new SsdTokenReader(this, name.append(getLabel().shortName()), this.nextLevel);
    }

    /**
     * Takes the tokens the child pushed back when it reached a shallower line. If that line is
     * also shallower than this reader, this reader is done too and keeps the level, so its own
     * parent can check it the same way.
     */
    private void doneWithChildReader(@NonNull @UnknownKeyFor @Initialized SsdTokenReader child) {
        this.nextToken.addAll(child.nextToken);
        if (child.nextLevel < currentLevel) {
            this.nextLevel = child.nextLevel;
            done = true;
        }
        hasChildren = false;
    }

    @Override
    public void close() {
        try {
            // Drains the remaining lines and closes each child reader so that its lines are
            // consumed as well.
            while(this.next()) {
                if (this.hasChildReader())
                    this.getChildReader().close();
            }
        } finally {
            // Runs in finally, so even when a line fails to parse the parent still gets the
            // pushed-back tokens, or the root's parser is closed.
            if (parent != null)
                parent.doneWithChildReader(this);
            else
                parser.close();
        }
    }
}
