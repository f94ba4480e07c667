/*
 * Records bytes through the inherited MutableByteArray writer and keeps a sorted map from byte
 * offset to a colour and label, then renders the content as a coloured hex dump. Callers call
 * annotate at the current write offset before writing the bytes it describes, and endAnnotation to
 * switch the bytes that follow back to the uncoloured mode. debug walks the buffer from one
 * annotated offset to the next, so each annotation covers the bytes up to the following key.
 * DebugByteWriterStream wraps an instance as a ByteWriterStream and passes writes, seeks,
 * annotations and debug output through to it.
 */
package com.alvefen.core.data;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.io.IOException;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DebugByteArray
        extends MutableByteArray
        implements Debuggable,
            DataAnnotationWriter {
    
    /**
     * Colour cycle handed out by annotate; only the first displayMode.maxModes entries are used,
     * which is all six in both display modes.
     */
    private final HexDump.Mode @NonNull[] modes = new HexDump.Mode[] {HexDump.Mode.blue, HexDump.Mode.yellow,
            HexDump.Mode.cyan, HexDump.Mode.magenta, HexDump.Mode.red, HexDump.Mode.green};
    
    /**
     * Keyed by byte offset and kept sorted so debug can find the next segment boundary with
     * higherKey; a second annotation at the same offset replaces the first.
     */
    private final @NonNull TreeMap<@NonNull Integer,@NonNull Annotation> annotations = new TreeMap<>();
    
    private final @NonNull DisplayMode displayMode;
    
    public DebugByteArray() {
        this(DisplayMode.byAnnotation);
    }
    
    public DebugByteArray(@NonNull DisplayMode displayMode) {
        this.displayMode = displayMode;
    }
    
    private static class Annotation {
        final HexDump.Mode mode;
        final String label;
        Annotation(HexDump.Mode mode, String label) {
            this.mode = mode;
            this.label = label;
        }
    }
    
    /**
     * modeIdx is the index of the next colour in modes; lastModeChange is the offset of the
     * previous annotate call and is used to decide when the cycle restarts.
     */
    private int modeIdx = 0;
    private int lastModeChange = 0;
    
    @Override
    public void endAnnotation() {
        // Stores a marker with the inactive mode and no label, so bytes from here up to the next
        // annotation are dumped uncoloured.
        annotations.put((int)getOffset(), new Annotation(HexDump.Mode.inactive, null));
    }
    
    @Override
    public void annotate(@NonNull String message) {
        // Restarts the colour cycle at blue once more than 16 bytes separate this annotation from
        // the previous one, unless the index is 1, meaning the previous annotation just took blue
        // and a restart would give blue twice in a row. E.g. annotations at 0, 4 and 40 get blue,
        // yellow, then blue again, since 40-4 is 36.
        if (getOffset()-lastModeChange>16 && modeIdx!=1)
            modeIdx=0;
        
        HexDump.Mode mode = modes[modeIdx];
        modeIdx++;
        if (modeIdx>=displayMode.maxModes)
            modeIdx=0;
        lastModeChange = (int)getOffset();
        // An empty message is stored as a null label, the same label an end marker carries.
        annotations.put((int)getOffset(), new Annotation(mode, message.isEmpty() ? null : message));
    }
    
    @Override
    public void debug(ActorContext ctx, FormattedText.FormattedTextWriter out, Level level)
            throws TypeConversionException {
        int pos = 0;
        int len = length();
        // Copies the whole content once so each segment can be handed to the hex writer as a slice
        // of one array.
        byte[] tmp = new byte[len];
        getBytes(0, tmp, 0, tmp.length);
        try (var hexOut = out.start(displayMode.hexDumpFormat)) {
            while (pos < len) {
                int nextPos = len;
                // If we have an annotation for the current position, that will determine the
                // mode and the label.
                @Nullable Annotation annotation = annotations.get(pos);
                HexDump.Mode mode;
                @Nullable String msg;
                if (annotation!=null) {
                    mode = annotation.mode;
                    msg = annotation.label;
                } else {
                    // Bytes before the first annotation have no map entry and are therefore shown
                    // inactive and unlabelled.
                    mode = HexDump.Mode.inactive;
                    msg = null;
                }
                // We only ever print the portion up to the next annotation, if there is one.
                // If there isn't one, we print the rest of the content.
                @Nullable Integer nextKey = annotations.higherKey(pos);
                if (nextKey!=null) {
                    nextPos = nextKey;
                }
                
                hexOut.write(mode, tmp, pos, nextPos-pos, msg);
                // In byAnnotation mode each segment ends its line, so every annotation starts a
                // fresh row; combined lets consecutive segments share rows.
                if (displayMode.closeLineOnAnnotation)
                    hexOut.closeLine();
                pos=nextPos;
            }
        }
    }
    
    public void clearAnnotations() {
        annotations.clear();
    }
    
    /**
     * Selects the hex dump format, whether each annotated segment ends the current line, and how
     * many colours the annotate cycle uses before wrapping.
     */
    public enum DisplayMode {
        combined(HexDump.format, false, 6),
        byAnnotation(HexDump.format, true, 6);
        
        DisplayMode(HexDump hexDumpFormat, boolean closeLineOnAnnotation, int maxModes) {
            this.hexDumpFormat = hexDumpFormat;
            this.closeLineOnAnnotation = closeLineOnAnnotation;
            this.maxModes = maxModes;
        }
        
        final boolean closeLineOnAnnotation;
        final HexDump hexDumpFormat;
        final int maxModes;
    }
    
    @Override
    public @NonNull DebugByteWriterStream openWriter() {
        return new DebugByteWriterStream(this);
    }
    
    /**
     * Stream facade over a DebugByteArray; it holds no resources of its own, so flush and close do
     * nothing and the array stays readable after close.
     */
    public static class DebugByteWriterStream
        implements ByteWriterStream,
            Debuggable,
            DataAnnotationWriter {
    
        private final @NonNull DebugByteArray byteArray;
    
        public DebugByteWriterStream() {
            this(new DebugByteArray());
        }
    
        public DebugByteWriterStream(@NonNull DebugByteArray byteArray) {
            this.byteArray = byteArray;
            // Puts the write cursor at the start, so writing through a reused array overwrites its
            // existing bytes from offset 0 instead of appending; the length is left as it was.
            this.byteArray.seek(0);
        }
    
        public @NonNull DebugByteArray byteArray() {
            return byteArray;
        }
    
        public int length() {
            return byteArray.length();
        }
    
        @Override
        public long getOffset() {
            return byteArray.getOffset();
        }
    
        @Override
        public void write(int b) {
            byteArray.write(b);
        }
    
        @Override
        public void write(byte @NonNull [] b, int offset, int len) throws IOException {
            byteArray.write(b, offset, len);
        }
    
        @Override
        public void seek(long position) throws IOException {
            // The backing array is int-indexed, so positions past Integer.MAX_VALUE are refused
            // before the narrowing cast could wrap them.
            if (position > Integer.MAX_VALUE) {
                throw new IOException("Cannot seek beyond " + Integer.MAX_VALUE);
            }
            byteArray.seek((int)position);
        }
    
        @Override
        public void annotate(@NonNull String message) {
            byteArray.annotate(message);
        }
    
        @Override
        public void endAnnotation() {
            byteArray.endAnnotation();
        }
    
    
        public void clearAnnotations() {
            byteArray.clearAnnotations();
        }
    
        @Override
        public void debug(ActorContext ctx, FormattedText.FormattedTextWriter out, Level level)
            throws TypeConversionException {
            byteArray.debug(ctx, out, level);
        }
    
        @Override
        public void flush() {}
    
        @Override
        public void close() {}
    }
    
    @SuppressWarnings("try")
    public static void main(@NonNull String[] args) {
        try (var ctx = ActorContext.toCommandLineContext()) {
            try (DebugByteWriterStream byteWriter = new DebugByteArray().openWriter()) {
                byteWriter.annotate("Start");
                byteWriter.writeFixedSizeInt(0xdeadbeef);
                byteWriter.annotate("(R)next integer");
                byteWriter.writeFixedSizeInt(1);
                byteWriter.annotate("Blah");
                byteWriter.writeFixedSizeInt(2);
                byteWriter.annotate("(Y)Yellow");
                byteWriter.writeFixedSizeInt(' ');
                byteWriter.writeFixedSizeInt('0');
                
                byteWriter.annotate("Normal");
                byteWriter.writeFixedSizeInt(3);
                byteWriter.annotate("Block of 37");
                for (int idx = 0; idx<37; idx++) {
                    byteWriter.write(idx);
                }
                byteWriter.annotate("Block of 42");
                for (int idx = 0; idx<42; idx++) {
                    byteWriter.write(idx);
                }
                byteWriter.annotate("Block of 52");
                for (int idx = 0; idx<52; idx++) {
                    byteWriter.write(idx);
                }
                byteWriter.annotate("Block of 62");
                for (int idx = 0; idx<62; idx++) {
                    byteWriter.write(idx);
                }
    
                // Overwrites the byte at offset 12 in place without adding an annotation, then
                // moves the cursor back to the end so the last annotation is placed after all
                // content.
                byteWriter.seek(12);
                byteWriter.write(28);
                byteWriter.seek(byteWriter.length());
                byteWriter.annotate("!End");
                byteWriter.debug(ctx, ctx.stdout(), Level.INFO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
