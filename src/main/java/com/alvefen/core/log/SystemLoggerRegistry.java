package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.javalogger.JavaLoggerProvider;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Level;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Process-wide registry of loggers keyed by MultiPartName. Reads and changes of loggerMap and
 * defaultProvider happen under the loggerMap lock.
 */
public final class SystemLoggerRegistry {
    private final @NonNull TreeMap<MultiPartName, LoggerImpl> loggerMap = new TreeMap<>();
    static final @NonNull SystemLoggerRegistry singleton = new SystemLoggerRegistry();
    private @NonNull LoggerProvider defaultProvider = JavaLoggerProvider.singleton;

    private SystemLoggerRegistry() {
    }

    /**
     * Get the logger named after the java class of the type.
     *
     * @param type get logger for the specified type
     * @return logger for the type
     */
    public @NonNull LoggerImpl getLogger(@NonNull Type<?> type) {
        return getLogger(MultiPartName.valueOf(type.javaClass()));
    }

    public @NonNull LoggerImpl getLogger(@NonNull Class<?> clazz) {
        return getLogger(MultiPartName.valueOf(clazz));
    }

    /**
     * A missing logger first gets each missing ancestor created through recursion, so a child
     * starts with its parent's root and logCheck. For example, a.b.c on an empty map creates a,
     * then a.b, then a.b.c. Java monitors are reentrant, so the recursive call under the same lock
     * does not block.
     */
    public @NonNull LoggerImpl getLogger(@NonNull MultiPartName name) {
        synchronized (loggerMap) {
            @Nullable LoggerImpl logger = loggerMap.get(name);
            if (logger != null)
                return logger;

            if (name.size() > 1) {
                //Walk up the tree to get (or create) the parent and inherit its root and log check
                LoggerImpl parent = getLogger(name.removeLast());
                LoggerSpi parentSpi = parent.loggerSpi;
                LoggerImpl newLogger = new LoggerImpl(defaultProvider.spi(name, parentSpi.root, parentSpi.logCheck));
                loggerMap.put(name, newLogger);
                return newLogger;
            }

            /*Our name has no parent, so it becomes a "top level" logger.
             */
            LoggerImpl newLogger = new LoggerImpl(defaultProvider.spi(name, name, LoggableCondition.normal));
            loggerMap.put(name, newLogger);
            return newLogger;
        }
    }

    /**
     * Get a snapshot of the current entry set
     *
     * @return current entry set
     */
    private @NonNull Map<MultiPartName, LoggerImpl> entries() {
        synchronized (loggerMap) {
            return new TreeMap<>(loggerMap);
        }
    }

    protected void dump() {
        for (Map.Entry<MultiPartName, LoggerImpl> entry : entries().entrySet())
            System.out.println(entry.getKey() + ": " + entry.getValue());
    }

    /**
     * Set logging level set for specified root and below *and* also
     * cause any new loggers (that are implicitly contained within these paths)
     * to start using the new level.
     *
     * @param name of the root to set state for (and any implicitly contained loggers)
     * @param minLevel to set (for new loggers)
     */
    public void setLogLevel(@NonNull MultiPartName name, @NonNull Level minLevel) {
        setLogLevel(name, new LoggableCondition.MinLogLevelCondition(minLevel));
    }

    /**
     * Switching provider rebuilds the SPI of every existing logger from its current SPI, so
     * LoggerImpl instances handed out earlier use the new provider. Passing the current provider
     * does nothing.
     */
    public void setProvider(@NonNull LoggerProvider provider) {
        synchronized (loggerMap) {
            if (defaultProvider == provider)
                return;
            defaultProvider = provider;
            for (LoggerImpl logger:loggerMap.values())
                logger.loggerSpi = provider.spi(logger.loggerSpi);
        }
    }

    /**
     * Set logging check for specified root and below *and* also
     * cause any new loggers (that are implicitly contained within these paths)
     * to start using the new level.
     *
     * @param name of the root to set state for (and any implicitly contained loggers)
     * @param logCheck to set (for loggers)
     */
    public void setLogLevel(@NonNull MultiPartName name, @NonNull LoggableCondition logCheck) {
        synchronized (loggerMap) {
            @NonNull LoggerImpl root = getLogger(name);
            @NonNull SortedMap<MultiPartName, LoggerImpl> childMap = loggerMap.tailMap(name);
            @Nullable MultiPartName skipped = null;
            for (Map.Entry<MultiPartName, LoggerImpl> entry : childMap.entrySet()) {
                @NonNull LoggerImpl logger = entry.getValue();
                @NonNull MultiPartName key = entry.getKey();
                if (!key.beginsWith(name))
                    return;
                if (skipped != null && key.beginsWith(skipped))
                    continue;
                //The root logger is the first entry of the child map
                if (root == logger) {
                    // The root is marked as set so a later call on an ancestor skips this logger
                    // and its descendants.
                    logger.loggerSpi.logCheck = logCheck;
                    logger.loggerSpi.root = name;
                    logger.loggerSpi.hasLogLevelBeeenSet = true;
                    continue;
                }
                // Descendants without their own setting inherit logCheck and this root. A
                // descendant with its own setting is skipped together with its descendants.
                if (!logger.loggerSpi.hasLogLevelBeeenSet) {
                    logger.loggerSpi.logCheck = logCheck;
                    logger.loggerSpi.root = name;
                } else
                    //This starts a range set that shouldn't be overridden
                    skipped = key;
            }
        }
    }
}
