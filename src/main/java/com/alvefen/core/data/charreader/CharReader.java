package com.alvefen.core.data.charreader;

import java.io.EOFException;
import java.io.IOException;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reads Unicode code points. The defaults build everything on read(), which returns -1 at end of
 * stream.
 */
public interface CharReader {
	//Reads a plain unicode code point; no UTF16 escape values.  
	//Returns -1 when reader is empty
	public int read() throws IOException;
	
	/**
	 * Returns fewer than length only when the stream ends.
	 */
	public default long skip(long length) throws IOException {
		long skipped;
		for (skipped = 0; skipped < length; ++skipped) 
			if (read() < 0)
				return skipped;
		return skipped;
	}
	
	/**
	 * Returns 0, never -1, at end of stream. It stops early only then.
	 */
	public default int read(@NonNull int @NonNull [] data, @NonNegative int offset, @NonNegative int len) throws IOException {
		int totalRead = 0;
		while (len > 0) {
			int read = read();
			if (read < 0)
				break;
			data[offset++] = read;
			--len;
			++totalRead;
		}
		return totalRead;
	}
	
	public default int read(@NonNull int @NonNull[] data) throws IOException {
		return read(data, 0, data.length);
	}
	
	/**
	 * Read len code points into an int array and returns it.
	 * @param len The number of code points to read.
	 * @return The code points read.
	 * @throws EOFException if the read does not returns len codepoints.
	 * @throws IOException
	 */
    public default @NonNull int @NonNull [] readFully(@NonNegative int len) throws IOException {
    	// Allocates a new array on each call. With len 0 nothing is read.
    	return readFully(new int[len],0,len);
    }
    
    /**
     * Read a data.length code points into the provided data buffer  
     * @param data where the code points are copied to
     * @return the {@code data}
     * @throws EOFException if the read does not returns len codepoints.
     * @throws IOException
     */
    public default @NonNull int @NonNull [] readFully(@NonNull int @NonNull[] data) throws IOException {
    	return readFully(data, 0, data.length);
    }
    
    /**
     * Read {@code len} code points into the provided data buffer  
     * @param data where the code points are copied to
     * @param offset the index at which data is copied into {@code data}
     * @param len number of code points to read.
     * @return the {@code data}
     * @throws EOFException if the read does not returns len codepoints.
     * @throws IOException
     */
    public default @NonNull int @NonNull [] readFully(@NonNull int @NonNull[] data, @NonNegative int offset, @NonNegative int len) throws IOException {
    	// Only checked when assertions are enabled.
    	assert offset >= 0 : "Offset " + offset + " is invald";
    	while (len > 0) {
    		int read = read(data, offset, len);
    		// A zero-length read means the stream ended. Code points already copied stay in data.
    		if (read <= 0)
    			throw new EOFException();
    		offset += read;
    		len -= read;
    	}
    	return data;
    }
    
	public default void skipFully(@NonNegative long len) throws IOException {
		while (len > 0) {
			long skipped = skip(len);
			// Input skipped before the stream ended stays consumed when this throws.
			if (skipped <= 0)
				throw new EOFException();
			len -= skipped;
		}
	}
}
