/*
 * Placeholder part that looks up a named value at render time and passes it through the option
 * modifiers. The value map is consulted first and the property reader only when the map gives
 * null, so a map entry takes precedence over a stored property.
 */
package com.alvefen.core.print.spi;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.property.PropertyRuleTool;
import com.alvefen.core.property.PropertyValueTool;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FormatStringVariablePart extends FormatStringPartWithOptions {

	private final @NonNull MultiPartName propertyName;

	public FormatStringVariablePart(@NonNull MultiPartName propertyName,@NonNull List<String> strOptions) {
		super(strOptions);
		this.propertyName = propertyName;
	}

	@Override
	public @NonNull String toString() {
		// The empty delimiter makes the name and the options run together with no separator.
		StringJoiner joiner = new StringJoiner("",getClass().getSimpleName()+"[","]");
		joiner.add(propertyName.fullName());
		buildJoiner(joiner);
		return joiner.toString();
	}


	@Override
	public @Nullable Object getValue(@NonNull ActorContext ctx, @NonNull PropertyReader propertyReader,
			@NonNull Map<MultiPartName, ?> valueMap) throws TypeConversionException {
		@Nullable Object value = valueMap.get(propertyName);
		if (value == null)
			value = propertyReader.tryGetRawProperty(ctx,propertyName);
		// A value tool is replaced by what it computes from the options, and a rule tool,
		// including one returned by a value tool, is replaced by the result of meetsRule.
		if (value instanceof PropertyValueTool) {
			PropertyValueTool tool = (PropertyValueTool)value;
			value = tool.getValue(ctx, propertyReader, this.otherOptions);
		}

		if (value instanceof PropertyRuleTool) {
			PropertyRuleTool tool = (PropertyRuleTool)value;
			value = tool.meetsRule(ctx, propertyReader, this.otherOptions);
		}
		// A missing value skips the modifiers and stays null, so the placeholder renders as
		// nothing.
		if (value != null)
			for (ValueModifier opt:valueModifiers) {
				value = opt.format(ctx,value);
			}
		return value;
	}

	public @NonNull MultiPartName getPropertyName() {
		return propertyName;
	}

	@Override
	public Map<@NonNull String, @Nullable Object> getOptionMap() {
		return otherOptions;
	}

}
