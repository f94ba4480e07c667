package com.alvefen.core.credentials;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Registered by SaSystem at startup: the credential, identity and role types of this package.
 * Registering them runs no OS command; only OsCredential.calculate() does.
 */
public class CredentialsCatalog extends TypeCatalog {
	public static final @NonNull CredentialsCatalog catalog = new CredentialsCatalog();

	private CredentialsCatalog() {
		super(new MultiPartName("sacore", "credentials"));
	}

	@Override
	protected void doInit() {
		registerTypes(OsCredential.type, OsCredential.OsIdentity.type, OsCredential.OsGroupIdentity.type,
				OsCredential.UnixUserNameRole.type, OsCredential.UnixUserIdRole.type,
				OsCredential.UnixGroupNameRole.type, OsCredential.UnixGroupIdRole.type,
				SelfAssignedCredential.type, TestCredential.type);
	}
}
