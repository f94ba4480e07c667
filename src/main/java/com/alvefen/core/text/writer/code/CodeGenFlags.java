/*
 * Bit values, each a distinct power of two, combined into flags arguments.
 */
package com.alvefen.core.text.writer.code;

public interface CodeGenFlags {
	int FLAG_TYPE_PARAMETERS=1;
	int FLAG_EMPTY_PARAMETERS=2;
	int FLAG_FULLY_QUALIFIED = 32;
}
