package com.alvefen.support.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.support.aws.auth.AwsClientCredentials;
import com.alvefen.support.aws.auth.AwsSigningKey;
import com.alvefen.support.aws.http.AwsClientSupport;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.test.TestHttpClientResponseFactory;

import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * AWS's published SigV4 test suite vectors (get-vanilla, get-vanilla-query-order-key-case).
 */
class AwsSigningTest {

	private static String authorization(ActorContext ctx, String url) throws Exception {
		HttpClientRequest req = new HttpClientRequest(new URL(url))
				.build(new AwsClientSupport("us-east-1", "service").setDate("20150830T123600Z"));
		return req.submit(ctx, new TestHttpClientResponseFactory()).request.headers().getRawHeader("Authorization");
	}

	@Test
	void signsTheSuiteVectors() throws Exception {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			AwsClientCredentials credentials = new AwsClientCredentials();
			credentials.addSigner(AwsSigningKey.exampleKey);
			ctx.addCredential(credentials);
			assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
					+ "SignedHeaders=host;x-amz-date, "
					+ "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31",
					authorization(ctx, "https://example.amazonaws.com/"));
			assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
					+ "SignedHeaders=host;x-amz-date, "
					+ "Signature=b97d918cfa904a5beff61c982a1b6f458b799221646efd99d3219ec94cdf2500",
					authorization(ctx, "https://example.amazonaws.com/?Param2=value2&Param1=value1"));
		}
	}
}
