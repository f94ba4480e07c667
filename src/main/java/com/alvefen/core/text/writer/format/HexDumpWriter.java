/*
 * Renders bytes written to it as a hex dump on a parent TextPrinter, sixteen bytes per line. Each
 * write path stores bytes in a sixteen-byte line buffer and prints the line once it fills;
 * println, close and whole-array writes flush a partial line. A printed line shows its starting
 * offset, the hex values and a printable-character column, with lines alternating black and grey.
 * Labels and offset changes arrive through control or the public setters, and instances are made
 * only by the factory.
 */
package com.alvefen.core.text.writer.format;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.ByteWriterControl;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterWriterFactory;
import com.alvefen.core.text.writer.spi.TextPrinterSpi;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.util.Wrapper;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Creates a hex dump.
 *
 */
public class HexDumpWriter implements ByteWriter,Wrapper {
    private final @NonNull TextPrinter parent;
    /**
     * Every write path prints as soon as lineLen reaches 16, so the index used to store a byte
     * stays within 0 to 15.
     */
    private byte[] buffer = new byte[16];
    private boolean odd = true;
    /**
     * Read only when a line is printed, then advanced by that line's byte count, so a new value
     * set here also labels bytes already buffered.
     */
    private int position = 0;
    private int lineLen = 0;
    
    private HexDumpWriter(@NonNull TextPrinter parent) {
        this.parent = parent;
    }
    
    @Override
    public <T> @Nullable T unwrap(@NonNull Class<T> wrapperType) {
        return Wrapper.unwrap(wrapperType, parent);
    }
    
    @Override
    public boolean control(@NonNull ByteWriterControl control) {
        // Label and position controls are handled here; any other control returns false.
        if (control instanceof ByteWriterControl.@NonNull ByteWriterLabel label) {
            printLabel(label.label());
            return true;
        } else if (control instanceof ByteWriterControl.@NonNull ByteWriterPosition pos) {
            setPosition(pos.position());
            return true;
        } else {
            return false;
        }
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
    
    /**
     * Pending bytes are printed first so the label never splits a line, then a blank line and an
     * underlined label follow.
     */
    public void printLabel(@NonNull String label) {
        println();
        parent.println()
            .startStyle(ConsoleStyle.Underline.on)
            .println(label);
    }
    
    private void printLine() {
        int len = lineLen;
        lineLen = 0;
        
        if (odd) {
            parent.startStyle(ConsoleStyle.FgColor.black);
        } else {
            parent.startStyle(ConsoleStyle.FgColor.grey);
        }
        odd = !odd;

        // For example position 16 prints "0010:"; the width of four is a minimum, so larger
        // offsets print more digits.
        parent.print(String.format("%04x:",position));
        for (int idx = 0;idx<16;idx++) {
            // Short final lines are padded with three spaces per missing byte so the character
            // column stays aligned.
            if (idx < len) {
                parent.print(String.format(" %02x",((int)buffer[idx])&0xff));
            } else {
                parent.print("   ");
            }
        }
        parent.print(" : ");
        for (int idx = 0;idx<len;idx++) {
            // Negative bytes widen to chars of 0xff80 and above, so they print as dots along with
            // 0x7f and control characters, while 0x41 prints as A.
            char ch = (char)buffer[idx];
            if ((ch < 0x7f) && !Character.isISOControl(ch)) {
                parent.print(Character.toString(ch));
            } else {
                parent.print(".");
            }
        }
        parent.println();
        position += len;
    }

    public void println() {
        if (lineLen>0) {
            printLine();
        }
    }
    @Override
    public void write(byte value) {
        buffer[lineLen++] = value;
        if (lineLen == 16) {
            printLine();
        }
    }
    
    @Override
    public void write(byte @NonNull [] values,int offset,int len) {
        for (int idx = 0;idx<len;idx++) {
            buffer[lineLen++] = values[offset+idx];
            if (lineLen == 16) {
                printLine();
            }
        }
    }
    
    @Override
    public void write(@NonNull ByteArray data) {
        // Flushing before and after makes the array start on its own line and ensures its last
        // partial line is printed.
        println();
        try (ByteReader r = data.openReader();) {
            while (r.hasMore()) {
                buffer[lineLen++] = r.read();
                if (lineLen == 16) {
                    printLine();
                }
            }
        }
        println();
    }

    @Override
    public void close() {
        // Only the buffered line is flushed; the parent printer is left open.
        if (lineLen > 0) {
            printLine();
        }
    }
    
    public static final void printLabel(@NonNull ByteWriter out,@NonNull String label) {
        // Does nothing when the writer does not wrap a HexDumpWriter.
        HexDumpWriter hexDumpWriter = Wrapper.unwrap(HexDumpWriter.class, out);
        if (hexDumpWriter != null) {
            hexDumpWriter.printLabel(label);
        }       
    }
    
    public static final TextPrinterWriterFactory<HexDumpWriter> factory = new TextPrinterWriterFactory<>() {
        @Override
        public @NonNull HexDumpWriter open(@NonNull ActorContext ctx,@NonNull TextPrinterSpi spi) {
            return new HexDumpWriter(spi.textPrinter());
        }
    };
}
