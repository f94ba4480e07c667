/*
 * Tests Jwt parsing, signature checking and time validation with keys generated in the test, and
 * also runs the JwtTool command line. The first test generates an RSA key pair and serves an
 * OpenID discovery document and a JWK set from a local HttpServer, whose address is also the
 * token's issuer. It signs header.payload with SHA256withRSA and expects assertValid to accept the
 * result. It then rebuilds the header and payload through toJwtString and checks the expiry,
 * early-use and tampering errors by their message keys. The last test runs JwtTool in a child JVM,
 * using files prepared by the script in stubs/openid-provider.
 */
package com.alvefen.support.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.support.jwt.JwsSignatureAlgorithm.StandardAlgorithm;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JwtTest {

	/**
	 * JWT segments use base64url with the '=' padding removed.
	 */
	private static String b64(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/**
	 * toByteArray is two's complement and prepends a zero byte when the top bit is set; a 2048-bit
	 * modulus, for example, gives 257 bytes. JWK n and e are unsigned, so that byte is dropped.
	 * 65537 gives 01 00 01 with no zero to drop.
	 */
	private static String b64(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return b64(bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
	}

	/**
	 * Signs the exact text "header.payload", which is the input a JWS signature covers.
	 */
	private static String sign(KeyPair keys, String text) throws Exception {
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(text.getBytes(StandardCharsets.UTF_8));
		return b64(signer.sign());
	}

	/**
	 * Reduces a verification failure to the string form of its message key for comparison.
	 */
	private static String key(Exception e) {
		return ((JwtVerificationException) e).toKey().toString();
	}

	/**
	 * A token signed here; its issuer is an OpenID provider on 127.0.0.1 started by the test that
	 * serves the discovery document and the key set.
	 */
	@Test
	void parsesFetchesProviderKeysAndVerifies() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();

		// The server is created first because the issuer URL needs its bound port; the handler is
		// attached afterwards.
		HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String issuer = "http://127.0.0.1:" + provider.getAddress().getPort();
		// Documents are keyed by request path. The discovery document points jwks_uri at /keys on
		// the same server, and the key's kid k1 matches the token header.
		Map<String, String> documents = Map.of(
				"/.well-known/openid-configuration", "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + "/keys\"}",
				"/keys", "{\"keys\":[{\"kid\":\"k1\",\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"e\":\""
						+ b64(publicKey.getPublicExponent()) + "\",\"n\":\"" + b64(publicKey.getModulus()) + "\"}]}");
		provider.createContext("/", exchange -> {
			byte[] body = documents.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		provider.start();
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			String header = b64("{\"alg\":\"RS256\",\"kid\":\"k1\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
			// iat is 1677188196, nbf is 300 seconds earlier at 1677187896, and exp is 3600 seconds
			// after iat at 1677191796.
			String payload = b64(("{\"iss\":\"" + issuer + "\",\"sub\":\"u1\",\"aud\":\"app\",\"iat\":1677188196,"
					+ "\"nbf\":1677187896,\"exp\":1677191796,\"email\":\"u1@example.com\"}").getBytes(StandardCharsets.UTF_8));
			String signature = sign(keys, header + "." + payload);

			Jwt jwt = new Jwt(ctx, header + "." + payload + "." + signature);
			assertEquals(StandardAlgorithm.RS256, jwt.header().getAlgorithm());
			assertEquals("k1", jwt.header().getKeyId());
			assertEquals(issuer, jwt.payload().getIssuer());
			assertEquals(Instant.ofEpochSecond(1677191796), jwt.payload().getExpirationTime().toInstant());
			// Claims without a getter of their own, here email, are collected in extra.
			assertEquals("{email=u1@example.com}", jwt.payload().extra.toString());

			// Validation at iat lies between nbf and exp, so it passes.
			jwt.assertValid(Instant.ofEpochSecond(1677188196));

			// toJwtString writes an entity's fields as compact JSON in base64url; signed, they verify
			String madeHeader = Jwt.toJwtString(ctx, jwt.header().toTextEntity());
			String madePayload = Jwt.toJwtString(ctx, jwt.payload().toTextEntity());
			assertEquals("{\"typ\":\"JWT\",\"cty\":null,\"alg\":\"RS256\",\"kid\":\"k1\",\"jwk\":null}",
					new String(Base64.getUrlDecoder().decode(madeHeader), StandardCharsets.UTF_8));
			Jwt made = new Jwt(ctx, madeHeader + "." + madePayload + "." + sign(keys, madeHeader + "." + madePayload));
			assertEquals("u1", made.payload().getSubject());
			made.assertValid(Instant.ofEpochSecond(1677188196));
			// The check time 1677191797 is one second past exp.
			assertEquals("safeature.jwt.payload.expired",
					key(assertThrows(JwtVerificationException.class, () -> jwt.assertValid(Instant.ofEpochSecond(1677191797)))));
			// 1677188195 is already after nbf but one second before iat, so this tooEarly failure
			// comes from the issued-at time.
			assertEquals("safeature.jwt.payload.tooEarly",
					key(assertThrows(JwtVerificationException.class, () -> jwt.assertValid(Instant.ofEpochSecond(1677188195)))));

			// A new payload claims subject u2 but keeps the original header and signature, so the
			// signed text no longer matches.
			String changed = b64(("{\"iss\":\"" + issuer + "\",\"sub\":\"u2\",\"iat\":1677188196}").getBytes(StandardCharsets.UTF_8));
			Jwt forged = new Jwt(ctx, header + "." + changed + "." + signature);
			// The forged payload has no exp or nbf, and the check time equals its iat, so only the
			// signature can fail.
			assertEquals("safeature.jwt.signature.invalid",
					key(assertThrows(JwtVerificationException.class, () -> forged.assertValid(Instant.ofEpochSecond(1677188196)))));
		} finally {
			provider.stop(0);
		}
	}

	/**
	 * NumericDate claims may carry a fraction or lie past 2038; both read as whole epoch seconds.
	 */
	@Test
	void readsFractionalAndFarFutureTimes() throws Exception {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			String header = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
			// 1677188196.75 is read truncated to 1677188196. 4102444800 is above 2147483647, the
			// largest signed 32-bit value, so the claim must be read as a long.
			String payload = b64("{\"iat\":1677188196.75,\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8));
			// A one-byte signature is enough here, because the test only parses the token and
			// never calls assertValid.
			Jwt jwt = new Jwt(ctx, header + "." + payload + "." + b64(new byte[] {1}));
			assertEquals(Instant.ofEpochSecond(1677188196), jwt.payload().getIssuedAt().toInstant());
			assertEquals(Instant.ofEpochSecond(4102444800L), jwt.payload().getExpirationTime().toInstant());
		}
	}

	/**
	 * The README command: JwtTool with its fixed token against the stand-in provider in stubs/,
	 * reached through the JVM's hosts file and trust store settings.
	 */
	@Test
	void jwtToolValidatesAgainstTheStandIn(@TempDir Path dir) throws Exception {
		// The script gets the temporary directory and must leave there the hosts, truststore.p12
		// and pid files used below. Its output goes to start.log.
		Process standIn = new ProcessBuilder("bash", "stubs/openid-provider/start.sh", dir.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("start.log").toFile()).start();
		// The supplier reads the log only when the script exits non-zero.
		assertEquals(0, standIn.waitFor(), () -> read(dir.resolve("start.log")));
		try {
			// jdk.net.hosts.file makes the child JVM resolve host names from the prepared file.
			// The trust store settings make it accept the local server's certificate.
			Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-Djdk.net.hosts.file=" + dir.resolve("hosts"),
					"-Djavax.net.ssl.trustStore=" + dir.resolve("truststore.p12"),
					"-Djavax.net.ssl.trustStorePassword=changeit",
					"-cp", System.getProperty("java.class.path"), JwtTool.class.getName())
					.redirectErrorStream(true).redirectOutput(dir.resolve("tool.log").toFile()).start();
			assertTrue(tool.waitFor(120, TimeUnit.SECONDS));
			String out = read(dir.resolve("tool.log"));
			assertEquals(0, tool.exitValue(), out);
			// The jwksUri value in the output shows that the tool read the provider's discovery
			// document.
			assertTrue(out.contains("jwksUri,set,modified] = (set,modified) https://accounts.google.com/oauth2/v3/certs"), out);
		} finally {
			// Killing by the stored pid in finally stops the server even after a failure.
			new ProcessBuilder("kill", read(dir.resolve("pid")).trim()).start().waitFor();
		}
	}

	/**
	 * Returns the exception text instead of throwing, so the result can always serve as a failure
	 * message.
	 */
	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (java.io.IOException e) {
			return e.toString();
		}
	}
}
