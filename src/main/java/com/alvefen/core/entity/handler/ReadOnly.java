/*
 * Makes an attribute read-only once it reports a committed value, by registering one shared
 * handler on the attribute type's AttributeStateHandlerSet facet. A change to such an attribute is
 * refused at once with a ValidationException, and at completion a modified committed value is
 * reported as a validation issue rather than thrown.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ReadOnly implements AttributeStateHandler, AttributeTypeBuilder {
	@Override
	public boolean handleComplete(@NonNull ActorContext ctx, @NonNull ValidationIssues issues,
			Attribute<?>.@NonNull AttributeSpi attr) {
		// With a committed value but no modification, completion succeeds; returning false below
		// records one issue keyed ReadOnly plus the attribute name, with the attribute attached
		// under attr.
		if (attr.attr().hasCommittedValue()) {
			if (!attr.attr().hasModifiedValue())
				return true;

			// attempts to change a committed value are an error
			issues.add(new MultiPartName("ReadOnly").append(attr.attrName()), Level.VALIDATION,
					"Attribute $[attr] is read-only").add("attr", attr.attr());
			return false;
		}

		return true;
	}

	/**
	 * Throws whenever a committed value exists, even if newValue equals it; before any commit
	 * every value passes through unchanged.
	 */
	@Override
	public @Nullable Object handleAttributeValueChanged(@NonNull ActorContext ctx, Attribute<?>.@NonNull AttributeSpi attr,
			@Nullable Object newValue) {
		if (attr.attr().hasCommittedValue()) {
			@NonNull
			ValidationIssues issues = new ValidationIssues(1);
			issues.add(attr.attrType().name().prepend("ReadOnly"), Level.INFO, "Cannot modify a read-only attribute");
			throw new ValidationException(attr.attrType().entityType(), issues);
		}
		return newValue;
	}

	@Override
	public boolean validate(@NonNull ValidationIssues issues, Attribute<?>.@NonNull AttributeSpi attr) {
		return true;
	}

	@Override
	public void build(@NonNull AttributeType<?> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}

	public static final @NonNull ReadOnly support = new ReadOnly();
}
