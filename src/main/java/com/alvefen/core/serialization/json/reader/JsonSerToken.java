package com.alvefen.core.serialization.json.reader;

import com.alvefen.core.util.Debuggable;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

// A token read from the JSON stream, with its options and annotations.
public interface JsonSerToken extends Debuggable {
	@NonNull JsonSerTokenType tokenType();
	/**
	 * Implementations based on JsonSerTokenBase return empty lists, never null.
	 */
	List<JsonSerOption> options();
	List<JsonSerAnnotation> annotations();
}
