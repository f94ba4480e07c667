/*
 * Defines a code-point reader with one rollback mark, and builds prefix matching and bounded
 * search on it by marking, reading ahead, then undoing or committing.
 */
package com.alvefen.core.data.charreader;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface BufferedCharReader extends CharReaderStream {
	public void mark() throws IOException;

	public boolean hasMarkPoint();

	public void undoRead() throws IOException;

	public void commitRead() throws IOException;

	public static enum SearchResult {
		endOfStream,
		found,
		notFound;
	}
	
	/**
	 * Always leaves the mark cleared: only a found match with consume set is committed, and every
	 * other outcome rewinds.
	 */
	public default @NonNull SearchResult startsWith(@NonNull String match, boolean consume) throws IOException {
		mark();
		switch (startsWith(this,match.codePoints().toArray())) {
		case endOfStream:
			undoRead();
			return SearchResult.endOfStream;
		case found:
			if (consume)
				commitRead();
			else
				undoRead();
			return SearchResult.found;
		default:
			undoRead();
			return SearchResult.notFound;
		}
	}
	
	public static @NonNull SearchResult startsWith(CharReader r, @NonNull int[] codePoints) throws IOException {
		int len = codePoints.length;
		for (int idx = 0; idx < len; ++idx) {
			int read = r.read();
			// Running out before a mismatch gives endOfStream, so matching "ab" against a stream
			// holding only "a" reports endOfStream.
			if (read == -1)
				return SearchResult.endOfStream;
			if (codePoints[idx] != read)
				return SearchResult.notFound;
		}
		return SearchResult.found;
	}

	public default @NonNull int indexOf(@NonNull String match, int maxSearchDistance, boolean consume) throws IOException {
		int codePoints @NonNull [] = match.codePoints().toArray();
		for (int idx = 0; idx < maxSearchDistance; ++idx) {
			// Each start offset is retried from a fresh mark: for "o" in "llo", offsets 0 and 1
			// fail and 2 is returned.
			mark();
			skip(idx);
			switch (startsWith(this,codePoints)) {
			case endOfStream:
				undoRead();
				return -1; 
			case found:
				if (consume)
					commitRead();
				else
					undoRead();
				return idx;
			default:
				undoRead();
			}
		}
		return -1;
	}

}
