/*
 * Placeholder part with an empty name, as in $[(key=value)], that exists only to carry options: it
 * renders as nothing and exposes its non-modifier options through getOptionMap.
 */
package com.alvefen.core.print.spi;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.system.ActorContext;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FormatStringCommandPart extends FormatStringPartWithOptions {


	public FormatStringCommandPart(@NonNull List<String> strOptions) {
		super(strOptions);
	}

	@Override
	public @Nullable Object getValue(@NonNull ActorContext ctx, @NonNull PropertyReader propertyReader,
			@NonNull Map<MultiPartName, ?> valueMap) {
		// Null makes FormatString skip this part when rendering.
		return null;
	}


	@Override
	public @NonNull Map<@NonNull String, @Nullable Object> getOptionMap() {
		return otherOptions;
	}


}
