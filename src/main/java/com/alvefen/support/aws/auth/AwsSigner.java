package com.alvefen.support.aws.auth;

import com.alvefen.support.aws.http.AwsClientSupport;
import com.alvefen.support.http.client.HttpClientRequest;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The Interface {@link AwsSigner} is used by APIs which need to sign a {@link AwsClientSupport}.
 */
@FunctionalInterface
public interface AwsSigner {
	/**
	 * Implementations add their authentication to httpRequest in place, using awsRequest for
	 * request details.
	 */
	void sign(@NonNull AwsClientSupport awsRequest, @NonNull HttpClientRequest httpRequest);
}
