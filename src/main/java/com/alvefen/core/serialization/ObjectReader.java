/*
 * Cursor-style reader over a tree of labelled values. next moves to the following node, optionally
 * with a requested value type, and the getters then describe that node. A node's children are read
 * through a separate child reader. nullReader is an empty reader whose next always returns false
 * and whose other queries give fixed placeholder answers.
 */
package com.alvefen.core.serialization;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.CommonUtil;

import java.io.Closeable;
import java.io.IOException;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface ObjectReader extends Typed<SimpleJavaType<? extends ObjectReader>>, Closeable {
	public static @NonNull @ClassType SimpleJavaType<ObjectReader> type
		= SimpleJavaType.builder(ObjectReader.class).declaration(ObjectReader.class,"type").register();

	/**
	 * Returns false when no node remains; the overload with valueType asks for the node's value to
	 * be read as that type.
	 */
	boolean next(@NonNull ActorContext ctx)
		throws TypeConversionException, IOException;
	boolean next(@NonNull ActorContext ctx,@NonNull Type<?> valueType)
		throws TypeConversionException, IOException;
	@Nullable String getLabel();
	/**
	 * Non-null variant of getLabel; a missing label is handed to CommonUtil.asNonNull under the
	 * name Label.
	 */
	default @NonNull String label() {
		return (@NonNull String)CommonUtil.asNonNull("Label",getLabel());
	}
	@Nullable MultiPartName baseName();
	boolean meetsRules();
	@NonNull Type<?> getType();
	@Nullable Object getValue();
	boolean hasChildren();
	@Nullable ObjectReader getChildReader();
	/**
	 * Non-null variant of getChildReader, checked the same way as label.
	 */
	default @NonNull ObjectReader childReader() {
		return (@NonNull ObjectReader)CommonUtil.asNonNull("ChildReader", getChildReader()); 
	}

	@NonNull ObjectReaderLocation location();

	/**
	 * Reports no label, value, children or base name, fails the rules, and gives Types.javaObject
	 * as its type.
	 */
	public static @NonNull ObjectReader nullReader = new ObjectReader() {
		@Override
		public @Nullable String getLabel() {
			return null;
		}

		@Override
		public boolean hasChildren() {
			return false;
		}

		@Override
		public @Nullable ObjectReader getChildReader() {
			return null;
		}

		@Override
		public @Nullable Object getValue() {
			return null;
		}

		@Override
		public boolean next(@NonNull ActorContext ctx) {
			return false;
		}

		@Override
		public boolean next(@NonNull ActorContext ctx,@NonNull Type<?> valueType) {
			return false;
		}

		@Override
		public boolean meetsRules() {
			return false;
		}

		@Override
		public @NonNull Type<?> getType() {
			return Types.javaObject;
		}

		@Override
		public @NonNull SimpleJavaType<? extends ObjectReader> type() {
			return ObjectReader.type;
		}

		@Override
		public @Nullable MultiPartName baseName() {
			return null;
		}

		@Override
		public void close() {
		}

		@Override
		public @NonNull ObjectReaderLocation location() {
			return new ObjectReaderLocation() {
				@Override
				public @NonNull MultiPartName name() {
					return new MultiPartName("Null");
				}

				@Override
				public @NonNegative int lineNo() {
					return 0;
				}

				@Override
				public @NonNegative int colNo() {
					return 0;
				}

				@Override
				public @NonNull Type<ObjectReaderLocation> type() {
					return ObjectReaderLocation.type;
				}
			};
		}
	};
}
