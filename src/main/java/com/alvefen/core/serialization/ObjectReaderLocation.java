package com.alvefen.core.serialization;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface ObjectReaderLocation extends Typed<Type<? extends ObjectReaderLocation>> {
	public static final @NonNull SimpleJavaType<ObjectReaderLocation> type
		= SimpleJavaType.builder(ObjectReaderLocation.class).register();

	@NonNull MultiPartName name();
	@NonNegative int lineNo();
	@NonNegative int colNo();
}
