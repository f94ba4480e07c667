/*
 * A rule tool that passes only when every option's property, converted to a string, matches the
 * option's value used as a regular expression. Each option key is parsed as a multi-part property
 * name. An empty options map yields YES.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Types;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MatchesRuleTool
implements PropertyRuleTool {
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	@Override
	public @NonNull MeetsRule meetsRule(@NonNull ActorContext ctx, @NonNull PropertyReader propertyReader,
			@NonNull Map<@NonNull String, @Nullable Object> options) throws TypeConversionException {
		for (Map.@NonNull Entry<@NonNull String, @Nullable Object> option: options.entrySet()) {
			@Nullable String rvalue;
			if (option.getValue()!=null)
				rvalue = Types.string.tryConvert(ctx, option.getValue());
			else
				rvalue = null;
			
			@Nullable String lvalue = propertyReader.tryGetProperty(ctx, MultiPartName.valueOf(option.getKey()), Types.string);
			// The first failing option ends the loop. A null pattern or a missing property also
			// fails, and the result text shows both sides, for example "null =~ [0-9]+".
			// String.matches needs the whole string to match.
			if (rvalue==null || lvalue==null || !lvalue.matches(rvalue))
				return new MeetsRuleImpl(lvalue + " =~ " + rvalue, false);
		}
		
		return MeetsRule.YES;
	}

}
