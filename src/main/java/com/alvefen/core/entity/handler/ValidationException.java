/*
 * Unchecked exception carrying a ValidationIssues collection, thrown by attribute handlers when a
 * value is rejected. Its key comes from the caller or from the entity type's name with validation
 * appended, and its details expose the issue count and the issues themselves. Printing writes the
 * exception first, then every issue indented beneath it.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.util.JavaStack;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ValidationException extends SaRuntimeException {
	private static final long serialVersionUID = 1996838950056276590L;

	private final @NonNull ValidationIssues issues;

	public ValidationException(@NonNull MultiPartName key, @Nullable String message,
			@NonNull ValidationIssues issues) {
		super(key, message, null);
		this.issues = issues;
	}

	public ValidationException(@NonNull MultiPartName key, @NonNull ValidationIssues issues) {
		super(key, "$[count] validation issue(s) encountered", null);
		this.issues = issues;
	}

	public ValidationException(@NonNull EntityType entityType, @NonNull ValidationIssues issues) {
		super(entityType.name().append("validation"), "$[count] validation issue(s) encountered", null);
		this.issues = issues;
	}

	public @NonNull ValidationIssues issues() {
		return this.issues;
	}

	/**
	 * Supplies the count value named by the $[count] placeholder in the default messages,
	 * alongside the issues collection.
	 */
	@Override
	protected @NonNull MutableDetails<Object> makeDetails() {
		return super.makeDetails().add("count", issues.size()).add("issues", issues);
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		// At LOG level or lower, the message, the stack and any cause with its own stack go on
		// separate lines; above LOG, all of it collapses into one line.
		if (level.lessThanOrEqualTo(Level.LOG)) {
			writer.println(toString(ctx, level));
			writer.println(level, toStack());
			@Nullable Throwable cause = getCause();
			if (cause != null) {
				writer.println("Caused by: " + cause);
				writer.println(level, new JavaStack(cause));
			}
		} else
			writer.println(toString(ctx, level) + " at " + toStack() + " with " + level);
		writer.startFormat(Indent.format);
		for (Details<Object> detail : issues)
			writer.println(level, detail);
		writer.endFormat();
	}

}
