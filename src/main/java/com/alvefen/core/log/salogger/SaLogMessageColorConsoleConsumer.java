/*
 * Prints each batch of log messages to standard output, tinting alternate lines with ANSI colours
 * so neighbouring entries stand apart. The constructor installs the Jansi console and builds the
 * colour escape strings once. handleMessages wraps each formatted message in one of two prefixes
 * and a reset, collects the batch in a buffer and prints it in one call.
 */
package com.alvefen.core.log.salogger;

import com.alvefen.core.io.StringPrintWriter;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

public class SaLogMessageColorConsoleConsumer extends SaLogThreadedConsumer {

    private final @NonNull String prefixOdd;
    private final @NonNull String prefixEven;
    private final @NonNull String suffix;
    /**
     * Keeps its value between batches, so the alternation carries over; the first message ever
     * gets prefixEven.
     */
    private boolean isEven = true;
    private final @NonNull SaLogMessageFormatter formatter;

    public SaLogMessageColorConsoleConsumer(@NonNull SaLoggerProvider provider,
            @NonNull ActorContext ctx) {
        this(provider, ctx, LoggableCondition.all,
                new SaLogMessageFormatter.SimpleMsgFormatter());
    }

    public SaLogMessageColorConsoleConsumer(@NonNull SaLoggerProvider provider,
            @NonNull ActorContext ctx, @NonNull LoggableCondition condition,
            @NonNull SaLogMessageFormatter formatter) {
        super(provider, ctx, condition);
        // Set before systemInstall so the install sees it.
        System.setProperty("jansi.passthrough", "true");
        AnsiConsole.systemInstall();
        prefixOdd = new Ansi().fgBright(Ansi.Color.BLUE).toString();
        prefixEven = new Ansi().fg(Ansi.Color.DEFAULT).toString();
        suffix = new Ansi().reset().toString();
        this.formatter = formatter;
    }

    @Override
    protected void handleMessages(@NonNull Iterable<SaLogMessage> toProcess,
            int minCount) {
        try (StringPrintWriter out = new StringPrintWriter()) {
            for (SaLogMessage msg : toProcess) {
                if (isEven)
                    out.print(prefixEven);
                else
                    out.print(prefixOdd);
                out.print(formatter.format(ctx, msg));
                // The reset ends every line, so the blue of an odd line does not carry into the
                // next output.
                out.println(suffix);
                isEven = !isEven;
            }
            System.out.print(out.toString());
            System.out.flush();
        }
    }

}
