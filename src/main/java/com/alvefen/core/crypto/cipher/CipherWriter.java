/*
 * Encrypts bytes into an in-memory buffer. Each write goes through Cipher.update and appends
 * whatever output the cipher releases. done runs doFinal, appends the padded last block and
 * returns the whole buffer. close does nothing, so done must be called to get complete ciphertext.
 */
package com.alvefen.core.crypto.cipher;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.lang.MultiPartName;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface CipherWriter extends ByteWriter{
	
	public @NonNull ByteArray done();
	
	public static @NonNull CipherWriter valueOf(@NonNull Cipher cipher) {
		return valueOf(cipher,new ByteArrayBuilder(cipher.getBlockSize(),1<<20));
	}

	public static @NonNull CipherWriter valueOf(
			final @NonNull Cipher cipher, 
			final @NonNull ByteArrayBuilder data) {
		return new CipherWriter() {
			
			// Reused by every single-byte write, so one instance must not be written from several
			// threads at once.
			final @NonNull byte[] singleByte = new byte[1];

			@Override
			public void write(byte value) {
				singleByte[0] = value;
				write(singleByte, 0, 1);
			}

			@Override
			public void write(@NonNull byte[] values, int offset, int len) {
				// update may return null or an empty array while a block is incomplete, for
				// example after 5 of 16 bytes. Those bytes stay in the cipher until later writes
				// or doFinal.
				final byte[] results = cipher.update(values, offset, len);
				if (results != null && results.length >= 1) {
					data.write(results);
				}
			}

			@Override
			public @NonNull ImmutableByteArray done() {
				try {
					final @NonNull byte[] results = cipher.doFinal();
					if (results.length >= 1) {
						data.write(results);
					}
					return data.done();
				} catch (GeneralSecurityException e) {
					throw new SaCryptoException(new MultiPartName("sacore","crypto","cipherWriter","failed"),e.getMessage(),e);
				}
			}

			@Override
			public void close() {
				// nop
			}
		};
	}
}
