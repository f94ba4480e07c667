/*
 * Streams plaintext through a CipherOutputStream over either an OutputStream or a ByteWriter, and
 * rethrows each IOException as SaIoRuntimeException. The caller's original target is kept as
 * source, so unwrap and control reach it rather than the cipher stream. The cipher must be set up
 * for encryption beforehand. The padded last block appears only on close.
 */
package com.alvefen.core.crypto.cipher;

import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.ByteWriterControl;
import com.alvefen.core.data.int8.stream.ByteWriterOutputStream;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.util.Wrapper;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class EncryptionWriter implements ByteWriter,Wrapper {

	private final @NonNull Object source;
	private final @NonNull Cipher cipher;
	private final @NonNull CipherOutputStream encOut;

	public EncryptionWriter(@NonNull Cipher cipher, @NonNull OutputStream encOut) {
		this.encOut = new CipherOutputStream(encOut, cipher);
		this.source = encOut;
		this.cipher = cipher;
	}

	public EncryptionWriter(@NonNull Cipher cipher, @NonNull ByteWriter encOut) {
		this.encOut = new CipherOutputStream(ByteWriterOutputStream.valueOf(encOut),cipher);
		this.source = encOut;
		this.cipher = cipher;
	}
	
	@Override
	public <T> @Nullable T unwrap(@NonNull Class<T> wrapperType) {
		return Wrapper.unwrap(wrapperType, source);
	}

	@Override
	public boolean control(@NonNull ByteWriterControl control) {
		// An OutputStream target takes no controls, so the request is reported as not handled.
		if (source instanceof ByteWriter) {
			return ((ByteWriter)source).control(control);
		}
		return false;
	}

	@Override
	public void write(int value) {
		try {
			encOut.write(value);
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	public void write(byte value) {
		try {
			encOut.write(value);
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	public void write(@NonNull byte[] values) {
		try {
			encOut.write(values);
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	public void write(@NonNull byte[] values, int offset, int len) {
		try {
			encOut.write(values,offset,len);
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	public void flush() {
		try {
			encOut.flush();
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	public void close() {
		try {
			encOut.close();
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

}
