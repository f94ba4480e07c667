/*
 * Writes each batch of formatted log messages to a file in a base directory and starts a new file
 * once the current one is too big or too old. The constructor opens the first file and turns a
 * failure into a runtime exception. handleMessages checks the limits, formats the batch into a
 * buffer and appends it in one write, and handleClose closes whichever file is current.
 */
package com.alvefen.core.log.salogger;

import com.alvefen.core.io.StringPrintWriter;
import com.alvefen.core.lang.SaExceptionBuilder;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SaLogFileConsumer extends SaLogThreadedConsumer {

    private final @NonNull SaLogMessageFormatter formatter;
    private final @NonNull File baseDirectory;
    private final @NonNull String fileName;
    private @NonNull LogFileOutputStream out;
    private final @NonNull Duration maxAge;
    private final int maxSize;

    public SaLogFileConsumer(@NonNull SaLoggerProvider provider,
            @NonNull ActorContext ctx,
            @NonNull File baseDir, @NonNull String fileName,
            @NonNull LoggableCondition condition,
            @NonNull SaLogMessageFormatter formatter) {
        super(provider, ctx, condition);
        this.formatter = formatter;
        baseDirectory = baseDir;
        this.fileName = fileName;
        maxAge = Duration.ofDays(1);
        // 16 * 1024 * 1024 = 16,777,216, compared against the character count kept by
        // LogFileOutputStream.
        maxSize = 1024 * 1024 * 16; // 16M
        try {
            out = new LogFileOutputStream(baseDir, fileName);
            logger.log(ctx, Level.INFO, "Opened $[#1]", out);
        } catch (IOException e) {
            throw new SaExceptionBuilder("SaLogFileConsumer.fileException",
                    "Failed to open $[filePrefix] in $[dir] due to $[cause]", e)
                    .add("dir", baseDir).add("filePrefix", fileName)
                    .add("cause", e).toRuntimeException();
        }
    }

    @Override
    protected void handleClose() throws IOException {
        logger.log(ctx, Level.INFO, "Closing $[#1]", out);
        out.close();
    }

    @Override
    protected void handleMessages(@NonNull Iterable<SaLogMessage> toProcess,
            int minCount) throws IOException {
        // Limits are checked only when a batch arrives and before it is written, so a file can
        // exceed maxSize by one batch, and an idle file is not rotated until the next message.
        if (out.size() > maxSize || out.age().compareTo(maxAge) > 0) {
            logger.log(ctx, Level.INFO, "Rotating $[#1]", out);
            out.close();
            out = new LogFileOutputStream(baseDirectory, fileName);
            logger.log(ctx, Level.INFO, "Opened $[#1]", out);
        }
        // This local out shadows the field; this.out is the file stream.
        try (StringPrintWriter out = new StringPrintWriter()) {
            for (SaLogMessage msg : toProcess)
                out.println(formatter.format(ctx, msg));
            this.out.write(out.toString());
        }
    }
}
