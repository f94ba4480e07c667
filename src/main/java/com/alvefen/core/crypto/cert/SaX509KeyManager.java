/*
 * Serves a single private key and certificate chain to JSSE under one alias, for either the client
 * or the server side of a TLS connection. Alias lookups ignore key type, issuers and socket and
 * always offer that one alias, while the chain is returned only when it is requested by that
 * alias.
 */
package com.alvefen.core.crypto.cert;

import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Typed;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final
class SaX509KeyManager
implements X509KeyManager, Typed<SaX509KeyManager> {
    public static final @NonNull JavaType<SaX509KeyManager> type = JavaType.forClass(SaX509KeyManager.class);

    /**
     * This array always holds exactly one alias, which is why index 0 is the only entry ever read.
     */
    private final @NonNull String @NonNull[] aliases;

    private final @NonNull X509Certificate @NonNull[] certChain;

    private final @NonNull PrivateKey privateKey;

    public
    SaX509KeyManager(@NonNull String alias,
                     @NonNull X509Certificate cert,
                     @NonNull PrivateKey privateKey) {
        this(alias, new X509Certificate[] {cert}, privateKey);
    }

    public
    SaX509KeyManager(@NonNull String alias,
                     @NonNull X509Certificate @NonNull[] certChain,
                     @NonNull PrivateKey privateKey) {
        this.aliases = new String[] {alias};
        // The chain array is stored as given, so later changes the caller makes to it show through
        // here.
        this.certChain = certChain;
        this.privateKey = privateKey;
    }


    @Override
    public @NonNull JavaType<SaX509KeyManager> type() {
        return type;
    }

    @Override
    public @NonNull String @NonNull[] getClientAliases(@NonNull String keyType, @NonNull Principal @Nullable[] issuers) {
        return aliases;
    }

    @Override
    public @NonNull String chooseClientAlias(@NonNull String @NonNull[] keyType, @NonNull Principal @Nullable[] issuers, @Nullable Socket socket) {
        return aliases[0];
    }

    @Override
    public @NonNull String @NonNull[] getServerAliases(@NonNull String keyType, @NonNull Principal @Nullable[] issuers) {
        return aliases;
    }

    @Override
    public @NonNull String chooseServerAlias(@NonNull String keyType, @NonNull Principal @Nullable[] issuers, @Nullable Socket socket) {
        return aliases[0];
    }

    @Override
    public @NonNull X509Certificate @Nullable[] getCertificateChain(@NonNull String alias) {
        // Any other alias gets null, which the interface allows for an unknown alias.
        if (aliases[0].equals(alias))
            return certChain;
        return null;
    }

    @Override
    public @NonNull PrivateKey getPrivateKey(@NonNull String alias) {
        // Returns the single key for any alias, whereas getCertificateChain checks the alias
        // first.
        return privateKey;
    }
}
