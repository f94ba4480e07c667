/*
 * Logger that writes each message straight to System.out, formatted through a FormatString with
 * the context's properties. Every level is reported loggable and sections are ignored, so this
 * class does no filtering. Both log overloads end in doLog. The overload without a context uses
 * the one given at construction.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.salogger.SaLogMessageFactory;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.WebUtil;

import java.time.Instant;
import java.util.HashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SystemLogger implements Logger {

    private final @NonNull ActorContext ctx;
    private final @NonNull MultiPartName logKey;

    public SystemLogger(@NonNull ActorContext ctx, @NonNull MultiPartName logKey) {
        this.ctx = ctx;
        this.logKey = logKey;
    }

    /**
     * Positional values go under keys "#1", "#2", and so on, so the message can reference them,
     * alongside the when, source and level keys. For example, log(ctx, INFO, "got $[#1]", 5)
     * stores 5 under "#1" and prints the time, the level padded by the %-8s spec, the bracketed
     * source, then "got 5".
     */
    private void doLog(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message, @NonNull Object ... data) {
        @NonNull HashMap<MultiPartName,Object> dataMap = new HashMap<>(data.length+2);
        for (int idx = 0; idx < data.length; idx++)
            dataMap.put(new MultiPartName("#" + (idx+1)), data[idx]);
        dataMap.put(SaLogMessageFactory.whenKey, WebUtil.toWebTime(Instant.now()));
        dataMap.put(SaLogMessageFactory.sourceKey, logKey);
        dataMap.put(SaLogMessageFactory.levelKey, level);
        FormatString fs = new FormatString("$[when] $[level (sf=%-8s)]: [$[source]] " + message);
        @NonNull String result = fs.toString(ctx, ctx.properties(), dataMap);
        System.out.println(result);
    }

    @Override
    public void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message, @Nullable Object @NonNull ... parameters) {
        doLog(ctx, level, message, parameters);
    }

    @Override
    public void log(@NonNull Level level, @NonNull String message) {
        doLog(ctx, level, message);
    }

    @Override
    public void section(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String sectionName) {

    }

    @Override
    public boolean loggable(@NonNull ActorContext ctx, @NonNull Level level) {
        return true;
    }
}
