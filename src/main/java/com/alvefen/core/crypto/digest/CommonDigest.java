/*
 * Enumerates three fixed-size hash algorithms as Digest implementations, each holding its JCA
 * algorithm name and its output size in bits. Hashing goes through a fresh MessageDigest obtained
 * by name, and a missing provider algorithm is rethrown as the unchecked DigestException.
 */
package com.alvefen.core.crypto.digest;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.util.MathUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum CommonDigest
		implements Digest {
	md5("iso.member-body.us.rsadsi.digestAlgorithm.md5",
			new Integer[] {1,2,840,113549,2,5},
			"md5",128),
	sha1("sha-1",160),
	sha256("sha-256",256);
	
	/**
	 * Byte sizes matching digestSizeInBytes: 128, 160 and 256 bits divided by 8 give 16, 20 and
	 * 32.
	 */
	public static final int MD5_SIZE = 16;
	public static final int SHA1_SIZE = 20;
	public static final int SHA256_SiZE = 32;
	
	CommonDigest(@NonNull String oidName,
			Integer @Nullable[] oid,
			@NonNull String jceAlgorithm,@NonNegative int fixedBitCount) {
		this.algorithmName = jceAlgorithm;
		this.oid = oid;
		this.digestBitSize = fixedBitCount;
	}
	
	/**
	 * Used by sha1 and sha256, which carry no object identifier, so oid stays null.
	 */
	CommonDigest(@NonNull String jceAlgorithm,@NonNegative int fixedBitCount) {
		this.algorithmName = jceAlgorithm;
		this.oid = null;
		this.digestBitSize = fixedBitCount;
	}

	final @NonNull String algorithmName;
	final @NonNegative int digestBitSize;
	
	public int digestSizeInBits() {
		return digestBitSize;
	}
	
	public int digestSizeInBytes() {
		return MathUtil.divideAndRound(digestBitSize, 8);
	}
	
	@Override
	public @NonNull String algorithmName() {
		return algorithmName;
	}
	
	final Integer @Nullable[] oid;

	@Override
	public @NonNull MessageDigest toMessageDigest() {
		try {
			// MessageDigest.getInstance returns a new object on each call, so callers never share
			// hashing state.
			return MessageDigest.getInstance(algorithmName);
		} catch (NoSuchAlgorithmException e) {
			throw new DigestException(algorithmName,e);
		}
	}

	@Override
	public @NonNull ImmutableByteArray digest(@NonNull ByteArray data) {
		byte @NonNull[] digest = this.toMessageDigest().digest(data.toArray());
		return new ImmutableByteArray(digest);
	}
}
