/*
 * Option marker token: a named token whose name is fixed to "!" and whose position comes from the
 * parser location.
 */
package com.alvefen.core.serialization.json;

import com.fasterxml.jackson.core.JsonLocation;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerOption extends JsonSerNamedTokenBase {
	public JsonSerOption(@NonNull JsonLocation loc) {
		super(loc, "!");
	}
}
