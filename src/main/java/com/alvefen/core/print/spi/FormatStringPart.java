/*
 * Contract for one piece of a parsed template: it yields a value from a context, a property reader
 * and a value map, exposes its remaining options, and reports whether it is static.
 */
package com.alvefen.core.print.spi;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface FormatStringPart {

	@Nullable Object getValue(@NonNull ActorContext ctx,@NonNull PropertyReader propertyReader,@NonNull Map<MultiPartName,?> valueMap) throws TypeConversionException;

	@NonNull Map<@NonNull String,@Nullable Object> getOptionMap();

	public boolean isStatic();
}
