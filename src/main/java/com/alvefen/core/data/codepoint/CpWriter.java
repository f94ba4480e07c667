/*
 * An IntWriter for code points; it declares nothing of its own.
 */
package com.alvefen.core.data.codepoint;

import com.alvefen.core.data.int32.IntWriter;

public interface CpWriter
	extends IntWriter {
	
}
