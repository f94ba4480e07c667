/*
 * Common view of parsed XML tokens: source position, attached options and annotations, and
 * Debuggable output.
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.util.Debuggable;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface XmlSerToken
		extends Debuggable {

	@NonNull List<XmlSerOption> options();

	@NonNull List<XmlSerAnnotation> annotations();

	@NonNull XmlSerPosition location();


}
