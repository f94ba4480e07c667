/*
 * Checks MIME type parsing, then sets up a TLS server on the loopback interface with a freshly
 * generated self-signed certificate and connects to it through InsecureSslSocketFactory. The
 * client reads the five bytes the server writes, and host name verification is asked about a name
 * the certificate doesn't carry.
 */
package com.alvefen.core.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTest {

	@Test
	void mimeTypesParseToTheirCommonType() {
		// Parsing ignores case and returns the same instance as the common plain type.
		assertSame(MimeType.valueOf(CommonMimeType.plain), MimeType.valueOf("TEXT/Plain"));
		var custom = MimeType.valueOf("application/x-test");
		assertEquals("application/x-test", custom.mimeType());
		// Comparison with a base type ignores case.
		assertTrue(custom.isMimeType(BaseMimeType.valueOf("application/X-Test")));
		// Parameters after the semicolon are kept and can be looked up by name.
		assertEquals("UTF-8", MimeType.valueOf("text/html; charset=UTF-8").tryGetParameter("charset"));
	}

	@Test
	void insecureFactoryTalksToASelfSignedLoopbackServer(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("server.p12");
		// Runs the JDK's keytool to create an EC key pair with a one-day certificate for localhost
		// in a PKCS12 store.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "1",
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret")
				.redirectErrorStream(true).start();
		// Draining the merged output first keeps keytool from stalling on a full pipe before
		// waitFor.
		keytool.getInputStream().readAllBytes();
		// Fails if keytool runs longer than 60 seconds or exits with an error.
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (var in = new FileInputStream(store.toFile())) {
			keys.load(in, "secret".toCharArray());
		}
		var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		var serverContext = SSLContext.getInstance("TLS");
		// The server presents the generated key; null leaves the trust managers and the random
		// source at their defaults.
		serverContext.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, read back with getLocalPort.
		try (var server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
			// Accepts one connection on another thread and writes five ASCII bytes to it.
			var served = CompletableFuture.runAsync(() -> {
				try (var socket = server.accept()) {
					socket.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// Connects by IP address while the certificate names localhost and is self-signed; the
			// handshake still has to succeed.
			try (var client = (SSLSocket) InsecureSslSocketFactory.getDefault().createSocket("127.0.0.1", server.getLocalPort())) {
				assertEquals("hello", new String(client.getInputStream().readNBytes(5), StandardCharsets.US_ASCII));
				// verify returns true even for a host name that doesn't match.
				assertTrue(InsecureSslSocketFactory.getDefault().verify("not-the-name", client.getSession()));
			}
			// Waiting on the server task surfaces any exception it threw, within 10 seconds.
			served.get(10, TimeUnit.SECONDS);
		}
	}
}
