/*
 * Checks whether a property reader matches every key/value pair in an options map, and returns a
 * failed MeetsRule describing the first mismatch.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.TypeSystem;

import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SimpleRuleTool implements PropertyRuleTool{

	@Override
    public @NonNull String toString() {
	    return getClass().getSimpleName();
	}

    /**
     * Each option maps a property name to its expected value. If the type system knows the
     * expected value's type, the property is read converted to that type; otherwise it is read
     * raw. The first mismatch fails: expecting fast for mode while mode holds slow gives
     * "fast=mode(slow)" with false. An empty map, or all options equal, gives YES.
     */
    @Override
    public @NonNull MeetsRule meetsRule(@NonNull ActorContext ctx,
            @NonNull PropertyReader propertyReader, @NonNull Map<@NonNull String, @Nullable Object> options)
            throws TypeConversionException {
    	for (Map.Entry<@NonNull String, @Nullable Object> option : options.entrySet()) {
    		Object lvalue;
    		@Nullable Object rvalue = option.getValue();
    		Type<?> rvalueType;
    		if ((rvalue != null) && (rvalueType = TypeSystem.defaultTypeSystem.tryTypeOf(rvalue)) != null)
    			lvalue = propertyReader.tryGetProperty(ctx, MultiPartName.valueOf(option.getKey()), rvalueType);
    		else
    			lvalue = propertyReader.tryGetRawProperty(ctx, MultiPartName.valueOf(option.getKey()));
            if (!Objects.equals(lvalue, rvalue))
            	return new MeetsRuleImpl(Objects.toString(rvalue) + "="+option.getKey()+"("+lvalue+")", false);
    	}
    	return MeetsRule.YES;
    }

}
