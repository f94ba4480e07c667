/*
 * Base class for unit tests. It provides the shared SaSystem, debug switches read from JVM system
 * properties, and helpers that read and write per-test-method data files. It also gives printers
 * that reach stdout only when debugging, plus factories for test actor contexts and TestWrappers.
 * The test method name comes from the base frame that JavaStack finds for the concrete test class.
 * That name drives both the resource paths and the method-level debug check.
 */
package com.alvefen.core.test;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.DevEnvironment;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.text.writer.format.Header;
import com.alvefen.core.text.writer.impl.NullTextPrinter;
import com.alvefen.core.util.JavaStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class SaUnitTest {

    protected final @NonNull SaSystem system = SaSystem.system();
    /**
     * Computed once per test instance from the concrete subclass, not from SaUnitTest.
     */
    protected final boolean debug = debug(getClass());

    public boolean debug() {
        return debug;
    }

    /**
     * True only when the launch command contains "ClassName:methodName" for the calling test
     * frame. With the property absent, the result is false.
     */
    public boolean debugMethod() {
        @Nullable String cmd =
            System.getProperties().getProperty("sun.java.command");
        if (cmd != null) {
            JavaStack.JavaStackElement caller = caller();
            return cmd.indexOf(caller.className() + ":" + caller.methodName()) >= 0;
        }
        return false;
    }

    private JavaStack.@NonNull JavaStackElement caller() {
        return new JavaStack(getClass())
            .base();
    }

    public @NonNull MultiPartName testMethodName() {
        return caller()
            .toMultiPartName();
    }

    public void writeTestMethodResource(
        @NonNull ActorContext ctx,
        @NonNull String ext,
        ByteArray data) throws IOException {
        @NonNull DevEnvironment devSpi = DevEnvironment.key.get(ctx);

        // Files are written into the source tree's test resources directory reported by the dev
        // environment, not into the classpath.
        @Nullable File outDir = devSpi.tryGetSrcDir("test", "resources");
        if (outDir == null)
            throw new IllegalStateException("Cannot find test resources");

        // Every dot in the method name becomes a directory separator, and the extension is
        // appended afterwards so its own dot survives. For example, a.b.FooTest.bar with ext
        // ".bin" gives data/a/b/FooTest/bar.bin.
        @NonNull File file = new File(outDir,
            "data/" + testMethodName().toString().replaceAll("\\.", "/")
                + ext);

        @Nullable File dir = file.getParentFile();
        // Missing parent directories are created so the FileOutputStream can open the file.
        if (dir != null)
            dir.mkdirs();

        // FileOutputStream truncates an existing file, so a rewrite replaces the previous data
        // entirely.
        try (@NonNull FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.toArray());
        }
    }

    public @Nullable ByteArray tryGetTestMethodResource(@NonNull String extension)
        throws IOException {
        // Returns null when the classpath has no matching resource. Try-with-resources accepts the
        // null stream without failing.
        try (@Nullable InputStream in = tryReadTestMethodResource(extension)) {
            if (in == null)
                return null;

            try (@NonNull ByteArrayBuilder data = new ByteArrayBuilder(1024, 1048576)) {
                byte[] buffer = new byte[1024];
                int read;
                // Reads in 1024-byte chunks until read reports end of stream with -1.
                while ((read = in.read(buffer)) >= 0)
                    data.write(buffer, 0, read);
                return data.done();
            }
        }
    }

    /**
     * Uses the same data/... path as writeTestMethodResource, but resolved from the classpath
     * root. A freshly written file is found only once it is on the classpath.
     */
    public @Nullable InputStream tryReadTestMethodResource(@NonNull String ext) {
        return getClass()
            .getResourceAsStream("/data/"
                + testMethodName().toString().replaceAll("\\.", "/")
                + ext);
    }

    /**
     * True if the system property debug is exactly "true", or if the launch command contains the
     * test class's fully qualified name.
     */
    public static @NonNull boolean debug(@NonNull Class<?> unitTest) {
        return "true".equals(System.getProperty("debug"))
            || System.getProperty("sun.java.command", "")
            .indexOf(unitTest.getName()) >= 0;
    }

    public @NonNull TextPrinterStream out(@NonNull ActorContext ctx) {
        if (debug())
            return TextPrinter.stdout(ctx);

        // Outside debug mode, output goes through an identity wrapper to NullTextPrinter.singleton
        // instead of stdout.
        return TextPrinterStream.wrapper(
            NullTextPrinter.singleton,
            Function.identity());
    }

    public @NonNull TextPrinterStream debugOut(
        @NonNull ActorContext ctx) {
        JavaStack.@Nullable JavaStackElement caller =
            new JavaStack(getClass())
                .base();
        @NonNull TextPrinterStream out = out(ctx);

        // Prints a header naming the calling frame before handing the stream back.
        out.println(new Header(caller.toString()));
        return out;
    }

    public @NonNull TestActorContext newActorContext() {
        // Passes the method-level flag computed now and the class-level flag fixed at
        // construction.
        return new TestActorContext(debugMethod(), debug());
    }

    public @NonNull TestWrapper testWrapper(
        @NonNull ActorContext ctx,
        @NonNull Entity entity) {
        return new TestWrapper(ctx, entity);
    }

    public @NonNull TestWrapper testWrapper(
        @NonNull ActorContext ctx,
        @NonNull EntityType entityType) {
        return new TestWrapper(ctx, entityType);
    }
}
