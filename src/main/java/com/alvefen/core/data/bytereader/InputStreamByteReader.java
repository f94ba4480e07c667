/*
 * Adapts an InputStream to ByteReaderStream, counting the bytes it delivers or skips so getOffset
 * reports the position since construction. The total length is known only when built from a File,
 * where it is taken from the file size at construction.
 */
package com.alvefen.core.data.bytereader;

import com.alvefen.core.util.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class InputStreamByteReader
implements ByteReaderStream {
	private final @NonNull InputStream in;
	/**
	 * Is null when the source is a plain stream.
	 */
	private final @Nullable Long length;
	private @NonNegative long offset;

	public InputStreamByteReader(@NonNull File file)
	throws FileNotFoundException {
		this.in=new FileInputStream(file);
		this.length=file.length();
	}

	public InputStreamByteReader(@NonNull InputStream in) {
		this.in=in;
		this.length=null;
	}
	
	public @Nullable Long getLength() {
		return length;
	}

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public int read() throws IOException {
		int out=in.read();
		if(out>=0)
			++offset;
		return out;
	}
	
	@Override
	public @NonNull String toString() {
		return new StringHelper(getClass())
			.append(offset)
			.append("/"+length,length!=null)
			.toString();
	}
	

	@Override
	public int read(byte[] data, int offset, int len) 
	throws IOException{
		assert offset>=0:"Offset of "+offset+" is invalid";
		assert offset+len<=data.length;
		int out=in.read(data,offset,len);
		// An end-of-stream -1 is not added to the offset.
		if(out>=0)
			this.offset+=out;
		return out;
	}

	@Override
	public void close() throws IOException {
		this.in.close();
	}

	@Override
	public long skip(long length) 
	throws IOException {
		long out=in.skip(length);
		// Only positive skip counts move the offset.
		if(out>0)
			offset+=out;
		return out;
	}
}
