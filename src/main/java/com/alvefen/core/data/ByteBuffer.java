/*
 * Combines reading and writing in one interface with no members of its own.
 */
package com.alvefen.core.data;

public interface ByteBuffer extends ByteReader, ByteWriter {
}
