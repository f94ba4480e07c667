/*
 * Gives decrypted bytes by reading the encrypted source through a CipherInputStream, so the cipher
 * must already be set up for decryption.
 */
package com.alvefen.core.crypto.cipher;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.stream.ByteReaderInputStream;
import com.alvefen.core.data.int8.stream.InputStreamByteReader;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DecryptionReader extends InputStreamByteReader {

	private final @NonNull Cipher cipher;

	/**
	 * Adapts the ByteReader to an InputStream so both sources take the same path.
	 */
	public DecryptionReader(@NonNull Cipher cipher, @NonNull ByteReader encIn) {
		this(cipher,ByteReaderInputStream.valueOf(encIn));
	}

	public DecryptionReader(@NonNull Cipher cipher, @NonNull InputStream encIn) {
		super(new CipherInputStream(encIn, cipher));
		this.cipher = cipher;
	}
	

}
