package com.alvefen.core.type;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One step of a processing chain (an ASN.1 sequence of PBES2 parameters and cipher text, a digest,
 * a cipher): it turns the value handed on by the previous step into the next value.
 */
public interface ChainProcessor {
	public static final @NonNull SimpleJavaType<ChainProcessor> type = SimpleJavaType.builder(ChainProcessor.class)
			.declaration(ChainProcessor.class, "type")
			.register();

	@Nullable Object tryProcess(@NonNull ActorContext ctx, @Nullable Object toProcess) throws Exception;

	/**
	 * One element of a chain applied to the value so far: a processor element processes the value; a
	 * plain element is processed by the value when the value is a processor (a Decryptor made by the
	 * step before decrypts the cipher text that follows); otherwise the element becomes the value.
	 */
	public static @Nullable Object tryProcess(@NonNull ActorContext ctx, @Nullable Object toProcess, @NonNull Object element) throws Exception {
		if (element instanceof ChainProcessor processor)
			return processor.tryProcess(ctx, toProcess);
		if (toProcess instanceof ChainProcessor processor)
			return processor.tryProcess(ctx, element);
		return element;
	}
}
