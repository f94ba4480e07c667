/*
 * Creates and caches loggers keyed by multi-part names, where a new logger copies the check of its
 * parent name and missing ancestors are created first. Loggers hand messages to add, which renders
 * them with the shared actor context and prints them. setLogLevel gives one logger a check and
 * pushes it down to descendants that have no explicit level of their own. Lookups and level
 * changes both hold the logger map's lock.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Level;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class SaLoggerProvider
        implements LoggerProvider {

    final @NonNull ActorContext             logSysCtx;
    private final @NonNull LinkedList<SaLogMessage>
                                            messages    = new LinkedList<>();
    /**
     * setLogLevel relies on this sorted order to scan from a name onward with tailMap.
     */
    private final @NonNull TreeMap<MultiPartName,SaLogger>   loggerMap = new TreeMap<>();

    SaLoggerProvider(
            ActorContext                    logSysCtx) {
        this.logSysCtx = logSysCtx;
    }

    @Override
    public @NonNull SaLogger valueOf(@NonNull Type<?> type) {
        return valueOf(MultiPartName.valueOf(type.javaClass()));
    }

    @Override
    public @NonNull SaLogger valueOf(@NonNull Class<?> clazz) {
        return valueOf(MultiPartName.valueOf(clazz));
    }

    @Override
    public @NonNull SaLogger valueOf(@NonNull MultiPartName name) {
        synchronized (loggerMap) {
            @Nullable
            SaLogger log = loggerMap.get(name);
            if (log != null) {
                return log;
            }
            // Example: looking up java.nio.file.Path first creates java, then java.nio, then
            // java.nio.file, each copying its parent's check; a single-part name starts with
            // SaLoggable.normal.
            if (name.size() > 1) {
                SaLogger parent = valueOf(name.removeLast());
                SaLogger newLogger = new SaLogger(this,name,parent.logCheck);
                loggerMap.put(name, newLogger);
                return newLogger;
            }
            SaLogger newLogger = new SaLogger(this,name,SaLoggable.normal);
            loggerMap.put(name, newLogger);
            return newLogger;
        }
    }

    void add(@NonNull SaLogMessage msg) {
        // The message is rendered with the provider's context and printed right away.
        System.out.println(msg.getMessage(logSysCtx));
    }

    public void dump() {
        for (Map.Entry<MultiPartName,SaLogger> entry : loggerMap.entrySet()) {
            // Each line shows a logger's name, its current check and whether its level was set
            // explicitly.
            System.out.println(entry.getKey()+": "+entry.getValue().logCheck + " "+entry.getValue().hasLogLevelBeeenSet);
        }
    }

    public void setLogLevel(
            @NonNull MultiPartName          name,
            @NonNull Level                  minLevel) {
        setLogLevel(name, new SaLoggable.SaMinLevelLoggable(minLevel));
    }

    public void setLogLevel(
            @NonNull MultiPartName          name,
            @NonNull SaLoggable             logCheck) {
        synchronized (loggerMap) {
            @NonNull String nameStr = name.toString();
            // Ensures the named logger exists, so the scan below finds it and marks it; this
            // re-enters the same lock, which Java monitors allow.
            @NonNull SaLogger root = valueOf(name);
            @NonNull SortedMap<MultiPartName, SaLogger> childMap = loggerMap.tailMap(name);
            @Nullable MultiPartName skipUnder = null;
            for (Map.Entry<MultiPartName,SaLogger> entry : childMap.entrySet()) {
                @NonNull SaLogger logger = entry.getValue();
                @NonNull String keyStr = entry.getKey().toString();
                // The text-prefix test ends the scan once keys stop textually starting with the
                // name; beginsWith then drops textual matches that are not part-wise descendants,
                // such as javax after java.
                if (!keyStr.startsWith(nameStr)) {
                    return;
                }
                // Loggers under a descendant that has its own explicit level are also skipped.
                if (!entry.getKey().beginsWith(name)
                        || (skipUnder != null && entry.getKey().beginsWith(skipUnder))) {
                    continue;
                }
                if (root == logger) {
                    logger.logCheck = logCheck;
                    logger.hasLogLevelBeeenSet = true;
                } else if (!logger.hasLogLevelBeeenSet){
                    logger.logCheck = logCheck;
                } else {
                    // Descendants under a logger with its own explicit level keep that level.
                    skipUnder = entry.getKey();
                }
            }
        }

    }

    public static void main(String[] parms) {
        try (ActorContext ctx = ActorContext.toCommandLineContext()) {
            SaLoggerProvider p = new SaLoggerProvider(ctx);
            SaLogger pa = p.valueOf(Path.class);
            p.dump();
            System.out.println();
            SaLogger jl = p.valueOf(new MultiPartName("java"));
            SaLogger bd = p.valueOf(BigDecimal.class);
            SaLogger bi = p.valueOf(BigInteger.class);
            p.dump();
            System.out.println();
            p.setLogLevel(new MultiPartName("java","nio","file","Path"), Level.FINER);
            // Path was set explicitly just before, so it keeps FINER, while java.nio.file takes
            // FINE.
            p.setLogLevel(new MultiPartName("java","nio"), Level.FINE);
            p.dump();
            System.out.println();
            pa.log(Level.INFO, "Hello!");
            pa.log(ctx, Level.FINER, "This is to path, $[#1]", "no?");
            jl.log(ctx, Level.INFO, "This is to java, $[#1]", "no?");
            bi.log(ctx, Level.WARNING, "This is to bigInt, $[#1]", "no?");
            bd.log(ctx, Level.INFO, "This is to bigDec, $[#1]", "no?");
        }
    }
}
