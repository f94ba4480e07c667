/*
 * Checks the SigV4 Authorization header that AwsClientSupport puts on a request, both against
 * fixed suite signatures and against a signature computed step by step in the test. The
 * authorization helper signs and submits a GET with a fixed region, service and timestamp, then
 * reads the header off the submitted request. The reference helper rebuilds the canonical request,
 * the string to sign and the HMAC key chain, so new query and header cases need no precomputed
 * signature. The context must hold the example credentials before any request is signed.
 */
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * AWS's published SigV4 test suite vectors (get-vanilla, get-vanilla-query-order-key-case), and a
 * query the suite lacks against a reference signer written from the spec.
 */
class AwsSigningTest {

	/**
	 * setDate pins the signing timestamp, so the signature is the same on every run. The header is
	 * read from the request as submitted through the test response factory.
	 */
	private static String authorization(ActorContext ctx, String url) throws Exception {
		HttpClientRequest req = new HttpClientRequest(new URL(url))
				.build(new AwsClientSupport("us-east-1", "service").setDate("20150830T123600Z"));
		return req.submit(ctx, new TestHttpClientResponseFactory()).request.headers().getRawHeader("Authorization");
	}

	/**
	 * SigV4 from the spec for the suite's GET of https://example.amazonaws.com/ with this canonical
	 * query: the canonical request, the string to sign and the HMAC-SHA256 key chain.
	 */
	private static String reference(String canonicalQuery) throws Exception {
		// The empty header line and header name leave only host and x-amz-date signed, as in the
		// suite's plain GET.
		return reference(canonicalQuery, "", "");
	}

	private static String reference(String canonicalQuery, String headerLine, String headerName) throws Exception {
		// digest() resets the instance, so the same MessageDigest hashes the empty body here and
		// the canonical request below.
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// Canonical headers go in name order, so an extra header's line sits between host and
		// x-amz-date. headerName carries its own trailing ';', giving host;my-header1;x-amz-date.
		// The last line is the hash of an empty body.
		String canonicalRequest = "GET\n/\n" + canonicalQuery + "\nhost:example.amazonaws.com\n" + headerLine
				+ "x-amz-date:20150830T123600Z\n\nhost;" + headerName + "x-amz-date\n"
				+ HexFormat.of().formatHex(sha256.digest(new byte[0]));
		String stringToSign = "AWS4-HMAC-SHA256\n20150830T123600Z\n20150830/us-east-1/service/aws4_request\n"
				+ HexFormat.of().formatHex(sha256.digest(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
		// Each HMAC result keys the next one: the prefixed secret, then date, region, service,
		// aws4_request and finally the string to sign, whose HMAC is the signature. This secret
		// must match the one the context signs with, or the comparison fails.
		byte[] key = "AWS4wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY".getBytes(StandardCharsets.UTF_8);
		for (String part : new String[] {"20150830", "us-east-1", "service", "aws4_request", stringToSign}) {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			key = mac.doFinal(part.getBytes(StandardCharsets.UTF_8));
		}
		return "AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
				+ "SignedHeaders=host;" + headerName + "x-amz-date, Signature=" + HexFormat.of().formatHex(key);
	}

	@Test
	void signsTheSuiteVectors() throws Exception {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			AwsClientCredentials credentials = new AwsClientCredentials();
			credentials.addSigner(AwsSigningKey.exampleKey);
			// The credentials are registered on the context before any request in it is signed.
			ctx.addCredential(credentials);
			assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
					+ "SignedHeaders=host;x-amz-date, "
					+ "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31",
					authorization(ctx, "https://example.amazonaws.com/"));
			// The query is given out of order while the expected signature is the suite's, so the
			// signer must sort it to Param1 before Param2.
			assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
					+ "SignedHeaders=host;x-amz-date, "
					+ "Signature=b97d918cfa904a5beff61c982a1b6f458b799221646efd99d3219ec94cdf2500",
					authorization(ctx, "https://example.amazonaws.com/?Param2=value2&Param1=value1"));
			// sorted by encoded name ("%C3%A9" before "tag"), a repeated name by value
			assertEquals(reference("%C3%A9=2&tag=a&tag=b&z=1"),
					authorization(ctx, "https://example.amazonaws.com/?z=1&%C3%A9=2&tag=b&tag=a"));
			// a repeated header is one line, its values joined by ','
			HttpClientRequest req = new HttpClientRequest(new URL("https://example.amazonaws.com/"))
					.addHeader("My-Header1", "value2").addHeader("My-Header1", "value1")
					.build(new AwsClientSupport("us-east-1", "service").setDate("20150830T123600Z"));
			// value2 was added first, and the expected line keeps that order rather than sorting
			// the values.
			assertEquals(reference("", "my-header1:value2,value1\n", "my-header1;"), req
					.submit(ctx, new TestHttpClientResponseFactory()).request.headers().getRawHeader("Authorization"));
		}
	}
}
