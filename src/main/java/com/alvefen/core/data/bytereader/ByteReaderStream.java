package com.alvefen.core.data.bytereader;

import com.alvefen.core.data.ByteReader;
import com.alvefen.core.io.PositionAware;

import java.io.Closeable;

/**
 * A ByteReader that knows its offset and must be closed.
 */
public interface ByteReaderStream extends ByteReader, PositionAware, Closeable {
}
