/*
 * Reads a nested text configuration into typed crypto properties held in an ActorContext and hands
 * out its shared random sources. readConfig walks the reader recursively, building a dotted-style
 * name from each label, and may convert each leaf into a key, cipher or certificate. The public
 * register then stores the value under one property key per matching role, in a user or a system
 * scope. The tryGet methods read those keys back, preferring the user scope over the system scope.
 */
package com.alvefen.core.crypto.property;

import com.alvefen.core.crypto.cert.SaX509Certificate;
import com.alvefen.core.crypto.cipher.Decryptor;
import com.alvefen.core.crypto.cipher.Encryptor;
import com.alvefen.core.crypto.cipher.SaCipher;
import com.alvefen.core.crypto.key.SaPrivateKey;
import com.alvefen.core.crypto.key.SaPublicKey;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.crypto.key.SaRsaPublicKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.log.Logger;
import com.alvefen.core.property.PropertyMap;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.property.PropKey;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.text.TextValueReadable;
import com.alvefen.core.text.TextValueReader;
import com.alvefen.core.text.writer.TextAnnotation;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.SaRandom;
import com.alvefen.core.util.StringUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Properties specific to cryptography configuration.
 * Keys, ciphers, encryptors and decryptors are read from a text configuration
 * and registered either as user or as system properties.
 */
public class CryptoConfig extends PropertyMap implements PropertySource, TextValueReadable, Typed<CryptoConfig> {
    public static final @NonNull JavaType<CryptoConfig> type = JavaType.forClass(CryptoConfig.class);
    /**
     * The factory lambda ignores both of its arguments and builds a new CryptoConfig with its own
     * random generators.
     */
    public static final @NonNull SystemPropertyKey<CryptoConfig> key =
            SystemPropertyKey.valueOf(new MultiPartName("sacore", "crypto", "config"), type,
                    (c,v) -> new CryptoConfig());

    private final @NonNull Logger logger = Logger.valueOf(CryptoConfig.class);

    public static final @NonNull CryptoConfig get(@NonNull ActorContext ctx) {
        return key.get(ctx);
    }

    private @NonNull SecureRandom random;
    private @NonNull SaRandom saRandom;

    /**
     * A strong SecureRandom is preferred; if the platform offers none, getInstanceStrong throws
     * and the default SecureRandom is used. saRandom wraps that same generator, so randomBytes,
     * random() and secureRandom() all draw from one source.
     */
    CryptoConfig() {
        try {
            this.random = SecureRandom.getInstanceStrong();
        }
        catch (NoSuchAlgorithmException e) {
            this.random = new SecureRandom();
        }
        this.saRandom = new SaRandom(this.random);
    }

    /**
     * Recurses depth-first: a label with children extends root by its short name and descends, and
     * a label with a value is registered. For example, labels system > signing give the name parts
     * system, signing, so the value goes to the system scope as signing, whatever
     * defaultSystemProperty says.
     */
    private void readConfig(@NonNull ActorContext ctx, @NonNull MultiPartName root, @NonNull TextValueReader reader, boolean defaultSystemProperty) {

        while (reader.next()) {
            MultiPartName name = root.append(reader.getLabel().shortName());
            if (reader.hasChildReader()) {
                try (TextValueReader childReader = reader.getChildReader()) {
                    readConfig(ctx, name, childReader, defaultSystemProperty);
                }
            }
            else if (reader.hasValue()) {
                // A leading "user" or "system" name part overrides the default property scope
                boolean isSystemProperty = defaultSystemProperty;
                // Only the first name part is checked, so user or system deeper in the path stays
                // part of the key.
                if (name.rootName().equals("user")) {
                    isSystemProperty = false;
                    name = name.removeFirst();
                }
                else if (name.rootName().equals("system")) {
                    isSystemProperty = true;
                    name = name.removeFirst();
                }
                String key = name.toString();
                Object value = reader.getValue();
                // Without a KeyType annotation the target type stays the plain object type, which
                // pem: and byte values are still converted to.
                Type<?> type = JavaTypes.object;
                TextAnnotation typeAnnotation = reader.tryGetAnnotation("KeyType");
                if (typeAnnotation != null) {
                    TextAnnotation.TextAnnotationOption option = CollectionUtil.getFirst(TextAnnotation.TextAnnotationOption.class,
                            typeAnnotation.options());
                    // The first annotation option names the target type; asNonNull fails when the
                    // default type system has no type by that name.
                    type = CommonUtil.asNonNull("Type", option.key(), TypeSystem.defaultTypeSystem.tryGetType(option.key()));
                }
                String strValue;
                // A string such as pem:keys/sign.pem loses its four-character prefix, the rest
                // (keys/sign.pem) is opened as a system file resource, read as UTF-8 and converted
                // from string to the target type.
                if ((type != null) && value instanceof String && (strValue = (String)value).startsWith("pem:")) {
                    try (ByteReader resource = ctx.system().systemFileResources().openResource(ctx, strValue.substring(4))) {
                        String pem = resource.read(TextCodec.utf8);
                        value = type.convert(ctx, JavaTypes.string, pem);
                    } catch (IOException e) {
                        // IOException is checked, so it is rethrown unchecked and stops reading
                        // the rest of the configuration.
                        throw new SaIoRuntimeException(e);
                    }
                }
                else if ((type != null) && (value instanceof ByteArray)) {
                    value = type.convert(ctx, ByteArray.rawType, (ByteArray) value);
                }
                // The key and its derived public key are set here before the generic register
                // below runs for the same value; if deriving the public key fails, that is only
                // logged at INFO and the private key stays registered.
                if (value instanceof SaRsaPrivateKey rsaPrivateKey) {
                    register(ctx, SaPrivateKey.propKey(key, isSystemProperty), rsaPrivateKey);
                    try {
                        SaRsaPublicKey pubKey = rsaPrivateKey.toPublicKey();
                        register(ctx, SaPublicKey.propKey(key, isSystemProperty), pubKey);
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "Could not create public key for $[#1] due to $[#2]", key, e);
                    }
                }
                register(ctx, key, value, isSystemProperty);
            }
        }

    }

    /**
     * Each instanceof test runs independently, so a value that is several of these kinds is stored
     * under each matching property key with the same name. The RSA branch does not set handled, so
     * it counts only through the other branches it also matches. If no branch matches,
     * IllegalStateException reports the key and the value with its class.
     */
    public void register(@NonNull ActorContext ctx, @NonNull String key, @NonNull Object value, boolean isSystemProperty) {
        boolean handled = false;
        if (value instanceof SaCipher) {
            handled = true;
            register(ctx, SaCipher.propKey(key, isSystemProperty), (SaCipher) value);
        }
        if (value instanceof Encryptor) {
            handled = true;
            register(ctx, Encryptor.propKey(key, isSystemProperty), (Encryptor) value);
        }
        if (value instanceof Decryptor) {
            handled = true;
            register(ctx, Decryptor.propKey(key, isSystemProperty), (Decryptor) value);
        }
        if (value instanceof SaPublicKey) {
            handled = true;
            register(ctx, SaPublicKey.propKey(key, isSystemProperty), value);
        }
        if (value instanceof SaPrivateKey) {
            handled = true;
            register(ctx, SaPrivateKey.propKey(key, isSystemProperty), value);
        }
        // An RSA private key also publishes its public key, when it can be derived, as a public
        // key and as an Encryptor under the same name.
        if (value instanceof SaRsaPrivateKey privKey) {
            try {
                SaRsaPublicKey pubKey = privKey.toPublicKey();
                register(ctx, SaPublicKey.propKey(key, isSystemProperty), pubKey);
                register(ctx, Encryptor.propKey(key, isSystemProperty), pubKey);
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Could not create public key for $[#1] due to $[#2]", key, e);
            }
        }
        if (value instanceof SaX509Certificate) {
            handled = true;
            register(ctx, SaX509Certificate.propKey(key, isSystemProperty), value);
        }
        if (!handled) {
            throw new IllegalStateException("Do not know how to handle: '"+key+"' = "+ StringUtil.toStringAndClass(value));
        }
    }

    /**
     * Casts the value to the key's declared value type and sets it in ctx, in the scope that key
     * was built for.
     */
    private <T> void register(@NonNull ActorContext ctx, @NonNull PropKey<T> key, @NonNull Object value) {
        key.set(ctx, key.valueType().cast(value));
    }

    public final <V extends SaPrivateKey> @NonNull V getPrivateKey(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<V> type) {
        return CommonUtil.asNonNull("PrivateKey", key, tryGetPrivateKey(ctx, key, type));
    }

    public final <V extends SaPrivateKey> @Nullable V tryGetPrivateKey(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<V> type) {
        // Each prefix is removed at most once and in this order, so privateKey.user.signing
        // becomes signing, while user.privateKey.signing becomes privateKey.signing. The user
        // scope is tried first; the system scope is consulted only when the user scope yields
        // null.
        key = StringUtil.removePrefix(key, "privateKey.");
        key = StringUtil.removePrefix(key, "user.");
        key = StringUtil.removePrefix(key, "system.");
        V ctxValue = SaPrivateKey.propKey(key, false).tryGet(ctx, type);
        if (ctxValue != null) {
            return ctxValue;
        }
        return SaPrivateKey.propKey(key, true).tryGet(ctx, type);
    }

    public final <V extends SaPublicKey> @NonNull V getPublicKey(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<V> type) {
        return CommonUtil.asNonNull("PublicKey", key, tryGetPublicKey(ctx, key, type));
    }

    public final <V extends SaPublicKey> @Nullable V tryGetPublicKey(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<V> type) {
        // Same prefix stripping and user-then-system lookup as tryGetPrivateKey, with publicKey.
        // as the first prefix.
        key = StringUtil.removePrefix(key, "publicKey.");
        key = StringUtil.removePrefix(key, "user.");
        key = StringUtil.removePrefix(key, "system.");
        V ctxValue = SaPublicKey.propKey(key, false).tryGet(ctx, type);
        if (ctxValue != null) {
            return ctxValue;
        }
        return SaPublicKey.propKey(key, true).tryGet(ctx, type);
    }

    public final <V extends Decryptor> @NonNull V getDecryptor(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<V> type) {
        return CommonUtil.asNonNull("Decryptor", key, tryGetDecryptor(ctx, key, type));
    }

    public final <V extends Decryptor> @Nullable V tryGetDecryptor(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<V> type) {
        // Same prefix stripping and user-then-system lookup as tryGetPrivateKey, with decryptor.
        // as the first prefix.
        key = StringUtil.removePrefix(key, "decryptor.");
        key = StringUtil.removePrefix(key, "user.");
        key = StringUtil.removePrefix(key, "system.");
        @Nullable V ctxValue = Decryptor.propKey(key, false).tryGet(ctx, type);
        if (ctxValue != null) {
            return ctxValue;
        }
        @Nullable V sysValue = Decryptor.propKey(key, true).tryGet(ctx, type);
        return sysValue;
    }

    public final <V extends Encryptor> @NonNull V getEncryptor(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<V> type) {
        return CommonUtil.asNonNull("Encryptor", key, tryGetEncryptor(ctx, key, type));
    }

    public final <V extends Encryptor> @Nullable V tryGetEncryptor(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<V> type) {
        // Same prefix stripping and user-then-system lookup as tryGetPrivateKey, with encryptor.
        // as the first prefix.
        key = StringUtil.removePrefix(key, "encryptor.");
        key = StringUtil.removePrefix(key, "user.");
        key = StringUtil.removePrefix(key, "system.");
        V ctxValue = Encryptor.propKey(key, false).tryGet(ctx, type);
        if (ctxValue != null) {
            return ctxValue;
        }
        return Encryptor.propKey(key, true).tryGet(ctx, type);
    }

    @Override
    public @SideEffectFree @NonNull String toString() {
        // No fields are added to the printer, so no keys or random state show up in the text.
        return TextPrinter.forClass(this.getClass()).done().toString();
    }

    public void readConfig(@NonNull ActorContext ctx, @NonNull TextValueReader reader, boolean defaultSystemProperty) {
        // Starts the recursion with an empty name, so top-level labels become the first name
        // parts.
        readConfig(ctx, MultiPartName.emptyName, reader, defaultSystemProperty);
    }

    public @NonNull ByteArray randomBytes(int size) {
        // Drawn from the shared generator chosen in the constructor.
        return this.saRandom.randomBytes(size);
    }

    public @NonNull SaRandom random() {
        return this.saRandom;
    }

    public @NonNull SecureRandom secureRandom() {
        return this.random;
    }

    @Override
    public @NonNull Type<? extends CryptoConfig> type() {
        return type;
    }
}
