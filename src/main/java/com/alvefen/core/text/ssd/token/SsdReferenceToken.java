/*
 * Represents a dotted reference as a typed value whose value is a MultiPartName. Also supplies the
 * SsdParser that recognises such references in SSD text.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.impl.Permitted;
import com.alvefen.core.type.Type;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdReferenceToken implements SsdTypedValueToken<MultiPartName> {
	
	public SsdReferenceToken(@NonNull String key) {
		super();
		// String.split drops trailing empty strings, so "a.b" gives two parts and "a.b." also
		// gives two.
		this.key = new MultiPartName(key.split("\\."));
	}

	private static final @NonNull Type<MultiPartName> valueType = MultiPartName.type;
	
	private final @NonNull MultiPartName key;

	@Override
	public @NonNull MultiPartName value() {
		return key;
	}

	@Override
	public @NonNull Type<MultiPartName> valueType() {
		return valueType;
	}

	@Override
	public @NonNull String textValue() {
		return key.toString();
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		// The leading dot sets the debug form apart from textValue, which returns the name without
		// it.
		return "." + key.toString();
	}

	@Pure
	@Override
	public @NonNull int hashCode() {
		return Objects.hash(getClass(), key);
	}

	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	@Override
	public @NonNull boolean equals(@Nullable Object object) {
		if (object instanceof SsdReferenceToken)
			return ((SsdReferenceToken)object).key.equals(key);
		return false;
	}
	
	/**
	 * The first character must be a letter or '#'. Later ones may also be digits, '.', '_', '/' or
	 * '-'. For example, "a.b-1" is accepted, while "1a" and ".a" fail at index 0.
	 */
	private static final @NonNull Permitted permitted = (idx, ch) -> {
		if (Character.isLetter(ch))
			return true;
		if (ch == '#')
			return true;
		if (idx == 0)
			return false;
		if (ch == '.' || Character.isDigit(ch) || ch == '_' || ch == '#' || ch == '/' || ch == '-')
			return true;
		return false;
	};
	
	/**
	 * Passes no prefix or suffix, so the default leading check hasLeadingSeparator and the
	 * trailing check isSeparatorChar apply.
	 */
	public static final @NonNull SsdParser parser = new SsdParser(null, permitted, null) {

		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return "Reference";
		}

		@Override
		protected @NonNull SsdReferenceToken toToken(@NonNull ParserSpi<SsdToken> state, @NonNull String value) {
			return new SsdReferenceToken(value);
		}
	};

}
