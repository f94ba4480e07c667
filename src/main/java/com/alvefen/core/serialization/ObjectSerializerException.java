/*
 * An I/O exception carrying a code, message, optional cause and a map of named details. The
 * constructor is private, so instances come only from the nested builder, which gathers details
 * before toException creates the exception.
 */
package com.alvefen.core.serialization;

import com.alvefen.core.io.SaIoException;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaExceptionBuilderBase;
import com.alvefen.core.property.PropertyKey;
import com.alvefen.core.type.Types;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ObjectSerializerException extends SaIoException {

	private static final long serialVersionUID = 1L;

	/**
	 * Detail keys for the serialized label and the reader location; the location detail is stored
	 * under the name "position".
	 */
	public static final PropertyKey<MultiPartName> label = PropertyKey.valueOf(new MultiPartName("label"),Types.name);
	public static final PropertyKey<ObjectReaderLocation> location = PropertyKey.valueOf(new MultiPartName("position"),ObjectReaderLocation.type);
	
	private ObjectSerializerException(@NonNull String message, @Nullable Throwable cause, @NonNull Map<MultiPartName, Object> details) {
		super(message, cause, details);
	}

	/**
	 * Parses the code string into a MultiPartName; otherwise the same as the overload below.
	 */
	public static @NonNull ObjectSerializerExceptionBuilder builder(@NonNull String code,@NonNull String message, @Nullable Throwable cause) {
		return new ObjectSerializerExceptionBuilder(MultiPartName.valueOf(code),message,cause);
	}
	
	public static @NonNull ObjectSerializerExceptionBuilder builder(@NonNull MultiPartName code,@NonNull String message, @Nullable Throwable cause) {
		return new ObjectSerializerExceptionBuilder(code,message,cause);
	}
	
	

	
	public static class ObjectSerializerExceptionBuilder extends SaExceptionBuilderBase<ObjectSerializerExceptionBuilder> {

		public ObjectSerializerExceptionBuilder(@NonNull MultiPartName code, @NonNull String message, @Nullable Throwable cause) {
			super(code, message, cause);
		}

		@Override
		public @NonNull ObjectSerializerException toException() {
			// Takes the builder's message, cause and detail map as they stand when this is called.
			return new ObjectSerializerException(message,cause,map);
		}
		
		
	}
	
}
