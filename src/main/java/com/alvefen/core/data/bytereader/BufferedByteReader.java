package com.alvefen.core.data.bytereader;

import java.io.IOException;

/**
 * A reader with one mark point: bytes read after mark() can be given back with undoRead() or
 * dropped with commitRead().
 */
public interface BufferedByteReader extends ByteReaderStream {
	/**
	 * Throws when a mark is already set.
	 */
	public void mark() throws IOException;

	public boolean hasMarkPoint();

	/**
	 * Goes back to the mark and clears it; throws when no mark is set.
	 */
	public void undoRead() throws IOException;

	/**
	 * Keeps what was read since the mark and clears it; throws when no mark is set.
	 */
	public void commitRead() throws IOException;
}
