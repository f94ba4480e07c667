/*
 * Id of type ordinal 31 that wraps a digest byte array. The array is either given directly or
 * computed as SHA-256 over Digestible values fed to one digest writer in argument order. It is
 * written after the type key as a variable-length length followed by the raw bytes, and equality
 * and hashing follow those bytes.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.crypto.digest.CommonDigest;
import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.crypto.digest.Digestible;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;

public class Sha256Key extends Id {

	public static final @NonNull IdType<Sha256Key> type = new IdType<>(31,Sha256Key.class,(r)->new Sha256Key(r));

	private final @NonNull ByteArray digest;

	public Sha256Key(@NonNull ByteArray digest) {
		this.digest = digest;
	}

	public Sha256Key(@NonNull Digestible @NonNull... digestibles) {
		DigestWriter writer = CommonDigest.sha256.digestWriter();
		// The values are written in argument order, so passing the same values in a different
		// order generally gives a different digest.
		for (Digestible digestable : digestibles)
			writer.write(digestable);
		this.digest = writer.done();
	}

	private Sha256Key(@NonNull ByteReader reader) {
		int len = reader.read(VariableLengthEncoder.codec).intValue();
		// A length of zero or less gives an empty array, and no further bytes are read.
		if (len>0)
			this.digest = reader.readArray(len);
		else
			this.digest = ByteArray.valueOf(new byte[0]);
	}

	@Pure
	public @Override @UnknownKeyFor int hashCode() {
		return getClass().hashCode()*31+digest.hashCode();
	}

	@Pure
	@EnsuresNonNullIf(expression="#1",result=true)
	public @Override @UnknownKeyFor boolean equals(@Nullable Object obj) {
		return (obj instanceof Sha256Key comp) ? digest.equals(comp.digest) : false;
	}

	@Override
	public void writeId(@NonNull ByteWriter writer) {
		idKey().write(writer);
		writer.write(VariableLengthEncoder.codec,Long.valueOf(digest.size()));
		writer.write(digest);
	}

	@Override
	public @NonNull IdType<? extends Sha256Key> type() {
		return type;
	}
}
