/*
 * Resolves a Type from the first key of the options map, looking it up in the default type system
 * or loading it as a Java class.
 */
package com.alvefen.core.property;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PropertyTypeTool implements PropertyValueTool {

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * Only the first key the map yields is used. An empty map makes next() throw, and the method
	 * returns null. A key without a dot, such as Foo, goes straight to the type-system lookup.
	 */
	@Override
	public @Nullable Type<?> getValue(@NonNull ActorContext ctx,
            @NonNull PropertyReader propertyReader, @NonNull Map<@NonNull String, @Nullable Object> options) {
		try {
		    @NonNull
            String key = options.keySet().iterator().next();
		    // A key containing a dot is first looked up as a type key. It is then tried as a class
		    // name, whose type comes from calcUntyped if the class implements Typed. If neither
		    // applies, the code falls back to the plain lookup below.
		    if (key.indexOf('.') != -1) {
		        try {
		            Type<?> type = TypeSystem.defaultTypeSystem.tryTypeWithKey(key);
		            if (type != null)
		                return type;
		            @NonNull
		            Class<?> clazz = Class.forName(key);
		            if (Typed.class.isAssignableFrom(clazz)) {
		                @NonNull @SuppressWarnings("rawtypes")
		                Type<?> foundType =  Typed.calcUntyped((Class)clazz);
		                return foundType;
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
			return TypeSystem.defaultTypeSystem.tryTypeWithKey(key);
		} catch (Exception e) {
		    e.printStackTrace();
			return null;
		}
	}
}
