/*
 * Runs a TLS handshake over loopback in which the server's key material comes only from
 * SaX509KeyManager and the client's trust store holds only the same certificate, then echoes one
 * byte. A background task accepts a single connection, reads a byte, sends it back plus one and
 * returns it. The client checks the peer certificate and the reply, and the test then checks the
 * byte the server read.
 */
package com.alvefen.core.crypto.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.crypto.key.SaRsaPrivateKey;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class SaX509KeyManagerTest {
	private static String resource(String name) throws Exception {
		// Resources are loaded by absolute path from the crypto package, where cert.pem and
		// key.pem live.
		try (var in = SaX509KeyManagerTest.class.getResourceAsStream("/com/alvefen/core/crypto/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	@Test
	void tlsHandshakeOnLoopback() throws Exception {
		X509Certificate cert = SaX509Certificate.fromPem(resource("cert.pem")).toCertificate();
		SaX509KeyManager km = new SaX509KeyManager("local", cert, SaRsaPrivateKey.fromPem(resource("key.pem")));
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(new KeyManager[] {km}, null, null);

		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null input creates an empty in-memory store, which must happen before an
		// entry can be set.
		trust.load(null, null);
		trust.setCertificateEntry("local", cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
		// client.
		try (SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
			var echo = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket s = (SSLSocket) ss.accept()) {
					int b = s.getInputStream().read();
					s.getOutputStream().write(b + 1);
					s.getOutputStream().flush();
					return b;
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			});
			try (SSLSocket c = (SSLSocket) client.getSocketFactory().createSocket(loopback, ss.getLocalPort())) {
				// The read timeout keeps a stalled handshake or reply from hanging the test.
				c.setSoTimeout(10_000);
				c.startHandshake();
				assertEquals(cert, c.getSession().getPeerCertificates()[0]);
				c.getOutputStream().write(42);
				c.getOutputStream().flush();
				assertEquals(43, c.getInputStream().read());
			}
			// The server result is also awaited with a limit, so a server that never accepts fails
			// the test instead of blocking it.
			assertEquals(42, echo.get(10, TimeUnit.SECONDS));
		}
	}
}
