/*
 * Creates FormattedTextWriters aimed at an ANSI terminal, plus a helper that prints an inline
 * image escape to standard output. Its single instance, format, installs the Jansi console hooks
 * once and prebuilds a table of escape strings keyed by color and style names. Every writer it
 * creates gets that table merged into its properties.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;

import java.io.IOException;
import java.util.Base64;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

public class ConsoleText implements WriterFactory<FormattedText.FormattedTextWriter> {
    public static final @NonNull ConsoleText format = new ConsoleText();
    private final @NonNull PropertySet ansiProperties;

    private ConsoleText() {
        ActorContext ctx = ActorContext.staticContext();
        ansiProperties = new PropertySet();
        // Set before systemInstall so the setting is already in place when Jansi installs its
        // streams.
        System.setProperty("jansi.passthrough", "true");
        AnsiConsole.systemInstall();
        MultiPartName c = new MultiPartName("Writer");
        MultiPartName key = new MultiPartName(c, "fg");
        // Keys are built from Writer, fg and the lowercased enum name, each mapped to the escape
        // text for that foreground color. The bg and style loops below follow the same pattern.
        for (Ansi.Color color : Ansi.Color.values()) {
            ansiProperties.setProperty(ctx, new MultiPartName(key, color.name().toLowerCase()), new Ansi().fg(color).toString());
        }
        key = new MultiPartName(c, "bg");
        for (Ansi.Color color : Ansi.Color.values()) {
            ansiProperties.setProperty(ctx, new MultiPartName(key, color.name().toLowerCase()), new Ansi().bg(color).toString());
        }
        key = new MultiPartName(c, "style");
        for (Ansi.Attribute attr : Ansi.Attribute.values()) {
            ansiProperties.setProperty(ctx, new MultiPartName(key, attr.name().toLowerCase()), new Ansi().a(attr).toString());
        }
        // An extra alias under the style prefix, written after the loop, mapping bold to the
        // bold-intensity attribute.
        ansiProperties.setProperty(ctx, new MultiPartName(key, "bold"), new Ansi().a(Ansi.Attribute.INTENSITY_BOLD).toString());
    }

    public FormattedText.@NonNull FormattedTextWriter newTextWriter(
            @NonNull ActorContext ctx,
            @NonNull BufferWriter writer) {
        // Starts from a copy of the context's properties with no formatters; the ANSI table is
        // added in the overload below.
        PropertySet ps = new PropertySet()
            .addAll(ctx.properties());
        return newTextWriter(ctx, writer, BufferFormatter.BufferFormatters.empty, ps);
    }

    @Override
    public FormattedText.@NonNull FormattedTextWriter newTextWriter(
            @NonNull ActorContext ctx,
            @NonNull BufferWriter writer,
            BufferFormatter.@NonNull BufferFormatters formatter,
            @NonNull PropertySet properties) {
        PropertySet ps = new PropertySet();
        ps.addAll(properties);
        // The ANSI table goes into a fresh set, after the caller's properties.
        ps.addAll(ansiProperties);
        return new FormattedText.FormattedTextWriter(ctx, writer, formatter, ps);
    }

    public static void displayImage(@NonNull ByteArray imgData) throws IOException {
        // size is the image's byte count; the iTerm2 sequence ends with BEL.
        byte[] enc = Base64.getEncoder().encode(imgData.getBytes());

        MutableByteArray toWrite = new MutableByteArray();
        toWrite.write(0x1b);
        toWrite.write(("]1337;File=size="+imgData.length()+";inline=1:").getBytes());
        toWrite.write(enc);
        toWrite.write(0x07);
        toWrite.write("\n".getBytes());
        // Written straight to System.out, bypassing any BufferWriter, and flushed so the image
        // shows at once.
        System.out.write(toWrite.getBytes());
        System.out.flush();
    }
}
