package com.alvefen.core.entity;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.lang.StreamOperation;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * View of one Attribute whose values are stored as AT, read and written as WT. Values are
 * converted with the wrapper type's value type on the way out and with the attribute's value type
 * on the way in.
 */
public class AttributeWrapper<WT extends @Nullable Object, AT extends @Nullable Object> implements TextPrintable {
	protected final @NonNull AttributeWrapperType<WT, AT> attrWrapperType;
	protected final @NonNull Attribute<AT> attr;

	public AttributeWrapper(@NonNull AttributeWrapperType<WT, AT> attrWrapperType, @NonNull Attribute<AT> attr) {
		this.attrWrapperType = attrWrapperType;
		this.attr = attr;
	}

	public @NonNull AttributeWrapperType<WT, AT> attrWrapperType() {
		return attrWrapperType;
	}

	public @NonNull AttributeType<AT> attrType() {
		return attr.type();
	}

	public @NonNull Attribute<AT> attr() {
		return attr;
	}

	/**
	 * Null when the attribute holds no value; a value that cannot be converted to WT throws
	 * TypeConversionException.
	 */
	public @Nullable WT tryGetValue(@NonNull ActorContext ctx) {
		@Nullable AT value = attr.tryGetValue(ctx);
		if (value == null)
			return null;
		return attrWrapperType.valueType().convert(ctx, attr.type().valueType(), value);
	}

	public @NonNull WT getValue(@NonNull ActorContext ctx) {
		@Nullable WT value = tryGetValue(ctx);
		if (value != null)
			return value;
		throw new NoSuchElementException(attr.type().name(), "value");
	}

	/**
	 * The value is converted from the wrapper's value type to the attribute's value type before it
	 * is set; null is set as it is.
	 */
	public void setValue(@NonNull ActorContext ctx, @Nullable Object value) {
		attr.setValue(ctx, toAttrValue(ctx, value));
	}

	/**
	 * Same conversion as setValue; the value becomes the attribute's committed value (e.g. a value
	 * read from a database row).
	 */
	public void setCommittedValue(@NonNull ActorContext ctx, @Nullable Object value) {
		attr.setCommittedValue(ctx, toAttrValue(ctx, value));
	}

	private @Nullable AT toAttrValue(@NonNull ActorContext ctx, @Nullable Object value) {
		if (value == null)
			return null;
		return attr.type().valueType().convert(ctx, attrWrapperType.valueType(), value);
	}

	/**
	 * Records a value that could not be set; see Attribute.setErrorValue.
	 */
	public void setErrorValue(@Nullable Object value) {
		attr.setErrorValue(value);
	}

	public boolean hasValue() {
		return attr.hasValue();
	}

	public boolean hasSetValue() {
		return attr.hasSetValue();
	}

	public boolean isEnabled(@NonNull StreamOperation operation) {
		return attr.isEnabled(operation);
	}

	public @NonNull StreamFilterResponse filterAttribute(@NonNull StreamFilter filter, @NonNull StreamOperation op) {
		return attr.filterAttribute(filter, op);
	}

	public @NonNull StreamFilterResponse filterAttribute(@NonNull StreamFilter filter, @NonNull StreamOperation op,
			@Nullable Object value) {
		return attr.filterAttribute(filter, op, value);
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		attr.print(ctx, writer, level);
	}
}
