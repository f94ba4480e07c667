/*
 * Exercises a Google ID token in two ways. The first test builds a GoogleJwt from a fixed token
 * inside a command-line ActorContext, reads the email claims from its payload, and then validates
 * it at two instants to show where its validity ends. The second test starts GoogleJwtTool in a
 * child JVM, using this JVM's own java binary and class path, and checks the text it prints.
 */
package com.alvefen.support.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.support.google.jwt.GoogleJwt;
import com.alvefen.support.google.jwt.GoogleJwtPayload;
import com.alvefen.support.jwt.JwtVerificationException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class GoogleJwtTest {
	/**
	 * GoogleJwtTool's token, signed with the key pinned in GoogleJwt.
	 */
	private static final String token = "eyJhbGciOiJSUzI1NiIsImtpZCI6ImQyNWY4ZGJjZjk3ZGM3ZWM0MDFmMDE3MWZiNmU2YmRhOWVkOWU3OTIiLCJ0eXAiOiJKV1QifQ.eyJpc3MiOiJodHRwczovL2FjY291bnRzLmdvb2dsZS5jb20iLCJuYmYiOjE2Nzc1Mjg4NjEsImF1ZCI6IjIwMzE4Njg5MzQ2MC00cjEzYnVuaTFldnRmYzZqMzNoOTZmdTFuMWdjbDAyci5hcHBzLmdvb2dsZXVzZXJjb250ZW50LmNvbSIsInN1YiI6IjEwMDIwNTkyODc1ODM4NDA0NzI4NSIsImhkIjoibGF1bmNoLWN0cmwuY29tIiwiZW1haWwiOiJsY29ubHlAbGF1bmNoLWN0cmwuY29tIiwiZW1haWxfdmVyaWZpZWQiOnRydWUsImF6cCI6IjIwMzE4Njg5MzQ2MC00cjEzYnVuaTFldnRmYzZqMzNoOTZmdTFuMWdjbDAyci5hcHBzLmdvb2dsZXVzZXJjb250ZW50LmNvbSIsIm5hbWUiOiJMYXJyeSBDb25seSIsInBpY3R1cmUiOiJodHRwczovL2xoMy5nb29nbGV1c2VyY29udGVudC5jb20vYS9BR05teXhiZWQ5OEtoNWotU3hZWWluNUh4ZXBzalAwZmJnNDVOZU04cndQMT1zOTYtYyIsImdpdmVuX25hbWUiOiJMYXJyeSIsImZhbWlseV9uYW1lIjoiQ29ubHkiLCJpYXQiOjE2Nzc1MjkxNjEsImV4cCI6MTY3NzUzMjc2MSwianRpIjoiNjBlYzQ2ZDU0ZjdjODIxMDFiMDlhNjM5MTBkMjAyZTFlYTBkOTEzMCJ9.ijhqxB2z2PfM5dL9Opka-iXbtNQwhAtbwBMIVPo-ObjGqKj-hq2F79mB1rxO51XnVtHYNgro4KVgi8DoUzVRJr9-kJzMyyMbq1w0pkhgMJcjhhvi8LOY18gWCiY1N7wkuYmgjRsM7nFPtsty7mbRFdJWB7PiEgidaS0gDs87O6bhOu6twsMJecH_NAXRwrrrNjfoVH3aAEjBl-C3zu-RUa_Fc_TcKuEfPpwzJaUXzgv0tDQ3qyDb58T6-AN971QCHzlw9FWArpdO3J0RHqOpWa79Pez7AkaZnE1xmoueNl08pFv60ZyoEjjLsOvTqnjA69wDt7NfB5pzy34-9_3bTQ";

	@Test
	void verifiesWithThePinnedKeyOffline() throws Exception {
		// Try-with-resources closes the context even when an assertion inside fails.
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			GoogleJwt jwt = new GoogleJwt(ctx, token);
			GoogleJwtPayload payload = jwt.payload();
			assertEquals("lconly@launch-ctrl.com", payload.getEmail());
			assertEquals(true, payload.getEmailVerified());

			// Validation passes at 1677529161. The instant 3601 seconds later, 1677532762, must
			// fail, so the token's accepted window ends between the two.
			jwt.assertValid(Instant.ofEpochSecond(1677529161));
			JwtVerificationException late = assertThrows(JwtVerificationException.class,
					() -> jwt.assertValid(Instant.ofEpochSecond(1677532762)));
			// The failure is compared by the string form of its message key, not by message text.
			assertEquals("safeatue.jwt.payload.expired", late.toKey().toString());
		}
	}

	/**
	 * The README command: GoogleJwtTool started by its class name prints its token.
	 */
	@Test
	void toolPrintsItsToken() throws Exception {
		// Taking bin/java under java.home and passing the parent's class path runs the tool with
		// the same JDK and compiled classes as the test.
		Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), GoogleJwtTool.class.getName())
				.redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe. Because
		// stderr is merged into it, errors also appear in out.
		String out = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The timed waitFor returns false if the child is still running after 60 seconds, which
		// fails the test instead of hanging it.
		assertTrue(tool.waitFor(60, TimeUnit.SECONDS));
		// Passing out as the failure message shows the tool's output when it exits non-zero.
		assertEquals(0, tool.exitValue(), out);
		// The expected line follows the tool's attribute dump: the name with its flags in
		// brackets, then the flags again and the value.
		assertTrue(out.contains("Attribute[email,set,modified] = (set,modified) lconly@launch-ctrl.com"), out);
		assertTrue(out.contains("Signature"), out);
	}
}
