/*
 * Defines the abstract subsystem that hands out loggers by name and manages the log writers they
 * output through. Concrete systems supply getLogger and add or remove writers, with removal
 * choosing writers by a predicate. It registers under one fixed subsystem key named
 * sacore.LogSystem, typed to LogSystem.
 */
package com.alvefen.core.log.impl;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.log.sacore.writer.LogWriter;
import com.alvefen.core.system.SubsystemActorContext;
import com.alvefen.core.system.subsystem.Subsystem;
import com.alvefen.core.system.subsystem.SubsystemKey;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.util.Collection;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class LogSystem extends Subsystem<LogSystem> {
    public static final @NonNull Type<LogSystem> type = JavaType.forClass(LogSystem.class);
    
    public static final @NonNull SubsystemKey<LogSystem> subsystemKey = 
            new SubsystemKey<>(new MultiPartName("sacore", "LogSystem"), LogSystem.type);


    /**
     * Passes the subsystem's own actor context up to Subsystem.
     */
    public LogSystem(@NonNull SubsystemActorContext sysCtx) {
        super(sysCtx);
    }

    @Override
    public @SideEffectFree @NonNull String toString() {
        // Prints only the runtime class through TextPrinter, with no instance state.
        return TextPrinter.forClass(getClass()).done().toString();
    }

    @Override
    public @NonNull SubsystemKey<LogSystem> subsystemKey() {
        return subsystemKey;
    }

    public abstract @NonNull Logger getLogger(@NonNull MultiPartName id);
    public abstract void removeLogWriters(@NonNull Predicate<@NonNull LogWriter> filter);
    public abstract void addLogWriters(@NonNull Collection<@NonNull LogWriter> writers);

}
