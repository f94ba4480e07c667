/*
 * Lets an object write itself to a TextPrinter at a given Level, with an ActorContext but no extra
 * parameter.
 */
package com.alvefen.core.text.writer.spi;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TextPrintable {

	void print(@NonNull ActorContext ctx,@NonNull TextPrinter printer,@NonNull Level level);

}
