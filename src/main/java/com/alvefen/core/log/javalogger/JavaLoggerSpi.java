/*
 * Bridges the framework's logger SPI to java.util.logging, binding each instance to the JDK logger
 * named by its source parts joined with dots. Level checks go straight to that JDK logger. doLog
 * builds a value map through the default message factory and renders it with a shared LogText
 * writer into a string buffer. It then hands the text to the JDK logger, indenting continuation
 * lines so multi-line messages line up under the first line.
 */
package com.alvefen.core.log.javalogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.log.LoggerSpi;
import com.alvefen.core.log.salogger.SaLogMessageFactory;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.StringHelper;

import java.time.Instant;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JavaLoggerSpi extends LoggerSpi {
    private final @NonNull JavaLoggerProvider provider;
     @NonNull Logger javaLogger;
    /**
     * Shared by all instances, and built with no line prefix, so toFancyPrefix returns null and no
     * colored prefix is added.
     */
    private static final @NonNull LogText logText = new LogText(null);
    private final @NonNull SaLogMessageFactory msgFactory = SaLogMessageFactory.defaultFactory;

    JavaLoggerSpi(@NonNull JavaLoggerProvider provider,@NonNull LoggerSpi clone) {
        super(clone);
        this.provider = provider;
        // The copied source is used to look the JDK logger up again, so a clone of source a.b.c
        // attaches to the JDK logger "a.b.c".
        javaLogger = Logger.getLogger(source.fullName("."));
    }

    JavaLoggerSpi(@NonNull JavaLoggerProvider provider,
            @NonNull MultiPartName source,
            @NonNull MultiPartName root,
            @NonNull LoggableCondition logCheck) {
        super(source, root, logCheck);
        this.provider = provider;
        javaLogger = Logger.getLogger(source.fullName("."));
    }

    /**
     * Walks from this logger through its parents and returns the first explicitly set level, which
     * is the effective level. It returns null when no logger in the chain has one. It is only used
     * by toString.
     */
    private @Nullable Level calcLevel() {
        for (Logger l=javaLogger;l!=null;l=l.getParent()){
            Level level = l.getLevel();
            if (level!=null)
                return level;
        }
        return null;
    }

    @Override
    public boolean isLoggable(@Nullable ActorContext who, com.alvefen.core.util.@NonNull Level level) {
        // The framework Level is passed directly to the JDK logger, so the JDK logger's effective
        // level decides; the actor is not consulted.
        return javaLogger.isLoggable(level);
    }

    @Override
    public void doLog(@NonNull Instant when,@Nullable ActorContext ctx, com.alvefen.core.util.@NonNull Level level, @NonNull String message, @Nullable Object @NonNull [] data) {
        @NonNull Map<MultiPartName,Object> dataMap = msgFactory.createLogValueMap(when, ctx, source, level, message,data);
        // A null context falls back to ActorContext.staticContext() for formatting, while the
        // value map was built with the null context.
        if (ctx != null)
            write(when, ctx, level, message, dataMap);
        else
            write(when, ActorContext.staticContext(), level, message, dataMap);
    }

    private void write(@NonNull Instant when, @NonNull ActorContext ctx, com.alvefen.core.util.@NonNull Level level, @NonNull String message, @NonNull Map<MultiPartName,Object> dataMap) {
        try (LogText.LogTextWriter writer = logText.newTextWriter(ctx, new BufferWriter.StringBufferWriter())) {
            writer.printfln(level,message,dataMap);
            // trim drops the newline printfln adds at the end. Each remaining newline gets a fixed
            // run of spaces, so later lines are indented under the first. try-with-resources
            // closes the writer only after its text has been read.
            javaLogger.log(level,writer.toString().trim().replaceAll("\n","\n                             "));
        }
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper(getClass())
            .append(javaLogger.getName())
            .append("level", javaLogger.getLevel())
            .append("calcLevel", calcLevel())
            .toString();
    }
}
