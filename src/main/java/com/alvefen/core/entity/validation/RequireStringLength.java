/*
 * Checks that a String attribute's length lies between an inclusive minimum and maximum. build
 * adds the instance to the attribute type's AttributeStateHandlerSet facet, and validate reports a
 * too-short or too-long value as a separate kind of issue.
 */
package com.alvefen.core.entity.validation;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.handler.AttributeStateHandler;
import com.alvefen.core.entity.handler.AttributeStateHandlerSet;
import com.alvefen.core.entity.handler.ValidationIssues;
import com.alvefen.core.lang.Level;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class RequireStringLength
		implements AttributeStateHandler,AttributeTypeBuilder.TypedAttributeTypeBuilder<@NonNull String> {
	private final @NonNegative @NonNull int minLength;
	private final @NonNegative @NonNull int maxLength;

	/**
	 * Sets the minimum to 0, so only the upper limit can fail, since no length is negative.
	 */
	public RequireStringLength(@NonNegative @NonNull int maxLength) {
		this(0,maxLength);
	}

	public RequireStringLength(@NonNegative @NonNull int minLength,@NonNegative @NonNull int maxLength) {
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	public @NonNegative @NonNull int minLength() {
		return minLength;
	}

	public @NonNegative @NonNull int maxLength() {
		return maxLength;
	}

	/**
	 * Prints the bounds as min-max, for example 2-40 for new RequireStringLength(2, 40).
	 */
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.print(Integer.toString(minLength))
				.print("-")
				.print(Integer.toString(maxLength))
				.done()
				.toString();
	}

	@Override
	public @NonNull boolean validate(@NonNull ValidationIssues issues,Attribute<?>.@NonNull AttributeSpi attr) {
		// A null value passes; an empty string does not skip the checks and fails whenever
		// minLength is above 0.
		@Nullable String value = (String) attr.tryGetValue();
		if (value == null)
			return true;

		int length = value.length();
		// The checks run in order and stop at the first failure: with bounds 2 to 40, "a" fails as
		// too short and a 41-character value fails as too long.
		if (length < minLength) {
			// Issue names extend the attribute's own name with tooShort or tooLong, so callers can
			// tell the two failures apart.
			issues.add(attr.attrName().append("tooShort"),
					Level.VALIDATION,"Value has $[length] characters, but must have at least $[minLength]")
					.add("minLength",minLength)
					.add("length",length);
			return false;
		}
		if (length > maxLength) {
			issues.add(attr.attrName().append("tooLong"),
					Level.VALIDATION,"Value has $[length] characters, but can have no more than $[maxLength]")
					.add("maxLength",maxLength)
					.add("length",length);
			return false;
		}
		return true;
	}

	/**
	 * Registration goes through the shared handler set, so this check runs alongside any other
	 * handlers added to the same attribute type.
	 */
	@Override
	public void build(@NonNull AttributeType<@NonNull String> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}
}
