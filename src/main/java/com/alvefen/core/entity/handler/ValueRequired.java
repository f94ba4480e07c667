/*
 * Makes the always-required handler, Required.awlays, reachable as support.
 */
package com.alvefen.core.entity.handler;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ValueRequired {
	public static final @NonNull Required support = Required.awlays;
}
