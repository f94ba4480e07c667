/*
 * Pairs a user name with an access key and a secret key, serving both as an identity and as a
 * request signer. sign builds a new AwsSignatureHelper over the AWS and HTTP requests and passes
 * it both keys. identityName exposes only the access key.
 */
package com.alvefen.support.aws.auth;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.credential.Identity;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.aws.http.AwsClientSupport;
import com.alvefen.support.http.client.HttpClientRequest;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * The Class {@link AwsSigningKey} provides the ability to perform AWS request signing using an access key and secret key.
 *
 **/

public final class AwsSigningKey implements AwsSigner, Identity {
	private final @NonNull String user;
	private final @NonNull String accessKey;
	private final @NonNull String secretKey;

	public AwsSigningKey(@NonNull String user, @NonNull String accessKey, @NonNull String secretKey) {
		this.user = user;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	/**
	 * No field is passed to the printer, so the user and keys do not appear in the output.
	 */
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.done().toString();
	}

	@Override
	public @NonNull MultiPartName identityName() {
		// The name ends with the access key; the secret key is not part of it.
		return new MultiPartName("sacore", "support", "aws", "key", accessKey);
	}

	@Override
	public void sign(@NonNull AwsClientSupport awsRequest, @NonNull HttpClientRequest httpRequest) {
		// A fresh helper for each call, so this object keeps no state from one signing to the
		// next.
		@NonNull AwsSignatureHelper helper = new AwsSignatureHelper(awsRequest, httpRequest);
		helper.sign(accessKey, secretKey);
	}

	/**
	 * A shared instance built from fixed sample strings.
	 */
	public static final @NonNull AwsSigningKey exampleKey = new AwsSigningKey("example", "AKIDEXAMPLE",
			"wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY");
}
