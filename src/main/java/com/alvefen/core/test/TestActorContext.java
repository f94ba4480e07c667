/*
 * Actor context for unit tests, bound to the shared SaSystem under the name SaCore.test. It
 * carries one TestCredential with the unitTest role plus debug roles taken from the two flags.
 */
package com.alvefen.core.test;

import com.alvefen.core.credentials.TestCredential;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TestActorContext
    extends ActorContext {

    public final boolean debugMethod;
    public final boolean debugClass;

    TestActorContext(
        boolean debugMethod,
        boolean debugClass) {
        super(SaSystem.system(),
            new MultiPartName("SaCore", "test"));

        this.debugMethod = debugMethod;
        this.debugClass = debugClass;

        @NonNull TestCredential cred = new TestCredential(TestCredential.TestRole.unitTest);
        // Method-level debugging also grants the debugClass role, so checks on the class-level
        // role pass in both cases.
        if (debugMethod) {
            cred.addRole(TestCredential.TestRole.debugMethod);
            cred.addRole(TestCredential.TestRole.debugClass);
        }
        else if (debugClass) {
            cred.addRole(TestCredential.TestRole.debugClass);
        }
        credentials.add(cred);
    }
}
