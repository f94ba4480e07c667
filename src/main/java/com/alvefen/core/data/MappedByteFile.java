/*
 * Maps a region of a file into memory and hands out bounded, buffered views of it. Readers copy a
 * range of the mapping into their own direct buffer when created or reread. Writers collect bytes
 * in their own buffer and copy them into the mapping only when closed, which also stamps the time
 * of the last write. flush forces the channel only when there has been a write since the previous
 * flush, and periodicFlush can run flush on a background thread. Every move of the mapping's
 * shared position happens under the file object's lock, and byte-range locks on the same channel
 * come from newExclusiveLock and newSharedLock.
 */
package com.alvefen.core.data;

import com.alvefen.core.data.bytereader.ByteBufferReader;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.print.text.HexDump.HexDumpWriter;
import com.alvefen.core.print.text.HexDump.Mode;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.thread.PeriodicThread;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.IoUtil;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.nio.channels.FileLock;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MappedByteFile
implements Closeable {
        
    private final @NonNull File filePath;
    private final @NonNull FileChannel fc;
    private final @NonNull MappedByteBuffer mappedBuffer;
    /**
     * Null until periodicFlush is first called; close stops it.
     */
    private @Nullable PeriodicThread periodicFlusher;
    /**
     * Channel size read right after mapping; a READ_WRITE mapping past the end of the file grows
     * it, so this can exceed the size the file had before opening.
     */
    private final long fileSize;
    /**
     * Position of the mapped region within the file; the int offsets given to readers and writers
     * count from here, not from the start of the file.
     */
    private final long offset;
    private final long len;
    private final boolean readOnly;
    private boolean closed = false;
    /**
     * lastWrite holds the System.nanoTime of the last copy into the mapping, and lastFlush holds
     * the lastWrite value seen by the last flush; equal values mean nothing is pending, and both
     * start at 0.
     */
    private long lastWrite = 0;
    private long lastFlush = 0;  
    
    public MappedByteFile(@NonNull File path,
            long offset,
            long len,
            Set<? extends OpenOption> openOptions,
            MapMode mode)
    throws IOException {
        this.filePath = path;
        this.offset = offset;
        this.len = len;
        // The file counts as read-only if the mapping is READ_ONLY or if the channel options lack
        // WRITE.
        this.readOnly = mode==MapMode.READ_ONLY
            ||!openOptions.contains(StandardOpenOption.WRITE);
        this.fc = FileChannel.open(path.toPath(),openOptions);
        // If mapping or sizing fails, the channel is closed before rethrowing, so a failed
        // constructor does not leave the file open.
        try {
            this.mappedBuffer = this.fc.map(mode, offset, len);
            this.fileSize = this.fc.size();
        }
        catch(IOException|RuntimeException e) {
            this.fc.close();
            throw e;
        }
    }

    public MappedByteFile(@NonNull File path,
            long offset,
            long defaultLen,
            FileMode mode,
            StandardOpenOption... otherOptions)
    throws IOException {
        this.filePath = path;
        this.offset = offset;
        // An existing file is mapped from offset to its end using the mode's fallback for existing files
        if (path.exists()) {
            // Example: a 4096-byte file opened at offset 1024 maps 3072 bytes and defaultLen is
            // ignored; creatableNew then becomes writable, so CREATE_NEW does not reject the
            // existing file.
            len = path.length() - offset;
            mode = mode.modeIfExists;
        }
        else
            len = defaultLen;
        // Checked after any fallback; only FileMode.readOnly counts.
        readOnly = mode.isReadOnly();
        this.fc = FileChannel.open(path.toPath(),mode.openOptions(otherOptions));
        try {
            this.mappedBuffer = this.fc.map(mode.mapMode, offset, len);
            this.fileSize = this.fc.size();
        }
        catch(IOException|RuntimeException e) {
            this.fc.close();
            throw e;
        }
    }
    
    public static @NonNull MappedByteFile openForRead(@NonNull File path,
            StandardOpenOption... otherOptions)
    throws IOException {
        EnumSet<StandardOpenOption> options = EnumSet.of(StandardOpenOption.READ);
        Collections.addAll(options,otherOptions);
        // Maps the whole current file from offset 0; the channel is opened with READ, so a missing
        // file fails to open.
        return new MappedByteFile(path,0,path.length(),options,MapMode.READ_ONLY);
    }
    
    public static @NonNull MappedByteFile openForWrite(@NonNull File path,long defaultSize,
            StandardOpenOption... otherOptions)
    throws IOException {
        EnumSet<StandardOpenOption> options = EnumSet.of(StandardOpenOption.WRITE,StandardOpenOption.READ);
        Collections.addAll(options,otherOptions);
        // An existing file keeps its current length; a missing file is mapped at defaultSize,
        // which grows it to that size, but it is only created if otherOptions includes CREATE or
        // CREATE_NEW.
        if (path.exists())
            return new MappedByteFile(path,0,path.length(),options,MapMode.READ_WRITE);
        else
            return new MappedByteFile(path,0,defaultSize,options,MapMode.READ_WRITE);
    }
    
    /**
     * Resizes the channel only; the existing mapping and the fileSize read at construction stay as
     * they were.
     */
    public void truncate(long size)
    throws IOException {
        fc.truncate(size);
    }
    
    public boolean isReadOnly() {
        return readOnly;
    }

    
    public @NonNull File getFilePath() {
        return filePath;
    }
        
    /**
     * Copies buffer.remaining() bytes, starting at position in the mapping, into buffer, then
     * flips buffer so the copied bytes are readable from index 0. Moving the shared position and
     * slicing must happen together under the lock, or another thread could move the position in
     * between. If fewer bytes than requested remain after position, slice.limit throws
     * IllegalArgumentException.
     */
    private void readBuffer(@NonNull ByteBuffer buffer,int position)
    throws IOException {
        synchronized(this) {
            mappedBuffer.position(position);
            @NonNull ByteBuffer slice = mappedBuffer.slice();
            slice.limit(buffer.remaining());
            buffer.put(slice);
        }
        // buffer belongs to the caller, so flipping it needs no lock.
        buffer.flip();
    }

    /**
     * Copies the bytes the caller put into buffer, from index 0 up to its cursor, into the mapping
     * at position.
     */
    private void writeBuffer(@NonNull ByteBuffer buffer,int position)
    throws IOException {
        // Flipping turns the filled part into the remaining range. Example: with a mapping limit
        // of 4096, 100 bytes at position 4000 reach 4100 > 4096, so an IOException is thrown
        // before anything is copied.
        buffer.flip();
        if (buffer.remaining()+position>mappedBuffer.limit())
            throw new IOException("Write of "+buffer.remaining()+" byte(s) at offset "+position+" will exceed max size of "+mappedBuffer.limit());
        synchronized(this) {
            try {
                mappedBuffer.position(position);
                @NonNull ByteBuffer slice = mappedBuffer.slice();
                slice.put(buffer);
                // Stamping lastWrite is what makes the next flush force the channel.
                lastWrite = System.nanoTime();
            }
            catch(IllegalArgumentException e) {
                System.out.println("-- this.mappedBuffer.position("+position+"): " + mappedBuffer);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns a view of size bytes from position that shares the mapping's content, so writes
     * through it go straight into the mapping.
     */
    private synchronized @NonNull ByteBuffer slice(final int position,final int size)
    throws IOException {
        mappedBuffer.position(position);
        java.nio.ByteBuffer slice = mappedBuffer.slice();
        slice.limit(size);
        return slice;
    }
    
    /**
     * Only the first call starts the flusher; later calls keep the existing thread and its period.
     */
    public synchronized void periodicFlush(final long period) {
        if (periodicFlusher==null)
            periodicFlusher = new PeriodicThread("PollFlush",period,invocationNUmber->flush());
    }
    
    /**
     * Sets the channel to size bytes, exactly as truncate does.
     */
    public void clearFile(long size)
    throws IOException {
        fc.truncate(size);
    }
    
    /**
     * Compares the two stamps instead of keeping a dirty flag; force(true) also writes file
     * metadata.
     */
    public synchronized void flush()
    throws IOException {
        if (lastWrite!=lastFlush) {
            lastFlush = lastWrite;
            fc.force(true);
        }
    }
    
    public long fileSize() {
        return fileSize;
    }
    
    public long offset() {
        return offset;
    }
    
    public long len() {
        return len;
    }
    
    @Override 
    public String toString() {
        // offset is shown only when nonzero, len only when it differs from fileSize, and
        // mayNeedFlush only when a flusher exists and a write is pending.
        return new StringHelper(getClass())
            .append("filePath",filePath)
            .append("fileSize",fileSize)
            .append("offset",offset,offset!=0)
            .append("len",len,len!=fileSize)
            .append("mayNeedFlush",periodicFlusher!=null&&lastWrite!=lastFlush)
            .toString();
    }
    
    /**
     * Holds a private copy of one range of the mapping, so later writes to the mapping are not
     * seen until reread.
     */
    public class MappedByteReader
    extends ByteBufferReader
    implements Debuggable {
        
        protected final @Nullable String name;
        /**
         * Start of the range, counted from the start of the mapped region.
         */
        protected int offset;
        protected transient @Nullable MutableByteArray peek;
        
        MappedByteReader(@Nullable String name,int offset, int size)
        throws IOException {
            
            // The buffer is sized exactly to the range, then readBuffer fills and flips it, so the
            // cursor starts at 0 over all size bytes.
            super(ByteBuffer.allocateDirect(size),offset);
            this.name = name;
            this.offset = offset;
            MappedByteFile.this.readBuffer(byteBuffer,offset);
            peek = null;
        }
        
        @Override 
        public String toString() {
            return new StringHelper(getClass())
                .append(name)
                .append("startOffset",String.format("%x",offset))
                .append("offset",String.format("%x",getOffset()))
                .append("len",String.format("%x",byteBuffer.limit()))
                .append("cursor",String.format("%x",byteBuffer.position()))
                .toString();
                
        }
        
        /**
         * Resets cursor and limit, then copies the full range from the mapping again.
         */
        public void reread()
        throws IOException {
            byteBuffer.clear();
            MappedByteFile.this.readBuffer(byteBuffer,offset);
        }
        
        public void rewind() {
            byteBuffer.rewind();
        }
        
        /**
         * Position within the mapped region, found as start plus cursor: a start of 0x100 with a
         * cursor of 0x10 gives 0x110.
         */
        @Override
        public long getOffset() {
            return offset+byteBuffer.position();
        }
        
        /**
         * Dumps the buffer in two parts: the bytes before the cursor as active, and the bytes from
         * the cursor up to the limit as inactive. Both parts are read by index, so the cursor does
         * not move.
         */
        @Override
        public void debug(@NonNull ActorContext ctx,
                @NonNull FormattedTextWriter out,
                @NonNull Level level)
        throws TypeConversionException {
            int limit = byteBuffer.limit();
            int pos = byteBuffer.position();
            try(HexDumpWriter hex = out.start(HexDump.format)) {
                // Numbers the dump from startingOffset.
                hex.setPosition(startingOffset);
                if (pos>0) {
                    MutableByteArray peek = new MutableByteArray(pos);
                    for(int idx=0;idx<pos;++idx)
                        peek.write(byteBuffer.get(idx));
                    hex.write(Mode.active,peek);
                }
                if (limit>pos) {
                    MutableByteArray peek = new MutableByteArray(limit-pos);
                    for(int idx=pos;idx<limit;++idx)
                        peek.write(byteBuffer.get(idx));
                    hex.write(Mode.inactive,peek);
                }
            }
        }
        
        @Override
        public void close()
        throws IOException {
            super.close();;
        }
    }
    
    /**
     * Collects bytes in its own direct buffer; nothing reaches the mapping until close copies the
     * bytes from index 0 up to the cursor to the start offset.
     */
    public class MappedByteWriter
    extends ByteBufferWriter
    implements Debuggable {
        
        protected final @Nullable String name;
        protected int offset;
        protected transient @Nullable MutableByteArray peek;
        protected boolean closed = false;
        
        MappedByteWriter(@Nullable String name,int offset, int size)
        throws IOException {
            // Unlike the reader, nothing is read from the mapping here, so the buffer starts
            // zero-filled with the cursor at 0.
            super(ByteBuffer.allocateDirect(size),offset);
            this.name = name;
            this.offset = offset;
            peek = null;
        }
        
        @Override 
        public String toString() {
            return new StringHelper(getClass())
                .append(name)
                .append("startOffset",String.format("%x",offset))
                .append("offset",String.format("%x",getOffset()))
                .append("len",String.format("%x",byteBuffer.limit()))
                .append("cursor",String.format("%x",byteBuffer.position()))
                .toString();
                
        }
        
        /**
         * Loads the mapping's current bytes for the range and flips the buffer, leaving the cursor
         * at 0.
         */
        public void reread()
        throws IOException {
            byteBuffer.clear();
            MappedByteFile.this.readBuffer(byteBuffer,offset);
        }
        
        public void rewind() {
            byteBuffer.rewind();
        }
        
        @Override
        public long getOffset() {
            return offset+byteBuffer.position();
        }
        
        @Override
        public void debug(@NonNull ActorContext ctx,
                @NonNull FormattedTextWriter out,
                @NonNull Level level)
        throws TypeConversionException {
            int limit = byteBuffer.limit();
            int pos = byteBuffer.position();
            // Same split as the reader's dump, but no starting position is set on the dump.
            try(HexDumpWriter hex = out.start(HexDump.format)) {
                if (pos>0) {
                    MutableByteArray peek = new MutableByteArray(pos);
                    for(int idx=0;idx<pos;++idx)
                        peek.write(byteBuffer.get(idx));
                    hex.write(Mode.active,peek);
                }
                if (limit>pos) {
                    MutableByteArray peek = new MutableByteArray(limit-pos);
                    for(int idx=pos;idx<limit;++idx)
                        peek.write(byteBuffer.get(idx));
                    hex.write(Mode.inactive,peek);
                }
            }
        }
        
        /**
         * The closed flag makes the copy into the mapping happen once, however many times close is
         * called; this method locks the writer, while writeBuffer locks the file.
         */
        @Override
        public synchronized void close()
        throws IOException {
            if (!closed) {
                MappedByteFile.this.writeBuffer(byteBuffer,offset);
                closed = true;
                super.close();
            }
        }
    }
    
    /**
     * Holds a byte-range lock on the file's channel, taken without waiting.
     */
    public class MappedByteFileLock
    implements Closeable {
        private final @NonNull FileLock lock;
        private boolean closed = false;
        
        MappedByteFileLock(@Nullable String name,long offset,long size,boolean shared) throws IOException {
            // tryLock returns null when another program holds an overlapping lock, and that
            // becomes an IOException here; an overlapping lock held inside this JVM makes tryLock
            // throw OverlappingFileLockException instead.
            @Nullable FileLock lock = fc.tryLock(offset,size,shared);
            if (lock==null)
                throw new IOException("Cannot obtain a lock on "+this);
            this.lock = lock;
        }
        
        public synchronized boolean isClosed() {
            return closed;
        }
        
        /**
         * Releases the lock if the object is collected without being closed.
         */
        @Override
        protected void finalize()
        throws Exception {
            close();
        }
        
        @Override
        public synchronized void close()
        throws IOException {
            // The flag makes close idempotent.
            if (!closed) {
                lock.close();
                closed = true;
            }
        }
    }
    
    
    /**
     * Takes a shared lock on an int range; it has no closed flag of its own.
     */
    public class MappedByteFileSharedLock
    implements Closeable {
        private final @NonNull FileLock lock;
        
        MappedByteFileSharedLock(@Nullable String name,int offset,int size) throws IOException {
            @Nullable FileLock lock = fc.tryLock(offset,size,true);
            if (lock==null)
                throw new IOException("Cannot obtain a lock on "+this);
            this.lock = lock;
        }
        
        @Override
        public void close() throws IOException {
            lock.close();
        }
    }
    
    /**
     * ByteBuffer positions are int, so offset and size pass through IoUtil.toInt; both count from
     * the start of the mapped region.
     */
    public @NonNull MappedByteReader newReader(@Nullable String name,long offset,long size)
    throws IOException {
        return new MappedByteReader(name,IoUtil.toInt(offset),IoUtil.toInt(size));
    }
    
    public @NonNull MappedByteWriter newWriter(@Nullable String name,long offset,long size)
    throws IOException {
        return new MappedByteWriter(name,IoUtil.toInt(offset),IoUtil.toInt(size));
    }

    /**
     * offset here is a file position as FileChannel.tryLock takes it, not a position relative to
     * the mapped region. An exclusive lock needs a channel opened for writing.
     */
    public @NonNull MappedByteFileLock newExclusiveLock(@Nullable String name,long offset,long size)
    throws IOException {
        return new MappedByteFileLock(name,offset,size,false);
    }

    /**
     * A shared lock needs a channel opened for reading.
     */
    public @NonNull MappedByteFileLock newSharedLock(@Nullable String name,long offset,long size)
    throws IOException {
        return new MappedByteFileLock(name,offset,size,true);
    }

    public synchronized boolean isClosed() {
        return closed;
    }
    
    /**
     * Closes the file if the object is collected without being closed.
     */
    @Override
    protected void finalize()
    throws Exception {
        close();
    }



    /**
     * Stops the flusher before closing the channel, then marks the file closed, and repeat calls
     * do nothing. No flush is done here.
     */
    @Override
    public synchronized void close()
    throws IOException {
        if (!closed) {
            if (periodicFlusher!=null)
                periodicFlusher.close();
            fc.close();
            closed = true;
        }
    }
    
    /**
     * Each mode pairs open options with a map mode and a fallback mode, and the second constructor
     * switches to the fallback when the file already exists.
     */
    public enum FileMode {
        readOnly(
            EnumSet.of(StandardOpenOption.READ),
            MapMode.READ_ONLY,
            null),
        writable(
            EnumSet.of(StandardOpenOption.READ,StandardOpenOption.WRITE),
            MapMode.READ_WRITE,
            null),
        creatable(
            EnumSet.of(StandardOpenOption.CREATE,StandardOpenOption.READ,StandardOpenOption.WRITE),
            MapMode.READ_WRITE,
            null),
        /**
         * Requires a new file when the file is missing, but the writable fallback opens an
         * existing file instead of failing.
         */
        creatableNew(
            EnumSet.of(StandardOpenOption.CREATE_NEW,StandardOpenOption.READ,StandardOpenOption.WRITE),
            MapMode.READ_WRITE,
            writable),
        creatableNewSparse(
            EnumSet.of(StandardOpenOption.CREATE_NEW,StandardOpenOption.SPARSE,StandardOpenOption.READ,StandardOpenOption.WRITE),
            MapMode.READ_WRITE,
            writable),
        /**
         * No fallback: on an existing file, CREATE_NEW makes the open fail with
         * FileAlreadyExistsException.
         */
        createNew(
            EnumSet.of(StandardOpenOption.CREATE_NEW,StandardOpenOption.READ,StandardOpenOption.WRITE),
            MapMode.READ_WRITE,
            null),
        createNewSparse(
            EnumSet.of(StandardOpenOption.CREATE_NEW,StandardOpenOption.SPARSE,StandardOpenOption.READ,StandardOpenOption.WRITE),
            MapMode.READ_WRITE,
            null),
        ;
        
        public final @NonNull Set<? extends OpenOption> openOptions;
        public final @NonNull MapMode mapMode;
        public final @NonNull FileMode modeIfExists;
        
        /**
         * A null fallback makes the mode fall back to itself.
         */
        FileMode(@NonNull Set<? extends OpenOption> openOptions,@NonNull MapMode mapMode,@Nullable FileMode modeIfExists) {
            this.openOptions = Collections.unmodifiableSet(openOptions);
            this.mapMode = mapMode;
            if (modeIfExists==null)
                this.modeIfExists = this;
            else
                this.modeIfExists = modeIfExists;
        }
        
        /**
         * With no extra options, the shared unmodifiable set is returned; otherwise a new set
         * merges both, for example creatable plus TRUNCATE_EXISTING.
         */
        public @NonNull Set<? extends OpenOption> openOptions(OpenOption... options) {
            if (options.length==0)
                return openOptions;
            HashSet<OpenOption> set = new HashSet<>(openOptions);
            Collections.addAll(set,options);
            return set;
        }
        
        public @NonNull MapMode mapMode() {
            return mapMode;
        }
        
        /**
         * True only for the readOnly constant; every other mode maps READ_WRITE.
         */
        public boolean isReadOnly() {
            return this==readOnly;
        }
    }
    
}
