/*
 * Checks the values of a string attribute against a regular expression compiled once at
 * construction. A changed value that fails is rejected by throwing ValidationException. validate
 * records an issue for a stored raw value that fails and returns false, which stops the handler
 * set. Null values pass both checks.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MustMatch 
				implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<String> {
	
	private final @NonNull Pattern pattern;
	/**
	 * The source text is kept only for toString.
	 */
	private final @NonNull String regex;
	
	public MustMatch(@NonNull String regex) {
		this.regex = regex;
		this.pattern = Pattern.compile(regex);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "MustMatch[" + regex + "]";
	}
	
	public boolean matches(@NonNull String value) {
		// matches() requires the whole string to fit the pattern: with regex "[0-9]+", "123"
		// passes and "12a" fails.
		return pattern.matcher(value).matches();
	}
	
	@Override
	public @Nullable Object handleAttributeValueChanged(@NonNull ActorContext ctx,
			Attribute<?>.@NonNull AttributeSpi attr, @Nullable Object newValue) {
		if (newValue != null) 
			if (!this.matches(newValue.toString())) {
				// A fresh one-entry issue list travels inside the exception; no caller-supplied
				// list is touched.
				@NonNull ValidationIssues issues = new ValidationIssues(1);
				issues.add(attr.attrType().name().prepend("doesNotMatch"),
						Level.INFO, "Attribute must match a specific format");
				throw new ValidationException(attr.attrType().entityType(), issues);
			}
		return newValue;
	}
	
	

	@Override
	public boolean validate(@NonNull ValidationIssues issues, Attribute<?>.@NonNull AttributeSpi attr) {
		@Nullable Object value = attr.tryGetRawValue();
		if (value != null && !this.matches(value.toString())) {
			// Here the issue goes into the caller's list at Level.VALIDATION, and returning false
			// skips the later handlers' validate calls.
			issues.add(new MultiPartName("doesNotMatch").append(attr.attrName()), Level.VALIDATION, 
					"Attribute must match a specific format");
			return false;
		}
		return true;
	}

	@Override
	public void build(@NonNull AttributeType<String> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}
	
}
