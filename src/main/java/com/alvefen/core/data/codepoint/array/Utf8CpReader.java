package com.alvefen.core.data.codepoint.array;

import com.alvefen.core.data.codepoint.CpReader;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.codec.Utf8CodePoints;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Utf8CpReader
	implements CpReader {
	private final @NonNull ByteReader source;
	private int nextCp;
	private boolean hasNext;
	
	public Utf8CpReader(@NonNull ByteReader source) {
		this.source = source;
	}

	@Override
	public long getPosition() {
		return source.position();
	}

	/**
	 * Decodes one code point ahead and caches it until read(). Every '\r' is dropped, so "\r\n"
	 * comes out as "\n".
	 */
	@Override
	public boolean hasMore() {
		if (hasNext) {
			return true;
		}
		while (source.hasMore()) {
			nextCp = source.read(Utf8CodePoints.codec);
			
			if (nextCp!='\r') {
				hasNext = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Relies on hasMore() to fill nextCp. Clearing hasNext makes the next call decode again.
	 */
	@Override
	public int read() {
		assertHasMore();
		hasNext=false;
		return nextCp;
	}

	@Override
	public void close() {
		source.close();
	}

	/**
	 * This counts code points, not source bytes. It is 1 while a code point is pending and 0 only
	 * once the stream is exhausted.
	 */
	@Override
	public int available() {
		return hasMore() ? 1 : 0;
	}

}
