/*
 * Turns print calls into lines of output, wrapping each line in the active formats and styles and
 * leaving the actual character output to a subclass through the abstract write methods. A line
 * opens lazily on the first write: startWrite applies every format and then every style in
 * insertion order, and endWrite closes them in reverse before writing the end of line. Styles,
 * formats and writers reach the printer through a private TextPrinterSpi, so their state changes
 * go through the same checks as direct calls. done() ends a value, and the empty flag tracks
 * whether that value has written any line yet.
 */
package com.alvefen.core.text.writer;

import com.alvefen.core.io.MimeType;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.format.TextFormat;
import com.alvefen.core.text.writer.format.TextFormatFactory;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.spi.TextPrinterSpi;
import com.alvefen.core.text.writer.style.TextStyle;
import com.alvefen.core.text.writer.style.TextStyleFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.stream.Stream;

import org.checkerframework.checker.initialization.qual.UnknownInitialization;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class TextPrinterBase implements TextPrinter {

    /**
     * Handed to every printable and writer factory that this printer drives.
     */
    protected final @NonNull ActorContext ctx;

    /**
     * Kept in step with activeStylesSet: every style in this list has its styleKey in the set, and
     * the list order is the order in which styles are started.
     */
    private final @NonNull LinkedList<@NonNull TextStyle> activeStylesList = new LinkedList<>();
    private final @NonNull HashSet<@NonNull Object> activeStylesSet = new HashSet<>();
    /**
     * Applied first to last when a line opens and last to first when it closes, so they nest
     * around the styles.
     */
    private final @NonNull LinkedList<@NonNull TextFormat> formatters = new LinkedList<>();
    private final @NonNull TextPrinterSpi spi;

    /**
     * True until the first line of the current value opens, and set back to true by done().
     */
    private @NonNull boolean empty = true;
    /**
     * Whether startWrite has opened a line that endWrite has not yet closed; style and format
     * changes depend on it.
     */
    private @NonNull boolean lineStarted = false;
    protected @NonNull MimeType mimeType;


    public TextPrinterBase(
            @NonNull ActorContext ctx,
            @NonNull MimeType mimeType) {
        super();
        this.ctx = ctx;
        this.mimeType = mimeType;
        // Styles, formats and writers receive this object rather than the printer, so their calls
        // land on the same private state and checks.
        spi = new TextPrinterSpi() {
            @Override
            public @NonNull TextPrinterBase textPrinter() {
                return TextPrinterBase.this;
            }
            @Override
            public void startWrite() {
                TextPrinterBase.this.startWrite();
            }
            @Override
            public void endWrite() {
                TextPrinterBase.this.endWrite();
            }
            @Override
            public void writeRaw(@NonNull String text) {
                TextPrinterBase.this.writeRaw(text);
            }
            @Override
            public void writeNewLine() {
                TextPrinterBase.this.writeNewline();

            }
            @Override
            public void writeControlChars(byte @NonNull [] data, int offset, int len) {
                TextPrinterBase.this.writeControlChars(data, offset, len);
            }
            @Override
            public @NonNull MimeType mimeType() {
                // The constructor parameter shadows the field here, so this returns the value
                // captured at construction.
                return mimeType;
            }
            @Override
            public @Nullable TextStyle lastStyle() {
                return activeStylesList.peekLast();
            }
            @Override
            public void addStyle(@NonNull TextStyle style) {
                doStartStyle(style);
            }

            @Override
            public void endStyle() {
                TextPrinterBase.this.endStyle();
            }
        };
    }

    public @NonNull boolean isEmpty() {
        return empty;
    }

    @Override
    public <W> @NonNull W open(@NonNull TextPrinterWriterFactory<W> factory) {
        return factory.open(ctx, spi);
    }

    private void doStartStyle(@NonNull TextStyle style) {
        // Duplicates are detected by styleKey, not by the style object, so two distinct styles
        // with the same key are rejected.
        if (!activeStylesSet.add(style.styleKey()))
            throw new IllegalStateException("Duplicate style: " + style.styleKey() + " : " + style);
        activeStylesList.add(style);
        // With no open line the style is only recorded, and startWrite starts it when the next
        // line opens.
        if (lineStarted)
            style.start(spi);
    }

    @Override
    public @NonNull TextPrinter startStyle(@NonNull TextStyle style) {
        // The style registers itself through the spi; the spi's addStyle leads to doStartStyle,
        // which does the duplicate check.
        style.addToPrinter(spi);
        return this;
    }

    @Override
    public @NonNull TextPrinter style(@NonNull TextStyleFactory styleFactory) {
        return startStyle(styleFactory.style(this.spi));
    }

    @Override
    public @NonNull TextPrinter endStyle() {
        if(activeStylesList.isEmpty()) {
            throw new IllegalStateException("No active styles");
        }
        // Styles close in stack order: the most recently added one is removed first.
        @NonNull TextStyle style = activeStylesList.removeLast();
        activeStylesSet.remove(style.styleKey());
        // A style ended between lines was never started on the current line, so it needs no
        // closing output.
        if(lineStarted) {
            style.end(spi);
        }
        return this;
    }

    @Override
    public <T> @NonNull Stream<T> formattersOfType(@NonNull Class<T> type) {
        return formatters
                .stream()
                .filter(type::isInstance)
                .map(type::cast);
    }

    @Override
    public @NonNull TextPrinter startFormat(@UnknownInitialization TextPrinterBase this, @NonNull TextFormat format) {
        // Formats are applied only at line start and end, so the list may change only while no
        // line is open.
        if(lineStarted)
            throw new IllegalStateException("You must end a line before removing formatters");
        formatters.add(format);
        return this;
    }

    @Override
    public @NonNull TextPrinter startFormat(@NonNull TextFormatFactory formatFactory) {
        return startFormat(formatFactory.formatter(spi));
    }

    @Override
    public @NonNull TextPrinter endFormat() {
        if(lineStarted)
            throw new IllegalStateException("You must end a line before removing formatters");
        // LinkedList.removeLast throws NoSuchElementException when no format is active.
        formatters.removeLast();
        return this;
    }

    @Override
    public @NonNull TextPrinter println() {
        // Opens and closes a line with no text, so even an empty line gets its formats, styles and
        // end of line.
        startWrite();
        endWrite();
        return this;
    }

    @Override
    public @NonNull TextPrinter endLine() {
        // Does nothing when no line is open.
        endWrite();
        return this;
    }

    @Override
    public @NonNull TextPrinter print(@NonNull String text) {
        // Opens a line if needed but leaves it open, so several prints share one line.
        startWrite();
        writeRaw(text);
        return this;
    }

    @Override
    public @NonNull TextPrinter print(@NonNull Level level, @NonNull TextPrintable writable) {
        // Passes this printer, so the printable's own calls go through the same line and style
        // handling.
        writable.print(ctx, this, level);
        return this;
    }

    @Override
    public <P> @NonNull TextPrinter print(
            @NonNull Level level,
            @NonNull ParameterizedTextPrintable<P> writable,
            @NonNull P value) {
        writable.print(ctx, this, level, value);
        return this;
    }

    protected abstract void writeControlChars(byte @NonNull [] data, int offset, int len);

    protected abstract void writeRaw(@NonNull String text);

    protected abstract void writeNewline();

    protected abstract void writeEndOfLine();

    protected void writeObject(@Nullable Object value) {
        // Objects.toString writes "null" for a null value.
        writeRaw(Objects.toString(value));
    }

    /**
     * Called once per value, when its first line opens, with true if nothing has been written
     * since construction or the last done().
     */
    protected void handleStartNewValue(@NonNull boolean isEmpty) {}

    @Override
    public @NonNull Object done() {
        // The line is closed before the suffix, so the suffix never lands inside the styled text.
        endWrite();
        writeSuffix(isEmpty());
        // Resetting the flag makes the next value see isEmpty() as true again.
        empty = true;
        return this;
    }

    protected void writeSuffix(@NonNull boolean isEmpty) {}

    /**
     * Calls while a line is already open do nothing, so repeated prints do not restart formats or
     * styles.
     */
    protected final void startWrite() {
        if(!lineStarted) {
            lineStarted = true;
            // Called before empty is cleared so the hook can still tell whether this is the first
            // line of the value.
            handleStartNewValue(isEmpty());
            empty = false;
            if(!formatters.isEmpty()) {
                for(TextFormat format: formatters) {
                    format.format(spi, true);
                }
            }
            if(!activeStylesList.isEmpty()) {
                for(TextStyle style: activeStylesList) {
                    style.start(spi);
                }
            }
        }
    }

    protected final void endWrite() {
        if(lineStarted) {
            // The descending iterator closes the newest style first, mirroring the order in
            // startWrite.
            @NonNull Iterator<@NonNull TextStyle> styles = activeStylesList.descendingIterator();
            while (styles.hasNext()) {
                @NonNull TextStyle style = styles.next();
                // A style whose end returns false is dropped from both the list and the set. For
                // example, with styles [A, B] where B returns false, only A restarts on the next
                // line.
                if (!style.end(spi)) {
                    styles.remove();
                    activeStylesSet.remove(style.styleKey());
                }
            }
            @NonNull Iterator<@NonNull TextFormat> formats = formatters.descendingIterator();
            while(formats.hasNext()) {
                @NonNull TextFormat format = formats.next();
                format.format(spi, false);
            }
            // The subclass writes the end of line only after every style and format has closed.
            writeEndOfLine();
            // Cleared last, so a later startWrite re-applies the remaining formats and styles.
            lineStarted = false;
        }
    }
}
