package com.alvefen.core.system;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.data.codepoint.array.Utf8CpReader;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.stream.InputStreamByteReader;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.text.ssd.SsdReader;
import com.alvefen.core.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * A contract which can provide for creation of ByteReaders that allow access to sequences of bytes.
 *
 * This provide access to a way to read data from a source without knowledge of the form of the way that is done.
 */
@FunctionalInterface
public interface ByteReaderSource {

    /**
     * Open the ByteReader for reading.
     *
     * @param ctx The context within which reading will take place.
     * @return a ByteReader which can be use to get data.
     */
    @NonNull ByteReader open(@NonNull ActorContext ctx);

    /**
     * Read all data from the ByteReader and return it.
     *
     * @param ctx The context within which reading will take place.
     * @return the data from this stream.
     */
    default @NonNull ByteArray read(@NonNull ActorContext ctx) {
        // The reader is closed after reading. For ProcessByteReader that close waits for the
        // process, so a non-zero exit fails the read even after all data arrived.
        try (ByteReader r = open(ctx)) {
            return r.readArrayFully();
        }
    }

    /**
     * Open this ByteReaderSource as an SsdReader.
     *
     * @param ctx The context within which reading will take place.
     * @param propSource A Source of property data used by the SsdReader.
     *    Use {@code ctx} if no other value source is available.
     * @param bufferSize The buffer size to be used by the CpReader that is used to read from the ByteReader.
     * @return An SsdReader which may be used to read from the source.
     */
    default @NonNull SsdReader openSsdResource(
            @NonNull ActorContext ctx,@Nullable PropertySource propSource,int bufferSize) {
        // Bytes are decoded as UTF-8 and buffered with bufferSize. propSource may be null.
        return new SsdReader(ctx,new BufferedCpReader(new Utf8CpReader(open(ctx)),bufferSize),propSource);
    }

    /**
     * Open this ByteReaderSource as an SsdReader.
     *
     * @param ctx The context within which reading will take place.  This is also the value source used by
     *    the SsdReader.
     * @return An SsdReader which may be used to read from the source.
     */
    default @NonNull SsdReader openSsdResource(@NonNull ActorContext ctx) {
        // The buffer is 0xffff (65535), and ctx also serves as the property source.
        return openSsdResource(ctx,ctx,0xffff);
    }

    /**
     * A ByteReaderSource that reads data from a Process.
     */
    public class ProcessByteReaderSource implements ByteReaderSource {
        private final @NonNull ProcessBuilder processBuilder;

        public ProcessByteReaderSource(@NonNull ProcessBuilder processBuilder) {
            super();
            this.processBuilder = processBuilder;
        }

        /**
         * The ByteReader implementation for this source.
         * Closing this ByteReader waits for the process and throws an exception if the wait is
         * interrupted or if the process exits with a non-zero return code.
         */
        public class ProcessByteReader extends InputStreamByteReader {

            private final @NonNull Process process;
            /*
             * The return code used when closed.  A null value here indicates that close has not been performed.
             */
            @Nullable Integer returnCode=null;

            private ProcessByteReader(@NonNull Process process) {
                super(process.getInputStream());
                this.process=process;
            }

            /**
             * Get the ReturnCode from the process.  If the ProcessByteReader is not closed, it will be closed.
             * @return the return code of the process, or -1 if none is known.
             */
            public int returnCode() {
               close();
               // On the first call a non-zero exit makes close() throw. Later calls return the
               // stored code without waiting.
               return CommonUtil.firstNonNull(returnCode, -1);
            }

            @SuppressWarnings("null")
            @Override
            public void close() {
                // returnCode is recorded before the rc check, so after a failed close a repeated
                // close neither waits nor throws again.
                if (returnCode==null)
                    try {
                        int rc = process.waitFor();
                        returnCode = rc;
                        if (rc!=0)
                            throw new SaIoRuntimeException(new MultiPartName("ctrl","env","process","failed"), "Processed failed with rc=$[rc]",null).
                                add("rc",rc);
                    } catch (InterruptedException e) {
                        // returnCode stays null here, so the next close() waits for the process
                        // again.
                        throw new SaIoRuntimeException(e);
                    } finally {
                        super.close();
                    }
            }
        }

        /**
         * Open a ProcessByteReader for the underlying source.
         *
         * @param ctx The context within which reading will take place.
         * @return A ProcessByteReader that will read the stdout of the Process created by this source.
         * @throws SaIoRuntimeException if an IOException is encountered when opening the Process.
         */
        @Override
        public @NonNull ProcessByteReader open(@NonNull ActorContext ctx) {
            try {
                // The IOException from start() is rethrown as an SaIoRuntimeException.
                @NonNull Process p=processBuilder.start();
                return new ProcessByteReader(p);
            } catch (IOException e) {
                throw new SaIoRuntimeException(e);
            }
        }
    }

    /**
     * A ByteReaderSource that uses a File to read data.
     */
    public class FileByteReaderSource implements ByteReaderSource {
        private final @NonNull File file;

        public FileByteReaderSource(@NonNull File file) {
            this.file = file;
        }

        @SideEffectFree
        @Override public @NonNull String toString() {return "FileByteReaderSource["+file.getAbsolutePath()+"]";}

        /**
         * The ByteReader implementation used by this source.
         */
        public static class FileByteReader extends InputStreamByteReader {
            private final @NonNull File file;
            private FileByteReader(@NonNull File file) {
                super(file);
                this.file = file;
            }
            @SideEffectFree
            @Override
            public @NonNull String toString() {return "FileByteReader["+file.getAbsolutePath()+"]";}
        }

        /**
         * Open the file for reading
         * @return A ByteReader for the underlying File.
         */
        @Override
        public @NonNull FileByteReader open(@NonNull ActorContext ctx) {
            // Each call returns a new reader on the same file.
            return new FileByteReader(file);
        }
    }

    /**
     * A ByteReaderSource which can open a URL for reading.
     */
    public class UrlByteReaderSource implements ByteReaderSource {
        private final @NonNull URL url;

        public UrlByteReaderSource(@NonNull URL url) {
            this.url = url;
        }

        @SideEffectFree
        @Override public @NonNull String toString() {return "UrlByteReaderSource["+url.toExternalForm()+"]";}

        /**
         * An ByteReader implementation used by this source.
         */
        public static class UrlByteReader extends InputStreamByteReader {
            private final @NonNull URL url;

            private UrlByteReader(@NonNull URL url) throws IOException {
                // The connection is opened in the constructor. The IOException is wrapped by
                // open().
                super(url.openStream());
                this.url = url;
            }

            @SideEffectFree
            @Override public @NonNull String toString() {return "UrlByteReader["+url.toExternalForm()+"]";}
        }

        /**
         * Open the URL for reading.
         *
         * @return A ByteReader for the underlying URL.
         *
         * @throws SaIoRuntimeException In place of any IOException throws during {@code open}.
         */
        @Override
        public @NonNull UrlByteReader open(@NonNull ActorContext ctx) {
            try {
                return new UrlByteReader(url);
            } catch (IOException e) {
                throw new SaIoRuntimeException(e);
            }
        }
    }
}
