/*
 * Writes text to a new log file named from the given prefix, a timestamp to the second in the
 * CommonUtil.pst8pdtId zone, and ".log". Every write is flushed at once and adds its length to a
 * running size. Together with age(), that size lets a caller decide when to replace the file, and
 * close() releases the writer.
 */
package com.alvefen.core.log.salogger;

import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.StringHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.checkerframework.checker.nullness.qual.NonNull;

class LogFileOutputStream implements Closeable {

    private static final @NonNull DateTimeFormatter dtFormat =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final @NonNull Instant created;
    private int size;
    private @NonNull Instant lastTouched;
    private final @NonNull File file;
    private final @NonNull FileWriter out;

    LogFileOutputStream(@NonNull File baseDir, @NonNull String filePrefix)
            throws IOException {
        created = lastTouched = Instant.now();
        String fileName =
                filePrefix + dtFormat.format(
                                ZonedDateTime.ofInstant(created,
                                        CommonUtil.pst8pdtId))
                        + ".log";

        file = new File(baseDir, fileName);
        // Append is false, so an existing file of the same name is truncated, such as one opened
        // in the same second with the same prefix.
        out = new FileWriter(file, false);
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper(getClass())
                .append(file.getAbsolutePath())
                .append("age", age())
                .append("size", size)
                .toString();
    }

    public @NonNull Duration age() {
        return Duration.between(created, Instant.now());
    }

    /**
     * Flushing on each call puts the string in the file before returning; size counts the
     * characters handed in, not encoded bytes.
     */
    public void write(@NonNull String str) throws IOException {
        out.write(str);
        out.flush();
        lastTouched = Instant.now();
        size += str.length();
    }

    public int size() {
        return size;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

}
