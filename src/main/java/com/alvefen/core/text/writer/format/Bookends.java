package com.alvefen.core.text.writer.format;

import com.alvefen.core.text.writer.spi.TextPrinterSpi;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Add arbitrary leading and trailing text to the output which was passed down to the SPI layer.
 * <p>
 * In many circumstances, you want to attach text after all other formatted output, such as adding
 * a '"' at the end of the resulting line.
 * <p>
 * Doing this as a simple standard format doesn't work, as subsequent formats down or up the stack could
 * generate more output, which would need to be added before the '"' character.  
 *  
 */
public class Bookends implements TextFormat {
    private final @NonNull String start;
    private final @NonNull String end;
    
    public Bookends(@NonNull String start,@NonNull String end) {
        this.start = start;
        this.end = end;
    }
    
    @Override
    @SideEffectFree
    public @NonNull String toString() {
        // Start and end are joined with no separator, so start "<" and end ">" show as
        // "Bookends[<>]".
        return "Bookends[" + start + end + "]";
    }
    
    /**
     * At the start of a line the start text is written raw; at any other call the end text is
     * written raw instead, so one instance supplies both ends.
     */
    public void format(@NonNull TextPrinterSpi spi,boolean startOfLine) {
        if (startOfLine) {
            spi.writeRaw(start);
        } else {
            spi.writeRaw(end);
        }
    }
}
