/*
 * Creates a writer of type TW layered on a parent's buffer writer, formatter chain and property
 * set; the factories here wrap the formatters they receive.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.print.text.BufferFormatter.BufferFormatters;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface WriterFactory<TW> {

	@NonNull TW newTextWriter(
			@NonNull ActorContext ctx,
			@NonNull BufferWriter writer,
			@NonNull BufferFormatters formatter,
			@NonNull PropertySet properties);

}
