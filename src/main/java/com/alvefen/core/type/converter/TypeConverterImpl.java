/*
 * Adapts a RawConverter into a typed TypeConverter: convert passes the stored source and target
 * types with the input to the raw converter, rejects a null result and casts the result through
 * the target type. The name doubles as toString and as the null-failure message.
 */
package com.alvefen.core.type.converter;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class TypeConverterImpl<FROM,TO> implements TypeConverter<FROM,TO> {
	private final @NonNull String name;
	private final Type<FROM> fromType;
	private final Type<TO> toType;
	private final RawConverter rawConverter;
	
	public TypeConverterImpl(@NonNull String name,
			Type<FROM> fromType, Type<TO> toType, RawConverter converter) {
		this.name = name;
		this.fromType = fromType;
		this.toType = toType;
		this.rawConverter = converter;
	}
	
	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return name;
	}

	@Override
	public TO convert(ActorContext ctx,FROM from) {
		// Every failure, including the null check below, is printed along with the raw converter
		// and rethrown wrapped in a RuntimeException, so callers only see unchecked exceptions.
		try {
			@Nullable Object to = rawConverter.convert(ctx, fromType, from, toType);
			if(to==null)
				throw new NullPointerException(name);
			return toType.cast(to);
		} catch (Exception e) {
			System.out.println("RAW CONVERTER:"+rawConverter);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
