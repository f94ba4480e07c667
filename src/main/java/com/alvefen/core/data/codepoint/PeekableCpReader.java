/*
 * Joins PeekableIntReader and CpReader into one type, adding nothing.
 */
package com.alvefen.core.data.codepoint;

import com.alvefen.core.data.int32.PeekableIntReader;

public interface PeekableCpReader
	extends PeekableIntReader, CpReader {

}
