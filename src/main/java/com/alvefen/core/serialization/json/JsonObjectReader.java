/*
 * Specializes the generic ObjectReader for JSON input; the reader is also Debuggable and
 * Closeable. It narrows the child-reader accessors to return JsonObjectReader. Its static valueOf
 * factories each build a JsonSerObjectReader from a classpath resource, an InputStream or a
 * Reader.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.serialization.json.reader.JsonSerObjectReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.IoUtil;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface JsonObjectReader
extends ObjectReader,
Debuggable,
Closeable {

	@NonNull
	SimpleJavaType<JsonObjectReader> type = SimpleJavaType.builder(JsonObjectReader.class,ObjectReader.type)
			.declaration(JsonObjectReader.class, "type")
			.register();


	/**
	 * Narrows the return type to JsonObjectReader. The suppression silences the nullness checker's
	 * override.return check for this override.
	 */
	@SuppressWarnings("nullness:override.return")
	@Override
	@Nullable
	JsonObjectReader getChildReader();

	@SuppressWarnings("nullness:override.return")
	@Override
	default @NonNull JsonObjectReader childReader() {
		// This is the non-null form of getChildReader; the null check is delegated to
		// CommonUtil.asNonNull under the label "ChildReader".
		return CommonUtil.asNonNull("ChildReader",getChildReader());
	}

	static @NonNull JsonSerObjectReader valueOf(@NonNull ActorContext ctx,@NonNull Class<?> resourceSrc,@NonNull String resourceName) throws FileNotFoundException, IOException {
		// IoUtil finds the resource relative to resourceSrc, and FileNotFoundException is declared
		// for the case where it is missing. The returned reader is Closeable, so close it when
		// done.
		return new JsonSerObjectReader(ctx,IoUtil.getInputStreamResource(resourceSrc, resourceName));
	}

	static @NonNull JsonSerObjectReader valueOf(@NonNull ActorContext ctx,@NonNull InputStream in) throws IOException {
		return new JsonSerObjectReader(ctx,in);
	}

	static @NonNull JsonSerObjectReader valueOf(@NonNull ActorContext ctx,@NonNull Reader in) throws IOException {
		return new JsonSerObjectReader(ctx,in);
	}
}
