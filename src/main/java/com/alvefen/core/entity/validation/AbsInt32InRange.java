/*
 * Checks that the absolute value of an Integer attribute lies within optional bounds. build adds
 * the instance to the attribute type's AttributeStateHandlerSet facet, and validate then reports
 * each out-of-range value as a validation issue and returns false.
 */
package com.alvefen.core.entity.validation;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.handler.AttributeStateHandler;
import com.alvefen.core.entity.handler.AttributeStateHandlerSet;
import com.alvefen.core.entity.handler.ValidationIssues;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.detail.MutableDetails;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AbsInt32InRange
		implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull Integer> {
	/**
	 * A null bound leaves that side open, and both bounds are compared inclusively against the
	 * absolute value.
	 */
	private final @Nullable Integer minValue;
	private final @Nullable Integer maxValue;

	public AbsInt32InRange(@Nullable Integer minValue, @Nullable Integer maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public @NonNull boolean validate(@NonNull ValidationIssues issues,Attribute<?>.@NonNull AttributeSpi attr) {
		// A missing value passes; requiring a value is left to other handlers.
		@Nullable Integer value = (Integer) attr.tryGetValue();
		if (value == null)
			return true;
		// Widened to long so that Integer.MIN_VALUE has a positive absolute value instead of a
		// negative one.
		long intValue = Math.abs((long) value);

		// With minValue 5 and maxValue 10, the value -12 gives 12 > 10 and fails, while -7 gives 7
		// and passes.
		boolean okay = minValue == null || intValue >= minValue;
		okay &= maxValue == null || intValue <= maxValue;

		if (okay)
			return true;

		// The issue is named by this class's simple name followed by the attribute type name, and
		// the details carry the bounds under the names used in the message placeholders.
		@NonNull MutableDetails<Object> details = issues.add(new MultiPartName(getClass().getSimpleName())
						.append(attr.attr().type().name()),
				Level.VALIDATION,"Value is not in the permitted range of [$[minValue],$[maxValue])");
		details.add("minValue",minValue);
		details.add("maxValue",maxValue);
		return false;
	}

	@Override
	public void build(@NonNull AttributeType<@NonNull Integer> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}


}
