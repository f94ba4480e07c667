/*
 * Single-method contract taking nullable text and nullable varargs arguments to print.
 */
package com.alvefen.core.print;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface FormattedWriter {

	public void printfln(@Nullable String text,@Nullable Object ...args);
}
