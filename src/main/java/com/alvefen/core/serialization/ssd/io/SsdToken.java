/*
 * Common view of a parsed SSD token: its kind, the options and annotations attached to it, and
 * debug output through Debuggable.
 */
package com.alvefen.core.serialization.ssd.io;

import com.alvefen.core.util.Debuggable;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SsdToken extends Debuggable {
	
	public @NonNull SsdTokenType tokenType();
	
	public @NonNull List<SsdOption> options();
	
	public @NonNull List<SsdAnnotation> annotations();
}
