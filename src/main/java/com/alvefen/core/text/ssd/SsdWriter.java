/*
 * Writes values as nested arrays and objects of indented text to a TextPrinter, with keys in
 * objects, # comment blocks, base64url byte blocks and escaped quoted strings. A root writer comes
 * from one of the two factories, and writeObject or writeArray return a child writer that shares
 * the parent's printer and flags. While a child is open it is the parent's activeChild, so the
 * parent rejects prints and close until the child is closed with done() or close(). Calls must
 * therefore nest like the output they produce. Colours are applied only when the root is opened on
 * a ConsoleTextPrinter that is a tty.
 */
package com.alvefen.core.text.ssd;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.text.writer.TextPrinterWriterFactory;
import com.alvefen.core.text.writer.format.Header;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.impl.ConsoleTextPrinter;
import com.alvefen.core.text.writer.impl.StringTextPrinter;
import com.alvefen.core.text.writer.spi.TextPrinterSpi;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.text.writer.style.TextStyle;
import com.alvefen.core.type.NullValue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SsdWriter implements TextValueWriter {
    /**
     * Single-bit masks combined in flags and each tested with IntFlags.areAllFlagsSet; the factory
     * sets only FLAG_STYLIZE.
     */
    private static final int FLAG_STYLIZE = 1;
    private static final int FLAG_USE_PREFIX = 2;
    private static final int FLAG_USE_COMMAS = 4;


    private final @NonNull ActorContext ctx;
    private final @NonNull TextPrinter writer;
    private final @NonNull SsdFormat ssdFormat;
    /**
     * Copied to each child at construction, so a whole tree shares the root's settings.
     */
    private int flags;
    private final @Nullable SsdWriter parent;
    /**
     * True until the first entry is printed; it decides whether startPrint opens the indent or
     * writes a separator, and whether close must end the indent.
     */
    private boolean first = true;
    private boolean closed = false;
    /**
     * Set by a child's constructor and cleared by that child's close; non-null blocks printing
     * here.
     */
    private @Nullable SsdWriter activeChild = null;
    /**
     * Counter for generated object keys, per writer; the first generated key is _value1.
     */
    private int anonymousKeyIndex = 0;
    /**
     * Nothing in this class changes it, so surrogate chars in strings are always escaped.
     */
    private boolean escapeUnicode = true;
    /**
     * Pending comment, printed before the next entry and then cleared.
     */
    private @Nullable String doc;

    /**
     * Root writer: it has no parent, so its entries are not indented and close ends with a
     * newline.
     */
    private SsdWriter(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull SsdFormat ssdFormat, int flags) {
        this.parent = null;
        this.ctx = ctx;
        this.writer = writer;
        this.ssdFormat = ssdFormat;
        this.flags = flags;
        if (IntFlags.areAllFlagsSet(flags, FLAG_USE_PREFIX))
            writer.print(ssdFormat.prefix);
    }

    /**
     * Registers itself as the parent's active child before anything is printed, so the parent is
     * locked from this point.
     */
    private SsdWriter(@NonNull SsdWriter parent, @NonNull SsdFormat ssdFormat) {
        this.parent = parent;
        parent.activeChild = this;
        this.ctx = parent.ctx;
        this.writer = parent.writer;
        this.ssdFormat = ssdFormat;
        this.flags = parent.flags;
        if (IntFlags.areAllFlagsSet(flags,FLAG_USE_PREFIX))
            writer.print(ssdFormat.prefix);
    }

    /**
     * Ends the current line, then pushes it out if the printer is a stream.
     */
    public @NonNull SsdWriter flushEntry() {
        writer.println();
        flush();
        return this;
    }

    @Override
    public void flush() {
        // Only stream printers buffer; other printers are left as they are.
        if (writer instanceof TextPrinterStream) {
            ((TextPrinterStream) writer).flush();
        }
    }

    /**
     * Runs before every entry: it checks state, writes the separator or opening indent, then any
     * pending documentation.
     */
    private void startPrint() {
        if (closed)
            throw new IllegalStateException("Cannot print as we are closed");
        if (activeChild != null)
            throw new IllegalStateException("Cannot print as there is an active child");
        if (first) {
            // A child's first entry goes on a new line under an indent, which close ends; root
            // entries are not indented.
            if (parent != null) {
                writer.println();
                writer.startFormat(Indent.format);
            }
            first = false;
        } else {
            // Later entries end the previous line, with a comma only if FLAG_USE_COMMAS is set.
            if (IntFlags.areAllFlagsSet(flags,FLAG_USE_COMMAS))
                writer.println(",");
            else
                writer.println();
        }

        // Printed after the separator so the comment sits right above the entry. For "a\n\n\nb"
        // the split gives a, empty, empty, b, so the lines are "#", "# a", "# ", "# ", "# b", "#".
        String doc = this.doc;
        if (doc != null && !doc.isBlank()) {
            writer.println();
            if (IntFlags.areAllFlagsSet(flags, FLAG_STYLIZE)) {
                writer.startStyle(ConsoleStyle.FgColor.white).println("#");
                for (String line : doc.split("\\n"))
                    writer.startStyle(ConsoleStyle.FgColor.white).println("# " + line);
                writer.startStyle(ConsoleStyle.FgColor.white).println("#");
            } else {
                writer.println("#");
                for (String line : doc.split("\\n"))
                    writer.println("# " + line);
                writer.println("#");
            }
            // Cleared so the comment is attached to one entry only.
            this.doc = null;
        }
    }

    @Override
    public void close() {
        // Repeated close calls do nothing once closed is set.
        if (!closed) {
            if (activeChild != null)
                throw new IllegalStateException("Cannot close as there is an active child.");
            closed = true;
            // The indent was opened only if an entry was printed, so an empty child ends no
            // format.
            if (!first) {
                writer.println();
                if (parent != null) {
                    writer.endFormat();
                }
            }
            if (IntFlags.areAllFlagsSet(flags, FLAG_USE_PREFIX))
                writer.print(ssdFormat.suffix);
            // The root finishes its output line; a child instead unlocks its parent.
            if (parent == null)
                writer.println();
            else
                parent.activeChild = null;
        }
    }

    /**
     * Returns the parent for chaining; on the root it still closes before throwing.
     */
    public @NonNull SsdWriter done() {
        close();
        if (parent != null)
            return parent;
        throw new IllegalStateException("No parent to return");
    }

    /**
     * Each constant is both the factory for a root writer and the shape of a nested one; usesKeys
     * decides whether writeKey prints anything.
     */
    private enum SsdFormat implements TextPrinterWriterFactory<SsdWriter> {
        ssdArray("[","]", false),
        ssdObject("{","}",true);
        final @NonNull String prefix, suffix;
        final boolean usesKeys;
        SsdFormat(@NonNull String prefix, @NonNull String suffix, boolean usesKeys) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.usesKeys = usesKeys;
        }

        @Override
        public SsdWriter open(ActorContext ctx, TextPrinterSpi printerSpi) {
            int flags = 0;
            // Styling is turned on only for a tty console, so string output carries no style.
            if (printerSpi.textPrinter() instanceof ConsoleTextPrinter) {
                @NonNull ConsoleTextPrinter con = (ConsoleTextPrinter) printerSpi.textPrinter();
                if (con.isTty())
                    flags |= FLAG_STYLIZE;
            }
            return new SsdWriter(ctx,printerSpi.textPrinter(),this,flags);
        }
    }

    public static @NonNull TextPrinterWriterFactory<SsdWriter> ssdArray() {
        return SsdFormat.ssdArray;
    }

    public static @NonNull TextPrinterWriterFactory<SsdWriter> ssdObject() {
        return SsdFormat.ssdObject;
    }

    /**
     * In an array the key is dropped. In an object a null key gets a generated name: the first two
     * are _value1 and _value2, since the counter is incremented before use.
     */
    private void writeKey(@Nullable Object key) {
        if (ssdFormat.usesKeys) {
            if (key != null)
                writeObject(new MultiPartName(key.toString()), ConsoleStyle.key);
            else
                writeObject(new MultiPartName("_value" + ++anonymousKeyIndex), ConsoleStyle.key);
            writer.print(": ");
        }
    }

    /**
     * Branch order matters: BigDecimal is tested before Number so 1E+3 prints as 1000 through
     * toPlainString.
     */
    private void writeObject(@Nullable Object obj, @NonNull TextStyle style) {
        boolean stylize = IntFlags.areAllFlagsSet(flags, FLAG_STYLIZE);
        if (!stylize)
            style = TextStyle.noop;
        // NullValue is printed like a Java null.
        if (obj == null || obj instanceof NullValue) {
            writer.startStyle(style).print("null").endStyle();
        } else {
            if (obj instanceof MultiPartName) {
                writer.startStyle(style).print(((MultiPartName)obj).toString()).endStyle();
            } else if (obj instanceof Boolean) {
                // Lower-cased so true prints as true, not a capitalised form.
                writer.startStyle(style).print(((Boolean)obj).toString().toLowerCase()).endStyle();
            } else if (obj instanceof BigDecimal) {
                writer.startStyle(style).print(((BigDecimal)obj).toPlainString()).endStyle();
            } else if (obj instanceof Number) {
                writer.startStyle(style).print(((Number)obj).toString()).endStyle();
            } else if (obj instanceof ByteArray) {
                // Bytes become a multi-line b64url'...' block under its own indent.
                writer.startStyle(style).println("b64url'").endStyle().startFormat(Indent.format);
                // Emit the base64url text in lines of at most 80 characters
                int read;
                String text = ((ByteArray)obj).read(TextCodec.base64url);
                // Emits the text in lines of at most 80: 170 chars give lines of 80, 80 and 10.
                // Empty bytes give only the opening and closing lines.
                while (!text.isEmpty()) {
                    read = Math.min(80,text.length());
                    writer.println(text.substring(0,read));
                    text = text.substring(read);
                }
                writer.startStyle(style).println("'").endStyle().endFormat();
            } else {
                // The quotes are printed outside the style so only the content is coloured.
                writer.print("\"").startStyle(style);
                @NonNull String str = obj.toString();
                @NonNull StringBuilder sb = new StringBuilder(str.length());
                // Iterates UTF-16 chars, so a supplementary character arrives as two surrogates,
                // each escaped on its own when escapeUnicode is set.
                for (char ch : str.toCharArray()) {
                    if (ch=='\n') {
                        sb.append("\\n");
                    } else if (ch=='"') {
                        sb.append("\\\"");
                    } else if (ch=='\\') {
                        // SsdReader unescapes the text, then expands it again as a format string,
                        // so one backslash is written as four.
                        sb.append("\\\\\\\\");
                    } else if (ch=='$' || ch=='@') {
                        // For the same reason a dollar or an at sign is written after two
                        // backslashes, so it starts no variable or annotation.
                        sb.append("\\\\").append(ch);
                    } else if (Character.isISOControl(ch)) {
                        sb.append(String.format("\\u%04X", (int) ch));
                    } else if (escapeUnicode && (Character.isHighSurrogate(ch)||Character.isLowSurrogate(ch))) {
                        sb.append(String.format("\\u%04X", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                }
                writer.print(sb.toString());
                writer.endStyle().print("\"");
            }
        }
    }

    /**
     * Through writeKey, an array drops the key, while an object given a null key uses a generated
     * one.
     */
    @Override
    public void writeKeyValue(@NonNull ActorContext ctx, @Nullable Object key, @Nullable Object value) {
        startPrint();
        writeKey(key);
        writeObject(value, ConsoleStyle.value);
    }

    @Override
    public void writeValue(@NonNull ActorContext ctx, @Nullable Object value) {
        startPrint();
        writeObject(value, ConsoleStyle.value);
    }

    /**
     * Chaining form of writeValue using this writer's own context.
     */
    public @NonNull SsdWriter printValueLine(@Nullable Object value) {
        writeValue(ctx, value);
        return this;
    }

    public @NonNull SsdWriter printKeyValueLine(@Nullable Object key, @Nullable Object value) {
        writeKeyValue(ctx, key, value);
        return this;
    }

    /**
     * Prints the key and returns the child; this writer stays locked until that child is closed.
     */
    @Override
    public @NonNull SsdWriter writeObject(@NonNull String key) {
        startPrint();
        writeKey(key);
        return new SsdWriter(this,SsdFormat.ssdObject);
    }

    @Override
    public @NonNull SsdWriter writeArray(@NonNull String key) {
        startPrint();
        writeKey(key);
        return new SsdWriter(this,SsdFormat.ssdArray);
    }

    /**
     * In an object this child gets a generated key; in an array it has none.
     */
    @Override
    public @NonNull SsdWriter writeObject() {
        startPrint();
        writeKey(null);
        return new SsdWriter(this,SsdFormat.ssdObject);
    }

    @Override
    public @NonNull SsdWriter writeArray() {
        startPrint();
        writeKey(null);
        return new SsdWriter(this,SsdFormat.ssdArray);
    }

    /**
     * Replaces any comment not yet printed.
     */
    @Override
    public void setDocumentation(@Nullable String doc) {
        this.doc = doc;
    }

    public @NonNull SsdWriter addDocumentation(@Nullable String doc) {
        this.doc = doc;
        return this;
    }

    /**
     * Demo: writes the same tree to the console and to a string, then reads the string back with
     * SsdReader, once to the console and once into a map.
     */
    public static void main(@NonNull String @NonNull [] parms) {
        ActorContext ctx = ActorContext.staticContext();

        try (ConsoleTextPrinter stdout = new ConsoleTextPrinter(ctx,true)) {
            try (SsdWriter json = stdout.open(SsdWriter.ssdObject())) {
                json.writeObject("Person")
                        .printKeyValueLine("name", "Alex")
                        .addDocumentation("Here is my documentation\n\n\nIs it okay?")
                        .printKeyValueLine("age", 51.2)
                        .printKeyValueLine("fun", true)
                        .done()
                        .writeArray("Stats")
                        .printKeyValueLine(null, 1)
                        .printKeyValueLine(null, 2)
                        .printKeyValueLine(null, 3)
                        .done()
                        .writeArray("emptyArray")
                        .flushEntry()
                        .done()
                        .writeObject("emptyObject")
                        .done();
            }
            @NonNull StringTextPrinter strWriter = new StringTextPrinter(ctx);
            try (SsdWriter json = strWriter.open(SsdWriter.ssdObject())) {
                json.writeObject("Person")
                        .printKeyValueLine("name", "Alex")
                        .addDocumentation("Here is my documentation\n\n\nIs it okay?")
                        .printKeyValueLine("age", 51.2)
                        .printKeyValueLine("fun", true)
                        .done()
                        .writeArray("Stats")
                        .printKeyValueLine(null, 1)
                        .printKeyValueLine(null, 2)
                        .printKeyValueLine(null, 3)
                        .done()
                        .writeArray("emptyArray")
                        .flushEntry()
                        .done()
                        .writeObject("emptyObject")
                        .done();
            }
            stdout.println(new Header("Read Back"));
            @NonNull Map<MultiPartName,Object> map = new LinkedHashMap<>();
            // The text is read twice, with a new reader each time, once for the console and once
            // for the map.
            try (SsdReader reader = new SsdReader(ctx,BufferedCpReader.valueOf(strWriter.done(),80))) {
                reader.write(ctx,stdout);
            }
            try (SsdReader reader = new SsdReader(ctx,BufferedCpReader.valueOf(strWriter.done(),80))) {
                reader.write(ctx,map);
            }
            stdout.println(new Header("Read Back into Map"));
            // Entries come out in the order the reader inserted them, since the map is a
            // LinkedHashMap.
            for (Map.Entry<MultiPartName,Object> entry : map.entrySet()) {
                stdout.printKeyValueLine(entry);
            }
        }
    }
}
