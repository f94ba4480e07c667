/*
 * Placeholder part holding a literal parsed from the placeholder name, such as a quoted string, a
 * Boolean or a Long. Rendering ignores the property reader and value map and runs the literal
 * through every modifier in order, each receiving the previous result even when it is null. It
 * reports static whatever the static flag says.
 */
package com.alvefen.core.print.spi;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.system.ActorContext;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FormatStringStaticPart extends FormatStringPartWithOptions {

	private final @NonNull Object staticValue;

	public FormatStringStaticPart(@NonNull Object staticValue,@NonNull List<String> strOptions) {
		super(strOptions);
		this.staticValue = staticValue;
	}

	/**
	 * Literal and options are comma separated, giving for example
	 * FormatStringStaticPart[hi,(flag)].
	 */
	@Override
	public @NonNull String toString() {
		StringJoiner joiner = new StringJoiner(",",getClass().getSimpleName()+"[","]");
		joiner.add(staticValue.toString());
		buildJoiner(joiner);
		return joiner.toString();
	}


	@Override
	public @Nullable Object getValue(@NonNull ActorContext ctx, @NonNull PropertyReader propertyReader,
			@NonNull Map<MultiPartName, ?> valueMap) {
		Object value = staticValue;
		for (ValueModifier opt:valueModifiers) {
			value = opt.format(ctx,value);
		}
		return value;
	}

	@Override
	public boolean isStatic() {
		return true;
	}

	@Override
	public @NonNull Map<@NonNull String, @Nullable Object> getOptionMap() {
		return otherOptions;
	}

}
