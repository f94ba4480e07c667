// Stand-in for the OpenID sign-in provider that JwtTool's token names as issuer
// (https://accounts.google.com), which can't be reached here. It is not a sign-in service: it only
// serves two fixed files over HTTPS on 127.0.0.1, the provider's OpenID configuration
// (/.well-known/openid-configuration <- openid-configuration.json) and its key set
// (/oauth2/v3/certs <- certs.json, the public key pinned in GoogleJwt). start.sh makes its
// certificate and starts it.
// Usage: java OpenIdProvider.java DIR PORT KEYSTORE PASSWORD
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OpenIdProvider {
	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args[0]);
		char[] password = args[3].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[2])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		Map<String, Path> files = Map.of(
				"/.well-known/openid-configuration", dir.resolve("openid-configuration.json"),
				"/oauth2/v3/certs", dir.resolve("certs.json"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Path file = files.get(exchange.getRequestURI().getPath());
			byte[] body = file == null ? new byte[0] : Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("OpenID provider stand-in listening on https://127.0.0.1:" + args[1]);
	}
}
