/*
 * Prints each batch of log messages to standard output without colour, one formatted line per
 * message. The two-argument constructor accepts every message and uses the default
 * SimpleMsgFormatter. handleMessages builds the whole batch in a buffer, then writes it with a
 * single print and flush.
 */
package com.alvefen.core.log.salogger;

import com.alvefen.core.io.StringPrintWriter;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SaLogMessageConsoleConsumer extends SaLogThreadedConsumer {

    private final @NonNull SaLogMessageFormatter formatter;

    public SaLogMessageConsoleConsumer(@NonNull SaLoggerProvider provider,
            @NonNull ActorContext ctx) {
        this(provider, ctx, LoggableCondition.all,
                new SaLogMessageFormatter.SimpleMsgFormatter());
    }

    public SaLogMessageConsoleConsumer(@NonNull SaLoggerProvider provider,
            @NonNull ActorContext ctx, @NonNull LoggableCondition condition,
            @NonNull SaLogMessageFormatter formatter) {
        super(provider, ctx, condition);
        this.formatter = formatter;
    }

    @Override
    protected void handleMessages(@NonNull Iterable<SaLogMessage> toProcess,
            int minCount) {
        // An empty batch prints an empty string, so only the flush has an effect.
        try (StringPrintWriter out = new StringPrintWriter()) {
            for (SaLogMessage msg : toProcess)
                out.println(formatter.format(ctx, msg));
            System.out.print(out.toString());
            System.out.flush();
        }
    }

}
