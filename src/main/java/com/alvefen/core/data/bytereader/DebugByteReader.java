/*
 * Reads from a DebugByteArray whose own cursor is the reader's position, so each read and skip
 * moves that cursor. Annotation calls and debug are forwarded to the same array. Reads are clamped
 * to the bytes left, and the end of data is reported as null or -1.
 */
package com.alvefen.core.data.bytereader;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.DataAnnotationWriter;
import com.alvefen.core.data.DebugByteArray;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A byte reader implementation that allows debugging annotations to be
 * accumulated while reading and then displayed when done
 */
public class DebugByteReader
implements ByteReaderStream, Debuggable, DataAnnotationWriter {
	private final @NonNull DebugByteArray byteArray;
	
	public DebugByteReader(@NonNull DebugByteArray byteArray) {
		this.byteArray=byteArray;
		// The array's cursor is reset so a reader always starts at byte 0, even if the array was
		// read before.
		this.byteArray.seek(0);
	}

	@Override
	public long getOffset() {
		return byteArray.getOffset();
	}
	
	/**
	 * The offset is truncated to int to match the array's int length.
	 */
	private int offset() {
		return (int)byteArray.getOffset();
	}

	public int bytesRemaining() {
		return byteArray.length()-offset();
	}
	
	@Override
	public long skip(@NonNegative long length) {
		// Clamping keeps the seek inside the array. Example: with 5 bytes left and length 20, it
		// moves to the end and returns 5.
		int toSkip=(int)Math.min(bytesRemaining(), length);
		byteArray.seek(offset()+toSkip);
		return toSkip;
	}

	@Override
	public @Nullable ByteArray readRawByteArray() {
		// Returns null, not an empty array, once the end is reached.
		int bytesRemaining=bytesRemaining();
		if(bytesRemaining>0)
			return byteArray.getByteArray(bytesRemaining);
		return null;
	}

	@Override
	public @Nullable ByteArray readRawByteArray(@Positive int bytesToRead) {
		int bytesRemaining=bytesRemaining();
		if(bytesRemaining>0)
			return byteArray.getByteArray(Math.min(bytesRemaining, bytesToRead));
		return null;
	}

	public @Nullable ByteArray peekRaw() {
		int bytesRemaining=bytesRemaining();
		// The start is passed as offset() explicitly instead of relying on the array's cursor.
		if(bytesRemaining>0)
			return byteArray.getByteArray(offset(),bytesRemaining);
		return null;
	}

	public @Nullable ByteArray peekRaw(@Positive int bytesToRead) {
		int bytesRemaining=bytesRemaining();
		if(bytesRemaining>0)
			return byteArray.getByteArray(offset(),Math.min(bytesRemaining, bytesToRead));
		return null;
	}
	
	@Override
	public int read() {
		if(bytesRemaining()>0)
			return byteArray.getByte();
		return -1;
	}

	@Override
	public int read(@NonNull byte[] data, @NonNegative int offset, @NonNegative int len) {
		int bytesRemaining=bytesRemaining();
		// Returns -1 only when no bytes are left; a len larger than what remains is cut down to
		// it.
		if(bytesRemaining>0)
			return byteArray.getBytes(data,offset,Math.min(bytesRemaining, len));
		return -1;
	}

	@Override
	public String toString() {
		// Shows offset/length followed by all remaining bytes via peekRaw.
		return this.getClass().getSimpleName()+"["+getOffset()+"/"+byteArray.length()+"]: "+peekRaw();
	}

	@Override
	public void close() {
		// Nothing to do.
	}

	@Override
	public void annotate(@NonNull String message) {
		byteArray.annotate(message);
	}

	@Override
	public void endAnnotation() {
		byteArray.endAnnotation();
	}

	public void clearAnnotations() {
		byteArray.clearAnnotations();
	}
	
	@Override
	public void debug(ActorContext ctx, FormattedText.FormattedTextWriter out, Level level)
	throws TypeConversionException {
		byteArray.debug(ctx, out, level);
	}
	
}
