/*
 * Common view of a parsed JSON token: its kind plus its attached options and annotations, and it
 * can be printed for debugging.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.core.util.Debuggable;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface JsonSerToken extends Debuggable {
	 @NonNull JsonSerTokenType tokenType();
	 List<JsonSerOption> options();
	 List<JsonSerAnnotation> annotations();
}
