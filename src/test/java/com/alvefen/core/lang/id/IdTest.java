/*
 * Checks that ids survive a round trip through their text form, their encoded bytes and Id.codec.
 * It also checks that a Sha256Key's encoding carries the SHA-256 of its name, that unknown id text
 * is rejected, and that IdType.valueOf rejects the registration shown.
 */
package com.alvefen.core.lang.id;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IdTest {

	@Test
	void idsRoundTripThroughTextAndBytes() throws Exception {
		var user = new UserKey(1234567890123L);
		assertEquals(user, Id.valueOf(user.idString()));
		assertEquals(user, Id.valueOf(user.encoded()));
		var message = new SystemMessageKey(5);
		assertEquals(message, Id.codec.toByteArray(message).read(Id.codec));
		var unique = new UniqueId();
		assertEquals(unique, Id.valueOf(unique.idString()));

		var sha = new Sha256Key(new MultiPartName("abc"));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8)),
				((Sha256Key) Id.valueOf(sha.idString())).encoded().slice(2, 32).toArray());
		assertEquals(sha, Id.valueOf(sha.idString()));

		// "Bw" does not resolve to any id type and throws the framework NoSuchElementException.
		assertThrows(NoSuchElementException.class, () -> Id.valueOf("Bw"));
		// Registering an IdType for UserKey under number 20 is expected to fail with
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> IdType.valueOf(20, UserKey.class, r -> new UserKey(0)));
	}
}
