/*
 * Checks roles against an ActorContext. Unix identity roles are compared with the output of the id
 * command, and test roles, self-assigned roles and access control lists must grant only what the
 * credentials added to the context allow. The first test needs an id command on the path; id runs
 * it with one option and returns its trimmed output.
 */
package com.alvefen.core.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.credentials.OsCredential.OsIdentity;
import com.alvefen.core.credentials.SelfAssignedCredential.SelfAssignedRole;
import com.alvefen.core.credentials.TestCredential.TestRole;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CredentialsTest {

	@Test
	void osIdentityMatchesTheIdCommand() throws Exception {
		ActorContext ctx = SaSystem.system().newActorContext(new MultiPartName("test", "os"));
		OsIdentity identity = OsIdentity.get(ctx);
		// Repeated calls for the same context return the same identity object.
		assertSame(identity, OsIdentity.get(ctx));
		assertEquals(id("-un"), identity.primaryUserIdentity().userName());
		assertEquals(Long.parseLong(id("-u")), identity.primaryUserIdentity().userId());
		assertTrue(new OsCredential.UnixUserNameRole(id("-un")).hasRole(ctx));
		assertTrue(new OsCredential.UnixGroupIdRole(Long.parseLong(id("-g"))).hasRole(ctx));
		assertTrue(new OsCredential.UnixGroupNameRole(id("-gn")).hasRole(ctx));
		// A user id one above the real one must not match.
		assertFalse(new OsCredential.UnixUserIdRole(Long.parseLong(id("-u")) + 1).hasRole(ctx));
		// A separate context that was never passed to OsIdentity.get must not hold the root
		// user-name role.
		assertFalse(new OsCredential.UnixUserNameRole("root").hasRole(SaSystem.system().newActorContext(new MultiPartName("test", "none"))));
	}

	@Test
	void rolesAndAccessListsGrantOnlyWhatTheContextHolds() {
		ActorContext ctx = SaSystem.system().newActorContext(new MultiPartName("test", "roles"));
		// Before any credential is added, the role check throws the AccessDeniedException from
		// system.credential, while the access list below throws the one in this package.
		assertThrows(com.alvefen.core.system.credential.AccessDeniedException.class, () -> TestRole.unitTest.assertHasRole(ctx));
		ctx.addCredential(new TestCredential(TestRole.unitTest));
		ctx.addCredential(new SelfAssignedCredential("editor"));
		TestRole.unitTest.assertHasRole(ctx);
		assertFalse(TestRole.debugClass.hasRole(ctx));
		assertTrue(new SelfAssignedRole("editor").hasRole(ctx));
		assertFalse(new SelfAssignedRole("admin").hasRole(ctx));

		// Read is granted through unitTest, which the context holds; update needs debugClass,
		// which it lacks, so only read passes.
		MutableAccessControlList acl = new MutableAccessControlList()
				.addAccess(AccessType.Common.read, c -> TestRole.unitTest.hasRole(c))
				.addAccess(AccessType.Common.update, c -> TestRole.debugClass.hasRole(c));
		acl.assertAccess(ctx, AccessType.Common.read);
		AccessDeniedException denied = assertThrows(AccessDeniedException.class,
				() -> acl.toImmutableAccessControlList().assertAccess(ctx, AccessType.Common.update));
		assertEquals("This operation requires update", denied.getMessage());
		// No rule was added for delete, so hasAccess returns false for it.
		assertFalse(acl.hasAccess(ctx, AccessType.Common.delete));
	}

	private static String id(String option) throws Exception {
		Process p = new ProcessBuilder("id", option).start();
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
	}
}
