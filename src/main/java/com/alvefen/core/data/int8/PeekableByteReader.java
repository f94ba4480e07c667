package com.alvefen.core.data.int8;

/**
 * Adds peek() to ByteReader: the next byte, sign-extended, without moving the position.
 */
public interface PeekableByteReader
	extends ByteReader {

	public int peek();
}
