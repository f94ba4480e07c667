/*
 * Writes binary data as PEM text: a BEGIN line naming the type, the Base64 encoding split into
 * lines of at most 64 characters, then a matching END line. RSA private keys must report the
 * PKCS#8 format and are written under the type PRIVATE KEY. All output, flushing and closing go to
 * one PrintWriter, which is a StringPrintWriter by default.
 */
package com.alvefen.core.crypto;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.io.StringPrintWriter;

import java.io.PrintWriter;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import org.checkerframework.checker.nullness.qual.NonNull;

public class PemWriter implements AutoCloseable {

	private final @NonNull PrintWriter out;

	public PemWriter() {
		this(new StringPrintWriter());
	}

	public PemWriter(@NonNull PrintWriter out) {
		this.out = out;
	}

	public void write(@NonNull RSAPrivateKey key) {
		if (!"pkcs#8".equalsIgnoreCase(key.getFormat()))
			throw new IllegalArgumentException(
					"Expecting pkcs8 encoding, not " + key.getFormat());
		write("PRIVATE KEY", ByteArray.valueOf(key.getEncoded()));
	}

	public void write(@NonNull String type, @NonNull ByteArray data) {
		out.println("-----BEGIN " + type + "-----");
		write(Base64.getEncoder().encodeToString(data.getBytes()), 64);
		out.println("-----END " + type + "-----");
	}

	/**
	 * Cuts the text into lines of lineLength characters with a shorter last line: 100 encoded
	 * characters print as one 64-character line then one 36-character line, and empty data prints
	 * no body lines at all.
	 */
	private void write(@NonNull String data, @NonNull int lineLength) {
		int len = data.length();
		int offset = 0;
		while (offset < len) {
			@NonNull String line = data.substring(offset,
					offset + Math.min(lineLength, (len - offset)));
			offset += line.length();
			out.println(line);
		}
	}

	@Override
	public @NonNull String toString() {
		return out.toString();
	}

	public void flush() {
		out.flush();
	}

	@Override
	public void close() {
		out.close();
	}

}
