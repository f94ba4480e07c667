/*
 * Credential that gathers AWS signing keys: keys added through addSigner are the identities it
 * reports, under one fixed name, and it grants no role.
 */
package com.alvefen.support.aws.auth;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.credential.Credential;
import com.alvefen.core.system.credential.Identity;
import com.alvefen.core.system.credential.Role;
import com.alvefen.core.text.writer.TextPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class AwsClientCredentials implements Credential {
	/**
	 * Keeps insertion order and accepts the same key more than once.
	 */
	private final @NonNull List<@NonNull AwsSigningKey> signers = new ArrayList<>(1);

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("size", signers.size())
				.done().toString();
	}

	public void addSigner(@NonNull AwsSigningKey signingKey) {
		signers.add(signingKey);
	}

	@Override
	public @NonNull MultiPartName credentialName() {
		return new MultiPartName("sacore", "support", "aws", "client");
	}

	@Override
	public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
		// Returns false for every context and role.
		return false;
	}

	@Override
	public @NonNull Collection<@NonNull ? extends Identity> identities() {
		// Returns the list itself rather than a copy, so keys added later show up through it.
		return this.signers;
	}
}
