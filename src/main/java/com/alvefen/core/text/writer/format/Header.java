package com.alvefen.core.text.writer.format;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.impl.ConsoleTextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.util.JavaStack;
import com.alvefen.core.util.StringUtil;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Create a header for what is being printed.
 * <p>
 * If no text is supplied, it uses the caller's stack entry.
 * <p>
 * On a TTY you get a grey bar with white text.  On a non-TTY you get the text
 * with a bar above/below it.
 *
 */
public class Header implements TextPrintable {
    private final @NonNull String text;
    
    /**
     * The text is entry 1 of a stack captured here, which the class comment describes as the
     * caller's entry.
     */
    public Header() {
        JavaStack stack = new JavaStack();
        text = stack.get(1).toString();
    }
    
    public Header(@NonNull String text) {
        this.text = text;
    }
    
    @Override
    public void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer,@NonNull Level level) {
        boolean isTty;
        int w;
        
        if (writer instanceof @NonNull ConsoleTextPrinter console) {
            isTty = console.isTty();
            
            // Every string indent on the printer narrows the bar so it fits inside the indented
            // area. For example, a console width of 100 with two indents of 4 gives 92.
            int indented = writer.formattersOfType(Indent.StringIndent.class)
                .mapToInt(Indent.StringIndent::indentAmount)
                .sum();
            w = console.consoleWidth(132) - indented;
        } else {
            // Printers other than the console are always treated as non-TTY, so they never receive
            // styling.
            isTty =false;
            w = 80;
        }
        // A line break goes out before either form of header.
        writer.println();

                
        // The style is started again before each of the three lines. The result is a blank bar,
        // the text padded to the full width, and an underlined blank bar.
        if (isTty) {
            writer.startStyle(ConsoleStyle.BgColor.grey)
                .startStyle(ConsoleStyle.FgColor.white)
                .startStyle(ConsoleStyle.Bold.on)
                .println(StringUtil.stringOf(w,' '))
                .startStyle(ConsoleStyle.BgColor.grey)
                .startStyle(ConsoleStyle.FgColor.white)
                .startStyle(ConsoleStyle.Bold.on)
                .println(StringUtil.rightPad(" " + text, w, ' '))
                .startStyle(ConsoleStyle.BgColor.grey)
                .startStyle(ConsoleStyle.FgColor.white)
                .startStyle(ConsoleStyle.Underline.on)
                .println(StringUtil.stringOf(w,' '))
                .println();
        } else {
            writer.println(StringUtil.stringOf(132,'='))
                .println(text)
                .println(StringUtil.stringOf(132,'-'))
                .println();
        }
    }
}
