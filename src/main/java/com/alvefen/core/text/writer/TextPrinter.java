/*
 * Defines a chainable printer of styled and formatted text. Implementations supply a small set of
 * primitives: print of a string, println, endLine, style and format start/end, and the two
 * level-taking print methods for printables. The default methods build key/value output, formatted
 * output and conditional lines on top of those primitives, and most return the printer so calls
 * can be chained. Each style opened with startStyle is closed with endStyle, as printKeyValue
 * shows. Static factories build console printers for standard output or error and string printers,
 * using the static actor context when no context is given.
 */
package com.alvefen.core.text.writer;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.sync.lock.NonLockSource;
import com.alvefen.core.lang.sync.lock.SaLock;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.FormatString;
import com.alvefen.core.text.writer.format.TextFormat;
import com.alvefen.core.text.writer.format.TextFormatFactory;
import com.alvefen.core.text.writer.impl.ConsoleTextPrinter;
import com.alvefen.core.text.writer.impl.StringTextPrinter;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.text.writer.style.TextStyle;
import com.alvefen.core.text.writer.style.TextStyleFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface TextPrinter {
    public @NonNull TextPrinter startStyle(@NonNull TextStyle style);

    public @NonNull TextPrinter style(@NonNull TextStyleFactory style);

    public @NonNull TextPrinter endStyle();

    public @NonNull TextPrinter startFormat(@NonNull TextFormat format);

    public @NonNull TextPrinter startFormat(@NonNull TextFormatFactory format);

    public @NonNull TextPrinter endFormat();

    public @NonNull TextPrinter endLine();

    /**
     * Implementations that don't override this share the lock handed out by
     * NonLockSource.singleton().
     */
    public default @NonNull SaLock lock() {
        return NonLockSource.singleton().lock();
    }

    /**
     * By default this returns the printer itself; implementations may return another result object
     * instead.
     */
    public default @NonNull Object done() {
        return this;
    }

    public <W extends Object> @NonNull W open(@NonNull TextPrinterWriterFactory<W> writerFactory);

    public @NonNull TextPrinter println();

    public @NonNull TextPrinter print(@NonNull String text);


    /**
     * The key is printed only when it is non-null, so key null gives just the styled value with no
     * "=". A null value is still printed, because Objects.toString turns it into "null". For
     * example, key "a" and value 5 print "a" in key style, then "=", then "5" in value style.
     */
    public default @NonNull TextPrinter printKeyValue(@Nullable Object key, @Nullable Object value) {
        if (key!=null) {
            startStyle(ConsoleStyle.key);
            print(Objects.toString(key));
            endStyle();
            print("=");
        }
        startStyle(ConsoleStyle.value);
        print(Objects.toString(value));
        endStyle();
        return this;
    }

    /**
     * This ends the line through println(), whereas the TextPrintable and parameterized variants
     * below end it through endLine.
     */
    public default @NonNull TextPrinter println(@NonNull String text) {
        print(text);
        return this.println();
    }

    /**
     * A null value suppresses the whole line, key included. To print a null value as "null", use
     * the overload that takes an include flag.
     */
    public default @NonNull TextPrinter printKeyValueLine(@Nullable Object key, @Nullable Object value) {
        if (value!=null) {
            this.printKeyValue(key, value);
            return this.println();
        }
        else
            return this;
    }

    /**
     * Printables passed without a level are printed at Level.INFO.
     */
    public default @NonNull TextPrinter print(@NonNull TextPrintable writable) {
        return this.print(Level.INFO, writable);
    }

    public default @NonNull TextPrinter println(@NonNull TextPrintable writable) {
return this.println(Level.INFO, writable);
    }

    public @NonNull TextPrinter print(@NonNull Level level, @NonNull TextPrintable writable);

    /**
     * The printable is printed first and the line is ended through endLine, not println().
     */
    public default @NonNull TextPrinter println(@NonNull Level level, @NonNull TextPrintable writable) {
        this.print(level, writable);
        return this.endLine();
    }

    public <P extends Object> @NonNull TextPrinter print(@NonNull Level level, @NonNull ParameterizedTextPrintable<P> writable, @NonNull P value);

    public default <P extends Object> @NonNull TextPrinter print(@NonNull ParameterizedTextPrintable<P> writable, @NonNull P value) {
        return this.print(Level.INFO, writable, value);
    }

    public default <P extends Object> @NonNull TextPrinter println(@NonNull Level level, @NonNull ParameterizedTextPrintable<P> writable, @NonNull P value) {
        this.print(level, writable, value);
        return this.endLine();
    }

    public default <P extends Object> @NonNull TextPrinter println(@NonNull ParameterizedTextPrintable<P> writable, @NonNull P value) {
        this.print(writable, value);
        return this.endLine();
    }

    /**
     * The arguments follow java.util.Formatter syntax through String.format, unlike printf, which
     * parses the pattern with FormatString.
     */
    public default @NonNull TextPrinter printsf(@NonNull String javaFormatString, @Nullable Object @NonNull... args) {
        return this.print(String.format(javaFormatString, args));
    }

    public default @NonNull TextPrinter printsfln(@NonNull String javaFormatString, @Nullable Object @NonNull... args) {
        return this.println(String.format(javaFormatString, args));
    }

    /**
     * The pattern is parsed by FormatString, and the arguments are wrapped as a PropertySource
     * over an Arrays.asList view. Both then go through the parameterized print at Level.INFO.
     */
    public default @NonNull TextPrinter printf(@NonNull String formatString, @Nullable Object @NonNull... args) {
        return this.print(FormatString.valueOf(formatString), PropertySource.valueOf(Arrays.asList(args)));
    }

    public default @NonNull TextPrinter printfln(@NonNull String formatString, @Nullable Object @NonNull... args) {
        return this.println(FormatString.valueOf(formatString), PropertySource.valueOf(Arrays.asList(args)));
    }

    /**
     * This works like printf, except that the caller supplies the PropertySource directly instead
     * of positional arguments.
     */
    public default @NonNull TextPrinter printp(@NonNull String formatString, @NonNull PropertySource valueSrc) {
        return this.print(FormatString.valueOf(formatString), valueSrc);
    }

    public default @NonNull TextPrinter printpln(@NonNull String formatString, @NonNull PropertySource valueSrc) {
        return this.println(FormatString.valueOf(formatString), valueSrc);
    }

    public <T extends Object> @NonNull Stream<T> formattersOfType(@NonNull Class<T> type);

    /**
     * A null value prints nothing; any other value prints as a value-only line with no key.
     */
    public default @NonNull TextPrinter printValueLine(@Nullable Object value) {
        if (value!=null)
            return this.printKeyValueLine(null, value, true);
        else
            return this;
    }

    /**
     * Unlike the single-argument form, a null value is still printed as "null" whenever include is
     * true.
     */
    public default @NonNull TextPrinter printValueLine(@Nullable Object value, boolean include) {
        if (include) {
            this.printKeyValue(null, value);
            return this.println();
        }
        else
            return this;
    }

    /**
     * The function is applied only when value is non-null. A null result is still printed as
     * "null", because the line is forced with include set to true.
     */
    public default <T extends Object> @NonNull TextPrinter printValueLine(@NonNull Function<T, Object> func, @Nullable T value) {
        if (value!=null)
            return this.printKeyValueLine(null, func.apply(value), true);
        else
            return this;
    }

    /**
     * The include flag alone decides whether the line is printed; the key and value are printed
     * even when null, following printKeyValue's rules.
     */
    public default @NonNull TextPrinter printKeyValueLine(@Nullable Object key, @Nullable Object value, boolean include) {
        if (include) {
            this.printKeyValue(key, value);
            return this.println();
        }
        else
            return this;
    }


    /**
     * A null input skips the line. Otherwise the mapped value is printed even if the function
     * returns null.
     */
    public default <T extends Object> @NonNull TextPrinter printKeyValueLine(@Nullable Object key, @NonNull Function<T, Object> func, @Nullable T value) {
        if (value!=null) {
            @Nullable Object newValue = func.apply(value);
            return this.printKeyValueLine(key, newValue, true);
        }
        else
            return this;
    }

    /**
     * The entry is always printed, even when its value is null.
     */
    public default @NonNull TextPrinter printKeyValueLine(Map.@NonNull Entry<?,?> entry) {
        return this.printKeyValueLine(entry.getKey(), entry.getValue(), true);
    }

    /**
     * The value comes from tryGetValue, and the line is printed whatever that returns.
     */
    public default @NonNull TextPrinter printKeyValueLine(@NonNull KeyValuePair<?,?> entry) {
        return this.printKeyValueLine(entry.getKey(), entry.tryGetValue(), true);
    }

    /**
     * The line is printed only when value is non-null and include is true; the function is not
     * called otherwise.
     */
    public default <T extends Object> @NonNull TextPrinter printKeyValueLine(@Nullable Object key, @NonNull Function<T, Object> func, @Nullable T value, boolean include) {
        if (value!=null && include)
            return this.printKeyValueLine(key, func.apply(value), true);
        else
            return this;
    }

    /**
     * The boolean passed to ConsoleTextPrinter is true for stdout and false for stderr; the
     * no-argument forms use ActorContext.staticContext().
     */
    public static @NonNull ConsoleTextPrinter stdout(@NonNull ActorContext ctx) {return new ConsoleTextPrinter(ctx, true);}
    public static @NonNull ConsoleTextPrinter stdout() {return new ConsoleTextPrinter(ActorContext.staticContext(), true);}
    public static @NonNull ConsoleTextPrinter stderr(@NonNull ActorContext ctx) {return new ConsoleTextPrinter(ctx, false);}
    public static @NonNull ConsoleTextPrinter stderr() {return new ConsoleTextPrinter(ActorContext.staticContext(), false);}

    public static @NonNull StringTextPrinter forString() {return new StringTextPrinter();}
    public static @NonNull StringTextPrinter forString(@NonNull ActorContext ctx) {return new StringTextPrinter(ctx);}
    /**
     * Separator is required, while prefix and suffix may be null.
     */
    public static @NonNull StringTextPrinter forString(@Nullable String prefix, @NonNull String separator, @Nullable String suffix) {return new StringTextPrinter(ActorContext.staticContext(), prefix, separator, suffix);}
    public static @NonNull StringTextPrinter forString(@NonNull ActorContext ctx, @Nullable String prefix, @NonNull String separator, @Nullable String suffix) {return new StringTextPrinter(ctx, prefix, separator, suffix);}

    /**
     * The class's simple name becomes the label, through the same constructor forLabel uses; for
     * example java.util.HashMap gives "HashMap".
     */
    public static @NonNull StringTextPrinter forClass(@NonNull Class<?> type) {return new StringTextPrinter(type.getSimpleName());}
    public static @NonNull StringTextPrinter forClass(@NonNull ActorContext ctx, @NonNull Class<?> type) {return new StringTextPrinter(ctx, type.getSimpleName());}

    public static @NonNull StringTextPrinter forLabel(@NonNull String label) {return new StringTextPrinter(label);}
    public static @NonNull StringTextPrinter forLabel(@NonNull ActorContext ctx, @NonNull String label) {return new StringTextPrinter(ctx, label);}

}
