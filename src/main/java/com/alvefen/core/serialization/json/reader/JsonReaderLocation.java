package com.alvefen.core.serialization.json.reader;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.ObjectReaderLocation;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Tracks the current position in the input when deserializing
 * json-based files.
 */
public class JsonReaderLocation implements ObjectReaderLocation{

	public static final @NonNull SimpleJavaType<JsonReaderLocation> type =
			SimpleJavaType.builder(JsonReaderLocation.class, ObjectReaderLocation.type).register();

	private final @NonNull MultiPartName name;
	private final @NonNegative int colNo;
	private final @NonNegative int lineNo;

	/**
	 * The line and column are copied out of the position here, so this location keeps those values
	 * even if the position object changes later.
	 */
	JsonReaderLocation(@NonNull MultiPartName name, @NonNull JsonSerPosition location) {
		this.name = name;
		this.colNo = location.colNo();
		this.lineNo = location.lineNo();
	}

	@Override
	public @NonNull Type<? extends JsonReaderLocation> type() {
		return type;
	}

	/**
	 * The name of the file, blob or char sequence associated with this input.
	 */
	@Override
	public @NonNull MultiPartName name() {
		return name;
	}

	/**
	 * The line number of the token currently being deserialized.
	 */
	@Override
	public @NonNegative int lineNo() {
		return lineNo;
	}

	/**
	 * The column number of the token currently being deserialized.
	 */
	@Override
	public @NonNegative int colNo() {
		return colNo;
	}

	@Override
	public @NonNull String toString() {
		return name.fullName(".") +
				"@"	+
				lineNo +
				"." +
				colNo;
	}
}
