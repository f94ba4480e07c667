/*
 * Factory the logger registry uses to build JavaLoggerSpi instances. A new spi is made from a
 * source name, root and condition. An existing spi is copied when the registry switches to this
 * provider. Each spi keeps a reference to the provider that made it.
 */
package com.alvefen.core.log.javalogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.log.LoggerProvider;
import com.alvefen.core.log.LoggerSpi;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class JavaLoggerProvider implements LoggerProvider {
    public static @NonNull JavaLoggerProvider singleton = new JavaLoggerProvider();

    private JavaLoggerProvider() {
    }

    @Override
    public @NonNull JavaLoggerSpi spi(@NonNull MultiPartName source,
            @NonNull MultiPartName root,
            @NonNull LoggableCondition logCheck) {
        return new JavaLoggerSpi(this,source,root,logCheck);
    }

    @Override
    public @NonNull JavaLoggerSpi spi(@NonNull LoggerSpi clone) {
        return new JavaLoggerSpi(this,clone);
    }
}
