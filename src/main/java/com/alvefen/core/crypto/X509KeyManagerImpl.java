/*
 * Serves one fixed identity to TLS: a single alias with its certificate chain and private key,
 * returned for both client and server roles whatever key type, issuers or socket are asked for. It
 * is registered as a subtype of the x509KeyManager type.
 */
package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class X509KeyManagerImpl implements X509KeyManager, Typed<SimpleJavaType<X509KeyManagerImpl>> {

	@ClassType
	public static final @NonNull SimpleJavaType<X509KeyManagerImpl> type = SimpleJavaType.builder(X509KeyManagerImpl.class, CryptoTypes.x509KeyManager)
			.declaration(X509KeyManagerImpl.class, "type")
			.register();

	private final @NonNull String @NonNull [] aliases;
	private final @NonNull X509Certificate @NonNull [] certChain;
	private final @NonNull PrivateKey privateKey;

	public X509KeyManagerImpl(@NonNull String alias, @NonNull X509Certificate cert, @NonNull PrivateKey privateKey) {
		this(alias, new X509Certificate[] {cert}, privateKey);
	}

	public X509KeyManagerImpl(@NonNull String alias, @NonNull X509Certificate @NonNull [] certChain, @NonNull PrivateKey privateKey) {
		// The alias list always holds exactly this one entry, so the choose methods can return its
		// first element.
		this.aliases = new String[] {alias};
		// The chain array is kept as passed, not copied, and getCertificateChain returns that same
		// array.
		this.certChain = certChain;
		this.privateKey = privateKey;
	}

	@Override
	public @NonNull
	SimpleJavaType<X509KeyManagerImpl> type() {
		return type;
	}

	@Override
	public @NonNull String @NonNull [] getClientAliases(String keyType, Principal[] issuers) {
		return aliases;
	}

	@Override
	public @NonNull String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return aliases[0];
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return aliases;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return aliases[0];
	}

	@Override
	public @NonNull X509Certificate @Nullable [] getCertificateChain(@NonNull String alias) {
		// Only the configured alias yields the chain; any other name, including null, gives null.
		if (aliases[0].equals(alias))
			return certChain;
		else
			return null;
	}

	@Override
	public @NonNull PrivateKey getPrivateKey(String alias) {
		// The alias is not checked here, so every name returns the one private key.
		return privateKey;
	}

}
