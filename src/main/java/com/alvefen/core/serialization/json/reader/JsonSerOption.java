/*
 * Option token that carries the fixed name "!" at its stream location.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;

import org.checkerframework.checker.nullness.qual.NonNull;

// An option token.
public class JsonSerOption extends JsonSerNamedTokenBase {
	public JsonSerOption(@NonNull JsonLocation loc) {
		super(loc, "!");
	}
}
