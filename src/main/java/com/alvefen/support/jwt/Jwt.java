/*
 * Parses a compact JWT string into a header, a payload and an optional signature, then checks it
 * against a key published in the payload's provider metadata. The constructor base64url-decodes
 * each dot-separated segment. It keeps the decoded header and payload bytes next to their parsed
 * JwtHeader and JwtPayload, so the signing input can be rebuilt by re-encoding exactly those
 * bytes. assertValid runs the payload check, then header field checks, then key selection, then a
 * JCE signature verification, and throws JwtVerificationException at the first failure. Static
 * helpers go the other way: they turn a TextEntity into compact JSON and then into an unpadded
 * base64url segment.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.credential.Identity;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.json.JsonWriter;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.CommonUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class Jwt implements Identity, TextPrintable {
    /**
     * Type descriptor for Jwt; the same pattern of a static type field appears on the types
     * registered in JwtCatalog.
     */
    public static final @NonNull JavaType<Jwt> type = JavaType.forClass(Jwt.class);
    @SuppressWarnings("type.argument.type.incompatible")
    private final @NonNull JwtHeader header;
    /**
     * Raw decoded header bytes, kept so toJwtString(boolean) re-encodes the bytes that were signed
     * instead of re-serializing the parsed header.
     */
    private final @NonNull ByteArray encodedHeader;
    private final @NonNull JwtPayload payload;
    private final @NonNull ByteArray encodedPayload;
    /**
     * Null when the token had only two segments.
     */
    private final @Nullable ByteArray signature;


    public Jwt(@NonNull ActorContext ctx, @NonNull String jwt) {
        // String.split drops trailing empty strings, so "a.b." yields two parts and is treated as
        // a token without a signature.
        var parts = jwt.split("\\.");
        // Only header.payload or header.payload.signature is accepted; one segment or four or more
        // are rejected.
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Invalid JWT token string");
        }
        encodedHeader = ByteArray.valueOf(TextCodec.base64url, parts[0]);
        encodedPayload = ByteArray.valueOf(TextCodec.base64url, parts[1]);
        header = new JwtHeader(ctx, encodedHeader);
        payload = new JwtPayload(ctx,encodedPayload);
        if (parts.length == 3) {
            signature = ByteArray.valueOf(TextCodec.base64url,parts[2]);
        } else {
            signature = null;
        }
    }

    public @NonNull JwtHeader header() {
        return header;
    }

    public @NonNull JwtPayload payload() {
        return payload;
    }

    @SuppressWarnings({"argument.type.incompatible"})
    public @NonNull String toJwtString(@NonNull boolean includeSignature) {
        var sj = new StringJoiner(".")
            .add(encodedHeader.read(TextCodec.base64url))
            .add(encodedPayload.read(TextCodec.base64url));
        if (includeSignature && signature != null) {
            sj.add(signature.read(TextCodec.base64url));
        }
        return sj.toString();
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
            .printValueLine(header)
            .printValueLine(payload)
            .done().toString();
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
        // At INFO or above only the one-line summary is printed; lower levels add the header and
        // payload details, their extras and the signature.
        if (level.greaterThanOrEqualTo(Level.INFO)) {
            writer.print(toString());
            return;
        }
        writer.println(toString());
        //noinspection argument
        writer.startFormat(Indent.format)
            .println(level,header).println("Extra: " + header.extra)
            .println(level,payload).println("Extra: " + payload.extra)
        .endFormat();
        // Copied to a local so the null check below covers the value that is then printed.
        var signature = this.signature;
        if (signature != null) {
            //noinspection argument
            writer.println("Signature").startFormat(Indent.format)
                .println(signature.read(TextCodec.base64url))
            .endFormat();
        }
    }

    /**
     * Picks the verification key: the key whose id matches the header kid, else the first key in
     * the map's value order that has no use or use "sig", else throws.
     */
    private @NonNull JsonWebKey signatureVerificationKey() throws JwtVerificationException {
        var jwsKeyMap = payload.providerMetadata().keyMap();
        if (header.hasKeyId()) {
            var key = jwsKeyMap.get(header.getKeyId());
            if (key != null) {
                return key;
            }
        }
        var sig = jwsKeyMap.values().stream()
            .filter(k -> !k.hasUse() || "sig".equals(k.getUse()))
            .findFirst();
        if (sig.isPresent()) {
            return sig.get();
        }
        throw new JwtVerificationException(new MultiPartName("safeature",
            "jwt", "signature", "key", "notfound"),
            "Could not find a verification key");
    }

    @Override
    public @NonNull MultiPartName identityName() {
        // Identity is built from the payload's issuer and subject, and "unknown" stands in for
        // either one when it is absent.
        return new MultiPartName("safeature",
            CommonUtil.firstNonNull(payload.tryGetIssuer(),"unknown"),
            CommonUtil.firstNonNull(payload.tryGetSubject(),"unknown")
        );
    }

    /**
     * Drops whitespace outside JSON string literals. A backslash toggles the escape flag, so in
     * "x\"y" the inner quote does not end the string, while \\ cancels itself. Example: { "a b" :
     * 1 } becomes {"a b":1}.
     */
    private static @NonNull String removeNonQuotedSpaces(@NonNull String text) {
        var data = text.toCharArray();
        var sb = new StringBuilder(data.length);
        var isQuoted = false;
        var isEscaped = false;
        for (char ch : data) {
            if (ch == '\\') {
                isEscaped = !isEscaped;
            } else {
                if (ch == '"' && !isEscaped) {
                    isQuoted = !isQuoted;
                }
                // an escape only applies to the character right after the backslash
                isEscaped = false;
            }
            // Runs after the quote toggle; quote characters are not whitespace, so both delimiters
            // are always kept.
            if (!Character.isWhitespace(ch) || (isQuoted)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static @NonNull String toJsonString(@NonNull ActorContext ctx, @NonNull TextEntity jsonEntity) {
        var out = TextPrinter.forString(ctx);
        // The writer is closed by try-with-resources before done() so the JSON object is complete
        // before the text is taken.
        try (var jsonWriter = out.open(JsonWriter.jsonObject())) {
            jsonEntity.writeValue(ctx, jsonWriter);
        }
        return removeNonQuotedSpaces(out.done());
    }

    public static @NonNull String toJwtString(@NonNull ActorContext ctx, @NonNull TextEntity jsonEntity) {
        // JSON to UTF-8 bytes to URL-safe Base64 with '=' padding removed. Example: 4 bytes encode
        // to 8 characters ending in "==", which become 6 characters.
        return Base64.getUrlEncoder()
            .encodeToString(toJsonString(ctx, jsonEntity).getBytes(StandardCharsets.UTF_8))
            .replaceAll("=","");
    }

    @SuppressWarnings("argument")
    public void assertValid(@NonNull Instant now) throws JwtVerificationException {
        payload.assertValid(now);
        if (!header.hasKeyId()) {
            throw new JwtVerificationException(new MultiPartName("safeature", "jwt", "kid", "notfound"),
                "No JWT keyId found in header");
        }
        if (!header.hasAlgorithm()) {
            throw new JwtVerificationException(new MultiPartName("safeature", "jwt", "alg", "notfound"),
                "No JWT algorithm found in header");
        }
        // typ is optional; it is rejected only when it is present and does not equal "JWT"
        // ignoring case.
        if (header.hasJwtType() && !"JWT".equalsIgnoreCase(header.getJwtType())) {
            throw new JwtVerificationException(new MultiPartName("safeature", "jwt", "typ", "invalid"),
                "Expecting a JWT token, not $[jwtType]")
                .add("jwtType", header.getJwtType());
        }
        var verificationKey = signatureVerificationKey();
        JwsSignatureAlgorithm alg;
        if (header.hasAlgorithm()) {
            alg = header.getAlgorithm();
        } else {
            alg = verificationKey.getAlgorithm();
        }

        // The cast throws ClassCastException if the selected key is not a PublicKey.
        var publicKey = (PublicKey) verificationKey.toKey();
        var toSign = toJwtString(false);
        var jwtSignature = signature;
        if (jwtSignature == null) {
            throw new JwtVerificationException(new MultiPartName("safeature", "jwt", "signature", "notfound"),
                "No JWT signature found");
        }
        try {
            // A new Signature instance is obtained for each call, so no verifier state is shared
            // between tokens.
            var signature = alg.jceSignature();
            signature.initVerify(publicKey);
            signature.update(toSign.getBytes(StandardCharsets.UTF_8));
            // A false verify result means the signature does not match; JCE exceptions such as a
            // bad key or a malformed signature are wrapped below under the same name, with the
            // cause attached.
            if (!signature.verify(jwtSignature.toArray())) {
                throw new JwtVerificationException(new MultiPartName("safeature", "jwt", "signature", "invalid"),
                    "Invalid signature");
            }
        } catch (GeneralSecurityException ex) {
            throw new JwtVerificationException(
                new MultiPartName("safeature", "jwt", "signature", "invalid"),
                "Unable to verify signature", ex);
        }
    }
}
