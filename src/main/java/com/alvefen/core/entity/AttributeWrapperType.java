package com.alvefen.core.entity;

import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Pairs an attribute type, whose values are stored as AT, with the type WT its wrapper exposes
 * them as.
 */
public class AttributeWrapperType<WT extends @Nullable Object, AT extends @Nullable Object> {
	private final @NonNull AttributeType<AT> attrType;
	private final @NonNull Type<WT> valueType;

	/**
	 * The parameters are wildcards so that callers holding an AttributeType&lt;?&gt; can build a
	 * wrapper type for the types they name; the caller must pass types that agree with WT and AT.
	 */
	@SuppressWarnings("unchecked")
	public AttributeWrapperType(@NonNull AttributeType<?> attrType, @NonNull Type<?> valueType) {
		this.attrType = (AttributeType<AT>) attrType;
		this.valueType = (Type<WT>) valueType;
	}

	public @NonNull AttributeType<AT> attrType() {
		return attrType;
	}

	public @NonNull Type<WT> valueType() {
		return valueType;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "AttributeWrapperType[" + attrType + " as " + valueType + "]";
	}
}
