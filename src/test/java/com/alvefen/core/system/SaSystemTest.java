/*
 * Checks that SaSystem exposes its properties to format strings and reports an unsupported
 * subsystem by name. It also checks that the properties of a context include the JVM's system
 * properties and the process environment.
 */
package com.alvefen.core.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.subsystem.SubsystemKey;
import com.alvefen.core.system.subsystem.SubsystemNotSupportedException;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaTypes;

import org.junit.jupiter.api.Test;

class SaSystemTest {

	@Test
	void systemPropertiesAndMissingSubsystemsResolveByName() {
		ActorContext ctx = SaSystem.system().newActorContext(new MultiPartName("test", "system"));
		assertEquals("sacore.system up: true",
				TextPrinter.forString(ctx).printp("$[name] up: $[initialized]", SaSystem.system()).done().toString());

		SubsystemNotSupportedException e = assertThrows(SubsystemNotSupportedException.class,
				() -> new SubsystemKey<>(new MultiPartName("test", "absent"), JavaTypes.string).get(ctx));
		assertEquals("Subsystem test.absent is not supported by test.system", e.getMessage(ctx).trim());
	}

	@Test
	void contextPropertiesHoldTheJvmPropertiesAndTheEnvironment() {
		ActorContext ctx = SaSystem.system().newActorContext(new MultiPartName("test", "props"));
		assertEquals(System.getProperty("java.version"), ctx.properties().tryGetProperty(ctx, SystemPropertyKeys.javaVersion));
		// Environment variables are reached under Core.os.environment followed by the variable's
		// name.
		assertEquals(System.getenv("PATH"), ctx.properties().tryGetRawProperty(ctx, MultiPartName.valueOf("Core.os.environment.PATH")));
	}
}
