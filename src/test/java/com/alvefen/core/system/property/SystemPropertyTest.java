/*
 * Checks that a system property key accepts a value only from contexts whose roles the key allows.
 * It also checks that a value once set is shared across contexts, and that a supplier fills in a
 * key that has no value.
 */
package com.alvefen.core.system.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.system.cli.CliArguments;
import com.alvefen.core.type.JavaTypes;

import org.junit.jupiter.api.Test;

class SystemPropertyTest {

	@Test
	void propertiesAreSetOnlyWithTheRolesTheirKeysDeclare() {
		ActorContext cli = SaSystem.system().newCommandLineContext();
		ActorContext plain = SaSystem.system().newActorContext(new MultiPartName("test", "plain"));

		CliArguments args = new CliArguments();
		args.addArguments("a=1", "--flag");
		// A plain actor context lacks the role that CliArguments.key requires, so set is refused
		// and the message names the property.
		PropertyException denied = assertThrows(PropertyException.class, () -> CliArguments.key.set(plain, args));
		assertTrue(denied.getMessage(plain).startsWith("The property sacore.cliargs cannot be changed by ActorContext"),
				denied.getMessage(plain));
		CliArguments before = CliArguments.key.tryGet(plain);
		try {
			CliArguments.key.set(cli, args);
			// The value set through the command-line context is the same instance seen from the
			// plain one.
			assertSame(args, CliArguments.key.get(plain));
		} finally {
			// Restoring the earlier value keeps these arguments from leaking into other tests in
			// this JVM.
			CliArguments.key.set(cli, before);
		}

		// A key with the default rule takes a value only from system, component or subsystem
		// contexts; its supplier gives the value.
		int[] calls = { 0 };
		// calls is an array so that the lambda can bump it; both gets returning supplied1 show
		// that the supplier ran once and its value was kept.
		SystemPropertyKey<String> key = SystemPropertyKey.valueOf(new MultiPartName("test", "supplied"),
				JavaTypes.string, (c, a) -> "supplied" + ++calls[0]);
		assertThrows(PropertyException.class, () -> key.set(cli, "x"));
		assertEquals("supplied1", key.get(plain));
		assertEquals("supplied1", key.get(cli));
		// By name, a set without the value gives the registered key's value.
		assertEquals("supplied1", new SystemPropertySet().tryGetRawPropertyValue(cli, "test.supplied", JavaTypes.string));
	}
}
