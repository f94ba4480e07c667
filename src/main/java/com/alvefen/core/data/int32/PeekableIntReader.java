/*
 * An IntReader that also declares peek(), which returns an int.
 */
package com.alvefen.core.data.int32;

public interface PeekableIntReader
	extends IntReader {

	public int peek();
}
