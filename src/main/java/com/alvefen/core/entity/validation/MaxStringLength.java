/*
 * Rejects String attribute values longer than a fixed maximum. build adds the instance to the
 * attribute type's AttributeStateHandlerSet facet, and validate then reports each over-long value
 * as a validation issue.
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

public class MaxStringLength
		implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull String> {
	/**
	 * Inclusive upper limit: a string of exactly maxLength characters passes.
	 */
	private final @NonNull int maxLength;

	public MaxStringLength(@NonNull int maxLength) {
		this.maxLength = maxLength;
	}

	public @NonNull int maxLength() {
		return maxLength;
	}

	@Override
	public @NonNull boolean validate(@NonNull ValidationIssues issues,Attribute<?>.@NonNull AttributeSpi attr) {
		// A null value passes, so this handler never requires a value to be present.
		@Nullable String value = (String) attr.tryGetValue();
		if (value == null)
			return true;
		// String.length counts UTF-16 code units, so a character outside the Basic Multilingual
		// Plane counts as two.
		int length = value.length();
		if (length <= maxLength)
			return true;

		// The issue is named by the class simple name plus the attribute type name, and the
		// details fill the $[length] and $[maxLength] placeholders.
		@NonNull MutableDetails<Object> details = issues.add(new MultiPartName(getClass().getSimpleName())
						.append(attr.attr().type().name()),
				Level.VALIDATION,"Value has $[length] characters, but can only have up to $[maxLength]");
		details.add("maxLength",maxLength);
		details.add("length",length);
		return false;
	}

	@Override
	public void build(@NonNull AttributeType<@NonNull String> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}

}
