/*
 * Contract for a type that can render itself as source text for a usage given as bit flags and
 * register the imports it needs; a CodeGenReference is optional, since tryGodeGenReference returns
 * null by default while codeGenReference requires one.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.util.CommonUtil;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface TypeCodeGenerator
		extends CodeGenFlags {
	void codeGenWriteImports(@NonNull CodeContext ctx);

	@NonNull String codeGenTypeString(@NonNull int usage);

	default @Nullable CodeGenReference tryGodeGenReference() {
		return null;
	}

	default @NonNull CodeGenReference codeGenReference() {
		return CommonUtil.asNonNull("CodeReference", this.toString(), tryGodeGenReference());
	}
}
