/*
 * Turns lines written through a text writer into a Graphviz dot graph block. The writer opens with
 * the graph name and a brace, puts a tab before each line through its formatter, and ends with a
 * closing brace. newTextWriter chooses where the text goes. When console output is wanted and the
 * context has an iTermProfile property, the text collects in a DotBufferWriter whose close prints
 * it and pipes it to the dot program, and the PNG that comes back is shown with
 * ConsoleText.displayImage. Otherwise the lines go straight to the given writer. start nests
 * subgraphs, and these always take the direct path.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemPropertyKeys;
import com.alvefen.core.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A Text format that writes its lines as a Graphviz dot graph.
 * When writing to a console that can show images, the graph is rendered with dot when close is called.
 *
 */
public class DotText implements WriterFactory<DotText.DotTextWriter> {
    /**
     * Written before " {" as the header line, so a name of "digraph" opens the block with "digraph
     * {".
     */
    private final @NonNull String name;
    /**
     * Only read by newTextWriter; nested writers made by start pass false, so only the outermost
     * graph can be rendered.
     */
    private boolean toConsole;

    /**
     * Create a graph format that renders to the console if possible.
     * @param name the name of the graph
     */
    public DotText(@NonNull String name) {
        this(name,true);
    }

    /**
     * Create a (un)directed graph.
     * @param name the graph name.
     * @param toConsole if true output to the console window if dot is available.
     */
    public DotText(@NonNull String name,boolean toConsole) {
        this.name = name;
        this.toConsole = toConsole;
    }

    @Override
    public DotTextWriter newTextWriter(@NonNull ActorContext ctx,@NonNull BufferWriter writer,BufferFormatter.@NonNull BufferFormatters formatter,@NonNull PropertySet properties) {
        // On the console path the caller's formatter is not passed on; only the tab prefix
        // formatter applies to the lines.
        if (toConsole && ctx.properties().tryGetProperty(ctx, SystemPropertyKeys.iTermProfile)!= null) {
            return new DotTextWriter(ctx,new DotText.DotBufferWriter(ctx,writer.childWriter(),formatter, properties),new BufferFormatter.BufferFormatters(new BufferFormatter[] {(c,p,buf,pri)->buf.addPrefix("\t")}),properties);
        }
        // Direct path: the caller's formatters run and a tab prefix is added on top, so each
        // nesting level adds one more tab.
        return new DotTextWriter(ctx,writer,new BufferFormatter.BufferFormatters(formatter,(c,p,buf,pri)->buf.addPrefix("\t")),properties);
    }

    public static void displayDot(@NonNull ByteArray dotData) throws IOException, InterruptedException {
        // When no executable dot exists at this path, the method returns without output or error.
        if (new File("/usr/local/bin/dot").canExecute()) {
            @NonNull ByteArrayOutputStream generated = new ByteArrayOutputStream();
            ProcessBuilder dotBuilder = new ProcessBuilder("/usr/local/bin/dot","-Tpng");
            // With stderr merged into stdout, only one stream has to be drained; a nonzero exit
            // code is checked below before anything is displayed.
            dotBuilder.redirectErrorStream(true);
            Process process = dotBuilder.start();
            try {
                try (InputStream in=process.getInputStream()) {
                    // The graph text is handed to the process input through its own writer object
                    // before the read loop starts, so input can be supplied while output is
                    // drained here.
                    ByteUtil.@NonNull DataWriterThread pWriter = new ByteUtil.DataWriterThread(process.getOutputStream(),dotData);
                    try {
                        int read=0;
                        byte[] data = new byte[4096];
                        // Reads in 4096-byte chunks until the stream reports end (-1).
                        while ((read=in.read(data))>=0) {
                            generated.write(data, 0, read);
                        }
                    } finally {
                        // The input writer is closed even if reading fails.
                        pWriter.close();
                    }
                }

                // The exit code is only awaited after stdout has reached its end.
                int rc = process.waitFor();
                if (rc!=0) {
                    throw new IOException("dot process failed with rc="+rc);
                }

                ConsoleText.displayImage(ByteArray.valueOf(generated.toByteArray()));
            } finally {
                // Kills dot if an exception left it running, for example when the read loop threw.
                if (process.isAlive()) {
                    process.destroyForcibly();
                }
            }
        }
    }

    /**
     * Non-static, so it reads the enclosing DotText's name for the header.
     */
    public class DotTextWriter extends BaseTextWriter {
        protected DotTextWriter( @NonNull ActorContext ctx,@NonNull BufferWriter writer,
                BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
            super(ctx, writer, formatter, properties);
            // The header line is written at construction, so "name {" is out before any println.
            handleOpen();
        }

        @Override
        protected void handleOpen() {
            this.buffer.addContent(DotText.this.name+" {");
            formatter.formatLine(ctx, properties, buffer, false);
            writer.write(buffer,BufferWriter.NewLine.always);
            buffer.clear();
        }

        @Override
        protected void handleClose() {
			// The closing brace goes through the same formatter and newline handling as the
			// header.
			buffer.addContent("}");
            formatter.formatLine(ctx, properties, buffer, false);
            writer.write(buffer,BufferWriter.NewLine.always);
            this.buffer.clear();
        }

        /**
         * Ends the current line, even when nothing has been added to it.
         */
        public void println() {
            writeLine();
        }

        public void println(@NonNull String string) {
            buffer.addContent(string);
            writeLine();
        }

        /**
         * Any pending partial line is written first, so the nested block starts on its own line.
         */
        public @NonNull DotTextWriter start(@NonNull String name) {
            if (!this.buffer.isEmpty()) {
                writeLine();
            }

            // The child gets false for console output and this writer's formatter, tab included,
            // so its lines carry one tab more than this writer's.
            return new DotText(name,false).newTextWriter(ctx,writer.childWriter(),formatter,properties);
        }
    }

    /**
     * Collects all written text in memory so the whole graph is at hand when it is closed.
     */
    private static class DotBufferWriter extends BufferWriter.StringBufferWriter {
        public DotBufferWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer,
                BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
            super();
        }

        @Override
        public void close() {
            // Prints the collected graph to standard output, then renders it; any failure is
            // printed as a stack trace instead of being thrown from close.
            try {
                System.out.print(this.toString());
                DotText.displayDot(ByteArray.valueOf(this.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Test the dot format
     * @param args ignored.
     */
    public static void main(@NonNull String [] args) {
        // The resources close in reverse order, so w1 writes its closing brace before the indented
        // and console writers close.
        try (
                ActorContext ctx = ActorContext.toCommandLineContext();
                FormattedText.@NonNull FormattedTextWriter con = ctx.stdout();
                FormattedText.@NonNull FormattedTextWriter w0 = con.start(new IndentedText(" "));
                @NonNull DotTextWriter w1 = w0.start(new DotText("digraph"));
        ) {
            w1.println("a -> b;");
            w1.println("c -> b;");
            w1.println("d -> b;");
        }
    }


}
