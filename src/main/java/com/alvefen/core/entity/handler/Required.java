/*
 * Enforces that an attribute holds a non-null value, either always or only while the attribute is
 * enabled for EntityOperation.standard. A null assignment is rejected at once with a
 * ValidationException, and validate reports a still-missing value as an issue; both checks share
 * the same enabled-state exemption.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.EntityOperation;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Required implements AttributeStateHandler, AttributeTypeBuilder {
	/**
	 * When true, a disabled attribute is exempt from both checks; for example whenEnabled accepts
	 * null on an attribute disabled for the standard operation.
	 */
	private final boolean onlyIfEnabled;

	private Required(boolean onlyIfEnabled) {
		this.onlyIfEnabled = onlyIfEnabled;
	}

	@Override
	public @Nullable Object handleAttributeValueChanged(@NonNull ActorContext ctx, Attribute<?>.@NonNull AttributeSpi attr,
			@Nullable Object newValue) {
		if (newValue == null) {
			if (onlyIfEnabled && !attr.attr().isEnabled(EntityOperation.standard))
				return newValue;
			@NonNull
			ValidationIssues issues = new ValidationIssues(1);
			issues.add(attr.attrType().name().prepend("ValuRequired"), Level.INFO, "Attribute must have a value");
			throw new ValidationException(attr.attrType().entityType(), issues);
		}
		return newValue;
	}

	@Override
	public boolean validate(@NonNull ValidationIssues issues, Attribute<?>.@NonNull AttributeSpi attr) {
		// The value is tested first, so the enabled check runs only for null values; a non-null
		// value passes whatever this flag is.
		if (attr.tryGetValue() == null && (!onlyIfEnabled || attr.attr().isEnabled(EntityOperation.standard))) {
			issues.add(new MultiPartName("Required").append(attr.attrName()), Level.VALIDATION, "A value is required");
			return false;
		}
		return true;
	}

	@Override
	public void build(@NonNull AttributeType<?> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}

	public static final @NonNull Required awlays = new Required(false);

	public static final @NonNull Required whenEnabled = new Required(true);
}
