/*
 * Reads properties from a map keyed by the first part of a name. For multi-part names the value
 * found is converted to a PropertyReader, and the lookup goes on with the remaining parts, so
 * nested maps or other convertible values can be walked. Lookups use the ctx passed in, not the
 * stored one.
 */
package com.alvefen.core.property;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class MapPropertyReader
implements PropertyReader {
	private final @NonNull ActorContext ctx;
	private final @NonNull Map<?,?> map;
	
	public MapPropertyReader(@NonNull ActorContext ctx,@NonNull Map<?,?> map) {
		this.ctx = ctx;
		this.map = map;
	}
	
	@Override
	public @NonNull String toString() {
		return "MapPropertyReader[" + map.keySet() + "]";
	}

	@Override
	public @Nullable Object tryGetRawProperty(@NonNull ActorContext ctx, @NonNull MultiPartName name) {
		@Nullable Object value = map.get(name.rootName());
		// A key that maps to null is treated the same as an absent key.
		if (value != null) {
			if (name.size() > 1) {
				PropertyReader reader = PropertyReader.type.tryConvert(ctx, value);
				if (reader != null)
					return reader.tryGetRawProperty(ctx, name.removeFirst());
				
				return null;
			}
			
			return value;
		}
		
		return null;
	}
	
}
