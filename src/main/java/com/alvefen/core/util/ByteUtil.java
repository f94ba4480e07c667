package com.alvefen.core.util;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;

import java.io.IOException;
import java.io.OutputStream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.tainting.qual.Untainted;

public final class ByteUtil {
    private ByteUtil() {
    	// Utility Class
    }

    /**
     * Returns the offset of the first byte needed to keep a big-endian two's complement value and
     * its sign, using the same rule as the byte array form below. For example, ff ff 80 returns
     * offset+2, since 80 alone is -128. For 00 80 it returns offset, because 80 needs the leading
     * 00 to stay positive.
     */
    public static int trimSignedValue(@Untainted @NonNull ByteArray data, int offset, int length) {
        // At least one byte is always kept. A length of 1 or less returns offset unchanged.
        while (length-- > 1) {
            int value = data.getByte(offset);
            // If the value isn't 00 or ff there it has data in it.
            //
            if (value != 0 && value != 0xff)
                return offset;
            
            // The next value needs to have the same sign as the current value, otherwise the single bit required
            // to represent this value cannot be overwritten with this value.
            //
            int nextValue = data.getByte(offset + 1);
            if (((nextValue ^ value) & 0x80) != 0)
                return offset;
            
            // Move to the next value, if any, and continue trimming.
            //
            ++offset;
        }
        return offset;
    } 
    
    /**
     * Bytes are masked to 0..255 so the 0xff test and the 0x80 sign bit test work on unsigned
     * values.
     */
    public static int trimSignedValue(@Untainted byte data[], int offset, int length) {
        while (length-- > 1) {
            int value = data[offset] & 0xff;
            // If the value isn't 0 or ff there it has data in it.
            //
            if (value != 0 && value != 0xff)
                return offset;
            
            // The next value needs to have the same sign as the current value, otherwise the single bit required
            // to represent this value cannot be overwritten with this value.
            //
            int nextValue =  data[offset + 1] & 0xff;
            if (((nextValue ^ value) & 0x80) != 0)
                return offset;
            
            // Move to the next value, if any, and continue trimming.
            //
            ++offset;
        }
        return offset;
    } 
    
    /**
     * Input that is already finalSize long is returned as is, not copied. Shorter input is written
     * into a new array and left-padded to finalSize with padByte. Longer input throws.
     */
    public static @NonNull ByteArray leftPad(@Untainted @NonNull ByteArray data, int finalSize, int padByte) {
        if (data.length() > finalSize)
            throw new IllegalArgumentException("Cannot pad " + data.length() + " to " + finalSize + " bytes");
        if (data.length() == finalSize)
            return data;
        
        MutableByteArray copy = new MutableByteArray(finalSize);
        copy.write(data);
        copy.leftPad(finalSize,padByte);
        return copy;
    }
    
    /**
     * Writes data on its own thread and closes out afterwards, so the calling thread stays free
     * while the write blocks.
     */
    public static class DataWriterThread implements AutoCloseable {
    	private final @NonNull Thread thread;
    	private final @NonNull OutputStream out;
    	private @Nullable IOException exception;
    	
    	public DataWriterThread(@NonNull OutputStream out,@NonNull ByteArray data) {
    		this.out = out;
    		thread = new Thread("DataWriterThread") {
    			@Override
    			public void run() {
    				// out is closed whether or not the write fails. An IOException from either the
    				// write or the close is kept for close() to rethrow.
    				try {
	    				try {
		    				out.write(data.getBytes());
	    				} finally {
		    				out.close();
	    				}
    				} catch (IOException e) {
    					exception = e;
    				}
    			}
    		};
    		thread.start();
    	}
    	
    	/**
    	 * Waits for the writer to finish, then rethrows any IOException it recorded. join also
    	 * makes that recorded exception visible to this thread. An interrupt during join goes to
    	 * this thread's uncaught exception handler instead of being thrown.
    	 */
    	@Override
		public void close() throws IOException {
    		try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
			if (exception != null)
				throw exception;
		}
    }
}
