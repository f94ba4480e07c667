/*
 * Provides buffered random-access reading and writing over a FileChannel through one direct buffer
 * of blockSize bytes, which acts as a window onto the file. fileOffset is the file position of the
 * window's first byte and cursor is the index within the window, so getOffset is their sum;
 * hasChanges marks unsaved bytes and hasRead marks a window loaded from the file. Reads go through
 * prepareForRead and writes through prepareToWrite. Those two, seek and skip all call
 * writeToChannel before moving the window, so pending bytes reach the file at the old fileOffset.
 * All buffer access uses absolute indexes, so the buffer position stays 0 except during channel
 * I/O.
 */
package com.alvefen.core.data.io;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriterStream;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemPropertyKeys;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.checkerframework.checker.nullness.qual.NonNull;

public class FileChannelByteStream
      implements ByteReaderStream, ByteWriterStream {
   private final @NonNull FileChannel fileCh;
   private final @NonNull ByteBuffer buffer;
   public static final @NonNull Logger logger = Logger.valueOf(FileChannelByteStream.class);
   private final @NonNull ActorContext ctx;

   private int fileOffset;
   private int cursor;
   private boolean hasChanges = false;
   /**
    * When hasRead is false the buffer content did not come from the file, so writeToChannel trims
    * the write to cursor bytes and prepareForRead will load from the file.
    */
   private boolean hasRead = false;

   public FileChannelByteStream(@NonNull ActorContext ctx, @NonNull FileChannel fileCh, int blockSize) {
      this.ctx = ctx;
      this.fileCh = fileCh;
      this.buffer = ByteBuffer.allocateDirect(blockSize);
   }

   /**
    * The window moves only when cursor has reached capacity: the full block is written at
    * fileOffset and the window restarts right after it. For example, with capacity 6, after 6
    * bytes written at 0 the next byte goes to fileOffset 6, cursor 0. This method always returns
    * true.
    */
   public boolean prepareToWrite() throws IOException {
      if (cursor >= buffer.capacity()) {
         logger.log(ctx, Level.FINER, "prepareToWrite: Buffer full for writing, clearing @ $[#1 (stringFormat=%08x)]", fileOffset);
         writeToChannel();
         fileOffset += cursor;
         cursor = 0;
         buffer.clear();
         hasRead = false;
      }
      return true;
   }

   public boolean prepareForRead() throws IOException {
      // Pending writes into a window that was never loaded are saved first, so loading from the
      // file cannot discard them.
      if (!hasRead)
         writeToChannel();
      // When the window is used up, fileOffset advances by the bytes consumed. With blockSize 3
      // over "0123456789" the windows start at 0, 3, 6 and 9, and the last one holds only "9" with
      // limit 1.
      if (cursor >= buffer.limit()) {
         logger.log(ctx, Level.FINER, "prepareForRead: Buffer full for reading, clearing @ $[#1]", this);
         writeToChannel();
         fileOffset += cursor;
         cursor = 0;
         buffer.clear();
         hasRead = false;
      }

      // The loop runs while nothing is loaded and the window start lies inside the file. A
      // zero-byte read leaves hasRead false and retries; at or past end of file the loop is
      // skipped and false is returned.
      while (!hasRead && fileOffset < fileCh.size()) {
         buffer.clear();
         logger.log(ctx, Level.FINER, "prepareForRead: About to fill buffer @ $[#1]", this);
         var read = fileCh.read(buffer, fileOffset);
         if (read < 0) {
            return false;
         } else if (read > 0) {
            hasRead = true;
            // rewind resets the position to 0 after the channel read, and limit marks how many
            // bytes are valid.
            buffer.rewind();
            buffer.limit(read);
         }
         logger.log(ctx, Level.FINE, "prepareForRead; Filled buffer w/ $[#1] byte(s) at $[#2]", read, this);
      }
      return hasRead;
   }

   /**
    * Writes the bytes from position 0 up to limit at fileOffset. For a window never loaded from
    * the file, limit is cut to cursor so only written bytes go out; a loaded window writes all
    * limit bytes back. Returns false with no I/O when nothing has changed.
    */
   public boolean writeToChannel() throws IOException {
      if (hasChanges) {
         if (logger.loggable(ctx, Level.FINEST)) {
            // The copy of the bytes for the log is made only when FINEST is enabled.
            var data = new MutableByteArray(cursor);
            for (int idx = 0; idx < cursor; idx++)
               data.setByte(idx, buffer.get(idx) & 0xff);
            logger.log(ctx, Level.FINEST, data, Level.FINEST);
         }

         if (!hasRead)
            buffer.limit(cursor);
         var written = fileCh.write(buffer, fileOffset);
         // The channel write moved the position to limit; rewinding brings it back to 0, where
         // absolute indexing expects it.
         buffer.rewind();
         hasChanges = false;
         logger.log(ctx, Level.FINE, "writeToChannel: Wrote $[#1] byte(s) at $[#2 (stringFormat='%08x')]", written, fileOffset);
         return true;
      }
      return false;
   }

   @Override
   public int read() throws IOException {
      if (!prepareForRead())
         return -1;
      // Masking gives 0..255, so a byte value can never be mistaken for the -1 end marker.
      int read = buffer.get(cursor++) & 0xff;
      logger.log(ctx, Level.FINEST, "read() returning 0x$[#1 (stringFormat='%02x')] at $[#2]", read, this);
      return read;
   }

   @Override
   public int read(byte[] data, int offset, int len) throws IOException {
      if (!prepareForRead())
         return -1;
      // Returns only what remains in the current window, so one call may return fewer than len
      // bytes; a caller that needs len bytes must call again.
      var toRead = Math.min(len, buffer.limit() - cursor);
      for (int idx = 0; idx < toRead; idx++)
         data[offset + idx] = buffer.get(idx + cursor);
      cursor += toRead;
      logger.log(ctx, Level.FINEST, "read(data,"+offset+","+len+") returning $[#1] bytes of $[#2] at $[#3]: $[#4]",
            toRead, len, this, new ImmutableByteArray(data, offset, toRead));
      return toRead;
   }

   @Override
   public long skip(long length) throws IOException {
      // Clamped to the bytes left in the file, so skipping past the end stops at end of file.
      var intLength = Math.toIntExact(Math.min(length, fileCh.size() - (fileOffset + cursor)));
      logger.log(ctx, Level.FINER, "skip(#[$1]): Skip $[#2] bytes at $[#3]", length, intLength, this);
      // Below this threshold the cursor simply advances, possibly past limit; the next
      // prepareForRead then sees cursor >= limit and moves the window forward by cursor.
      if (intLength < cursor + buffer.limit()) {
         cursor += intLength;
         return intLength;
      }
      // Otherwise the window restarts at the target absolute position and is loaded on the next
      // read.
      writeToChannel();
      buffer.clear();
      fileOffset += cursor + intLength;
      cursor = 0;
      hasRead = false;
      return intLength;
   }

   @Override
   public long getOffset() {
      return fileOffset + cursor;
   }

   @Override
   public void write(int b) throws IOException {
      if (!prepareToWrite())
         throw new IOException("Insufficient capacity");
      // Limit is extended to cover the new byte so that it is included when the window is written
      // back.
      if (buffer.limit() <= cursor)
         buffer.limit(cursor + 1);
      buffer.put(cursor++, (byte)b);
      hasChanges = true;
      logger.log(ctx, Level.FINER,"write($[#1 (stringFormat='0x%02x')]): byte written @ $[#2]", b, this);
   }

   @Override
   public void write(byte[] b, int offset, int len) throws IOException {
      // Writes in slices that fit the window. With capacity 6, 26 bytes go out as 6, 6, 6, 6 and
      // 2; each full slice is flushed by the following prepareToWrite, and the last by flush or
      // close.
      while (len > 0) {
         if (!prepareToWrite())
            throw new IOException("Insufficient capacity");
         var toWrite = Math.min(buffer.capacity() - cursor, len);
         if (buffer.limit() < cursor + toWrite)
            buffer.limit(cursor + toWrite);
         for (int idx = 0; idx < toWrite; idx++)
            buffer.put(cursor + idx, b[offset + idx]);
         cursor += toWrite;
         hasChanges = true;
         offset += toWrite;
         len -= toWrite;
      }
   }

   @Override
   public String toString() {
      return new StringHelper("FileChByteStream[", "]", ", ")
            .append("fOffset", String.format("%08x", fileOffset))
            .append("bOffset", String.format("%03x", cursor))
            .append("bLimit", buffer.limit())
            .append("bCap=" + buffer.capacity())
            .toString();
   }

   @Override
   public void seek(long position) throws IOException {
      if (position == getOffset())
         return;

      if (position >= fileOffset && position < fileOffset + buffer.limit()) {
         // Target lies within the current buffer; only flush when moving backwards.
         var newOffset = Math.toIntExact(position - fileOffset);
         if (newOffset < cursor)
            writeToChannel();
         cursor = newOffset;
         logger.log(ctx, Level.FINE, "Local seek to $[#1 (stringFormat='%08x')] @ $[#2]", position, this);
      } else {
         writeToChannel();
         logger.log(ctx, Level.FINE, "Long seek to $[#1 (stringFormat='%08x')] @ $[#2]", position, this);
         buffer.clear();
         // Math.toIntExact throws ArithmeticException for a position beyond int range. With
         // hasRead false, the next read loads from the new position.
         fileOffset = Math.toIntExact(position);
         cursor = 0;
         hasRead = false;
      }
   }

   /**
    * Saves the pending window, then asks the channel to force its content to storage, including
    * file metadata when metaData is true.
    */
   public void forceFile(boolean metaData) throws IOException {
      writeToChannel();
      fileCh.force(metaData);
   }

   @Override
   public void flush() throws IOException {
      writeToChannel();
   }

   @Override
   public void close() throws IOException {
      // Flushing first means pending bytes are written before the channel closes.
      flush();
      fileCh.close();
   }

   /**
    * Writes "0123456789" to a temporary file and reads it with a 3-byte window, byte by byte and
    * then in arrays. It then steps back one byte, writes 0xaa, steps back again and rereads.
    * Finally it writes the alphabet with a 6-byte window into a second file and reads it back in
    * 8-byte pieces.
    */
   public static void main(@NonNull String[] args) throws Exception {
      try (
            var ctx = ActorContext.toCommandLineContext();
      ) {
         final var tmpDir = ctx.properties().getProperty(ctx, SystemPropertyKeys.tmpDir);
         var file = new File(tmpDir, "test.data");
         var outFile = new File(tmpDir, "test2.data");
         Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
         // Deleting the second file first means its content comes only from this run.
         outFile.delete();
         try (FileChannelByteStream byteStream = new FileChannelByteStream(ctx, FileChannel.open(file.toPath(), StandardOpenOption.READ), 3)) {
            logger.section(ctx, Level.INFO, "Read as bytes");
            int read, run = 0;
            // run caps the loop at 20 reads.
            while ((read = byteStream.read()) != -1 && run++ < 20)
               logger.log(ctx, Level.INFO, "--> " + String.format("%02x", read));
         }

         try (FileChannelByteStream arrayStream = new FileChannelByteStream(ctx, FileChannel.open(file.toPath(), StandardOpenOption.READ), 3)) {
            logger.section(ctx, Level.INFO, "Read as ByteArrays");
            logger.log(ctx, Level.INFO, "--> " + arrayStream.readRawByteArray(3));
            logger.log(ctx, Level.INFO, "--> " + arrayStream.readRawByteArray(2));
            logger.log(ctx, Level.INFO, "--> " + arrayStream.readRawByteArray(3));
            logger.log(ctx, Level.INFO, "--> " + arrayStream.readRawByteArray(3));
            logger.log(ctx, Level.INFO, "--> " + arrayStream.readRawByteArray(3));
         }
         try (FileChannelByteStream seekStream = new FileChannelByteStream(ctx, FileChannel.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE), 3)) {
            logger.section(ctx, Level.INFO, "Read/Seek/Write/Seek/Read");
            logger.log(ctx, Level.INFO, "--> " + seekStream.readRawByteArray(2));
            logger.log(ctx, Level.INFO, "--> " + seekStream.readRawByteArray(2));
            seekStream.seek(seekStream.getOffset() - 1);
            seekStream.write(0xaa);
            seekStream.seek(seekStream.getOffset() - 1);
            logger.log(ctx, Level.INFO, "--> " + seekStream.readRawByteArray(2));
            logger.log(ctx, Level.INFO, "--> " + seekStream.readRawByteArray(2));
            logger.log(ctx, Level.INFO, "--> " + seekStream.readRawByteArray(10));
            logger.log(ctx, Level.INFO, "--> " + seekStream.readRawByteArray(10));
         }

         try (FileChannelByteStream writeStream = new FileChannelByteStream(ctx, FileChannel.open(outFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE), 6)) {
            logger.section(ctx, Level.INFO, "Write ByteArray");
            writeStream.write(ByteArray.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
         }

         try (FileChannelByteStream readBackStream = new FileChannelByteStream(ctx, FileChannel.open(outFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE), 10)) {
            logger.section(ctx, Level.INFO, "Read ByteArrays from file2");
            ByteArray data;
            while ((data = readBackStream.readRawByteArray(8)) != null && data.length() > 0)
               logger.log(ctx, Level.INFO, "Read $[#1]", data);
         }
      }
   }
}
