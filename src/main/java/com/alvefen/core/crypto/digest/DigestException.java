/*
 * Unchecked exception for a hash algorithm the runtime cannot supply.
 */
package com.alvefen.core.crypto.digest;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DigestException
		extends SaRuntimeException {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("null")
	public DigestException(@NonNull String algorithm,@NonNull Throwable cause) {
		// Named sacore, digest, algorithm; the cause's message may be null, hence the warning
		// suppression.
		super(new MultiPartName("sacore","digest",algorithm),cause.getMessage(),cause);
	}
}
