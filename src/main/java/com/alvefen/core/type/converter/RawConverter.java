/*
 * Untyped conversion callback given both type descriptors and the source value; it may throw any
 * exception.
 */
package com.alvefen.core.type.converter;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;

@FunctionalInterface
public interface RawConverter {
	Object convert(ActorContext ctx,
			Type<?> fromType,Object from, Type<?> toType)
					throws Exception;
}
