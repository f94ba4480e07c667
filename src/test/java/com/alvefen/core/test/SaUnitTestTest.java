/*
 * Runs a test through SaUnitTest to check the state it provides: the shared system, the full name
 * of the test method, a resource named after the method with a suffix, and a context that carries
 * the test roles.
 */
package com.alvefen.core.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.credentials.TestCredential.TestRole;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.system.SaSystem;

import org.junit.jupiter.api.Test;

/** A test class of the project run through the base class that library users extend. */
class SaUnitTestTest extends SaUnitTest {

	@Test
	void testMethodResourcesAndContext() throws Exception {
		assertSame(SaSystem.system(), system);
		assertEquals("com.alvefen.core.test.SaUnitTestTest.testMethodResourcesAndContext", testMethodName().toString());
		// The resource name is the method name plus the suffix, and a suffix with no file gives
		// null rather than an error.
		assertEquals("data of the test method\n", tryGetTestMethodResource(".txt").read(TextCodec.utf8));
		assertNull(tryGetTestMethodResource(".absent"));

		TestActorContext ctx = newActorContext();
		assertTrue(TestRole.unitTest.hasRole(ctx));
		// The debugClass role follows debug(), whichever way debug() is set.
		assertEquals(debug(), TestRole.debugClass.hasRole(ctx));
	}
}
