/*
 * The common view of a read token, giving its kind plus the options and annotations attached to
 * it.
 */
package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.util.Debuggable;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SsdToken extends Debuggable {

	@NonNull
	SsdTokenType tokenType();

	@NonNull List<SsdOption> options();

	@NonNull List<SsdAnnotation> annotations();

}
