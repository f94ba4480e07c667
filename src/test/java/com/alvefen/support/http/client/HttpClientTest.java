/*
 * Drives HttpClientRequest end to end against the JDK's built-in HTTP server on 127.0.0.1. A
 * single server on a port chosen at startup is shared by all tests through static fields. start
 * creates it together with the command-line ActorContext used for every submit, and stop tears
 * both down. handle echoes what the server received, so each test builds a request with one
 * support plug-in and compares the echoed line. The HTTPS test starts its own server on a freshly
 * generated self-signed key, so that the trusted certificate comes only from
 * HttpsCertificateSupport.
 */
package com.alvefen.support.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.support.http.HttpMethod.StandardHttpMethod;
import com.alvefen.support.http.client.java.JavaHttpClientResponse;
import com.alvefen.support.http.client.java.JavaHttpClientResponseFactory;
import com.alvefen.support.http.client.support.ClientTimeoutSupport;
import com.alvefen.support.http.client.support.FixedPayloadSupport;
import com.alvefen.support.http.client.support.HttpsCertificateSupport;
import com.alvefen.support.http.client.support.PayloadChunkedUploadSupport;
import com.alvefen.support.http.client.support.WwwFormSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientTest {
	/**
	 * Set by start before any test runs. url reads its bound port.
	 */
	private static HttpServer server;
	private static ActorContext ctx;

	/**
	 * /echo answers "METHOD path?query|content-type|transfer-encoding|body"; /slow answers after 1 s.
	 */
	private static void handle(HttpExchange exchange) throws IOException {
		String reply;
		if (exchange.getRequestURI().getPath().equals("/slow")) {
			try {
				// The 1 second delay is longer than the 200 ms timeout in readTimeoutFails, so the
				// client gives up before the reply comes.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the reply "late" is still sent.
				Thread.currentThread().interrupt();
			}
			reply = "late";
		} else {
			// getRequestURI includes the query string. getFirst returns null for an absent header,
			// which shows up as the text "null" in the echo.
			reply = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "|"
					+ exchange.getRequestHeaders().getFirst("Transfer-Encoding") + "|"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		// send checks X-Test on every response, which proves that response headers reach the
		// client.
		exchange.getResponseHeaders().add("X-Test", "yes");
		// The exact byte count makes the server send a fixed-length body.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@BeforeAll
	static void start() throws IOException {
		ctx = SaSystem.system().newCommandLineContext();
		// Port 0 lets the operating system pick a free port, and a backlog of 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HttpClientTest::handle);
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		ctx.close();
	}

	/**
	 * Built from the port the server actually bound, which is known only after create.
	 */
	private static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static String send(HttpClientRequest req) throws HttpClientException {
		// The response is closed after reading. assertSuccess checks the status before the header
		// check and the body read.
		try (JavaHttpClientResponse resp = req.submit(ctx, new JavaHttpClientResponseFactory())) {
			resp.assertSuccess();
			assertEquals("yes", resp.headers().getRawHeader("x-test"));
			// The whole body is gathered and decoded as UTF-8.
			return resp.readFully().read(TextCodec.utf8);
		}
	}

	@Test
	void getFormPostAndPayloads() throws Exception {
		assertEquals("GET /echo?a=1|null|null|", send(new HttpClientRequest(new URL(url("/echo?a=1")))));
		// A GET passes repeated and unordered query parameters through unchanged.
		assertEquals("GET /echo?tag=b&x=1&tag=a|null|null|", send(new HttpClientRequest(new URL(url("/echo?tag=b&x=1&tag=a")))));

		// With WwwFormSupport on a POST, the query moves into a form body. The URL loses it, the
		// content type becomes form-urlencoded, and the pairs come out as a=x%20y&b=2, with a
		// placed before b and %20 still encoded.
		HttpClientRequest form = new HttpClientRequest(new URL(url("/form?b=2&a=x%20y")))
				.setMethod(StandardHttpMethod.POST).build(new WwwFormSupport());
		assertEquals("POST /form|application/x-www-form-urlencoded|null|a=x%20y&b=2", send(form));

		HttpClientRequest fixed = new HttpClientRequest(new URL(url("/fixed"))).setMethod(StandardHttpMethod.PUT)
				.build(new FixedPayloadSupport("text/plain", ByteArray.valueOf(TextCodec.utf8, "fixed body")));
		assertEquals("PUT /fixed|text/plain|null|fixed body", send(fixed));

		// The anonymous subclass supplies the body through write. The echo's Transfer-Encoding
		// field shows that the body was sent chunked, and the server reassembles it.
		HttpClientRequest chunked = new HttpClientRequest(new URL(url("/chunked"))).setMethod(StandardHttpMethod.POST)
				.build(new PayloadChunkedUploadSupport("text/plain", 4) {
					@Override
					public void write(ByteWriter out) {
						out.write("chunked body".getBytes(StandardCharsets.UTF_8));
					}
				});
		assertEquals("POST /chunked|text/plain|chunked|chunked body", send(chunked));
	}

	@Test
	void readTimeoutFails() throws Exception {
		// The 200 ms duration is below the 1 second delay of /slow, so the call fails while
		// waiting for the reply.
		HttpClientRequest slow = new HttpClientRequest(new URL(url("/slow")))
				.build(new ClientTimeoutSupport(Duration.ofSeconds(5), Duration.ofMillis(200)));
		HttpClientException e = assertThrows(HttpClientException.class, () -> send(slow));
		// Checking the message text means a failure of some other kind would not pass the test.
		assertTrue(e.getMessage().contains("timed out"), e.getMessage());
	}

	@Test
	void httpsTrustsTheGivenCertificate(@TempDir Path dir) throws Exception {
		Path keyStoreFile = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", keyStoreFile.toString(), "-storetype", "PKCS12", "-storepass", "secret",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
				.redirectErrorStream(true).start();
		// The output is drained before waitFor so that keytool cannot block on a full pipe.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile.toFile())) {
			keyStore.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the defaults; the server only needs
		// its own key.
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", HttpClientTest::handle);
		https.start();
		try {
			URL url = new URL("https://127.0.0.1:" + https.getAddress().getPort() + "/secure");
			// Without the certificate the JDK's default trust refuses the self-signed server.
			assertThrows(HttpClientException.class, () -> send(new HttpClientRequest(url)));
			// The same key store serves as the trust source, so the server's self-signed
			// certificate becomes trusted for this one request.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			assertEquals("GET /secure|null|null|",
					send(new HttpClientRequest(url).build(new HttpsCertificateSupport().setTrustManagerFactory(tmf))));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			https.stop(0);
		}
	}
}
