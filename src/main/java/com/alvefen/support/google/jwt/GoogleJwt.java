/*
 * Splits a compact JWT string into header, Google payload and optional signature, and keeps the
 * base64url-decoded header and payload bytes so the signing input can be rebuilt later.
 * assertValid checks the payload's time claims first, then the header's kid, alg and typ. It then
 * picks a verification key, which may mean fetching the issuer's provider metadata through the
 * payload, and finally verifies the signature with the JCE. The token also serves as an Identity
 * named from its issuer and subject.
 */
package com.alvefen.support.google.jwt;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.credential.Identity;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.jwt.JsonWebKey;
import com.alvefen.support.jwt.JwsSignatureAlgorithm;
import com.alvefen.support.jwt.Jwt;
import com.alvefen.support.jwt.JwtHeader;
import com.alvefen.support.jwt.JwtVerificationException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GoogleJwt implements Identity, TextPrintable {
    public static final @NonNull JavaType<GoogleJwt> type = JavaType.forClass(GoogleJwt.class);

    private final @NonNull JwtHeader header;
    /**
     * Decoded bytes of the first segment, kept beside the parsed header because toJwtString
     * re-encodes them to rebuild the signed text.
     */
    private final @NonNull ByteArray encodedHeader;
    private final @NonNull GoogleJwtPayload payload;
    private final @NonNull ByteArray encodedPayload;
    /**
     * Null when the token string had only two segments; assertValid then rejects the token.
     */
    private final @Nullable ByteArray signature;

    public GoogleJwt(@NonNull ActorContext ctx,@NonNull String jwt) {
        // String.split drops trailing empty strings, so "h.p." gives two parts and is read as
        // unsigned, while "h.p.s" gives three; fewer than two or more than three segments are
        // refused before any decoding.
        @NonNull String[] parts = jwt.split("\\.");
        if (parts.length < 2 || parts.length > 3)
            throw new IllegalArgumentException("Invalid JWT token string");

        encodedHeader = ByteArray.valueOf(TextCodec.base64url, parts[0]);
        encodedPayload = ByteArray.valueOf(TextCodec.base64url, parts[1]);
        // Header and payload JSON are parsed from the decoded bytes, not from the original text.
        header = new JwtHeader(ctx, encodedHeader);
        payload = new GoogleJwtPayload(ctx, encodedPayload);

        if (parts.length == 3) {
            signature = ByteArray.valueOf(TextCodec.base64url, parts[2]);
        } else {
            signature = null;
        }
    }

    public @NonNull JwtHeader header() {
        return header;
    }

    public @NonNull GoogleJwtPayload payload() {
        return payload;
    }

    /**
     * Re-encodes the stored bytes with base64url and joins them with dots; with false this yields
     * "header.payload", the exact text assertValid checks the signature against.
     */
    public @NonNull String toJwtString(boolean includeSignature) {
        @NonNull StringJoiner sj = new StringJoiner(".")
          .add(encodedHeader.read(TextCodec.base64url))
          .add(encodedPayload.read(TextCodec.base64url));
        if (includeSignature && signature != null)
            sj.add(signature.read(TextCodec.base64url));
        return sj.toString();
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
          .printValueLine(header)
          .printValueLine(payload)
          .printValueLine(signature)
          .done()
          .toString();
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
        // At INFO and above only the one-line summary is printed; lower levels add the header and
        // payload, indented at DETAIL, and the signature as base64url.
        if (level.greaterThanOrEqualTo(Level.INFO)) {
            writer.println(toString());
        } else {
            writer.println(toString());
            writer.println("Header")
              .startFormat(Indent.format)
              .println(Level.DETAIL, header)
              .endFormat()
              .println("Paylod")
              .startFormat(Indent.format)
              .println(Level.DETAIL, payload)
              .endFormat();
            @Nullable ByteArray signature = this.signature;
            if (signature != null)
                writer.println("Signature")
                  .startFormat(Indent.format)
                  .println(signature.read(TextCodec.base64url))
                  .endFormat();
        }
    }

    /**
     * Tries three sources in turn: a key built in code for one fixed key id, then the provider key
     * map entry under the header's kid, then the first key in the map's value order whose use is
     * absent or "sig"; if all fail it throws.
     */
    private @NonNull JsonWebKey signatureVerificationKey() throws JwtVerificationException {
        if (header.hasKeyId()) {
            @NonNull String keyId = header.getKeyId();
            // A header naming exactly this key id gets an RS256 "sig" key built from the fixed
            // numbers below, with no provider lookup.
            if ("d25f8dbcf97dc7ec401f0171fb6e6bda9ed9e792".equals(keyId)) {
                return new GoogleWebKey(ActorContext.staticContext(), "d25f8dbcf97dc7ec401f0171fb6e6bda9ed9e792", "RSA",
                  JwsSignatureAlgorithm.StandardAlgorithm.RS256, "sig", new BigInteger("24870100232935884166003601397517657223586180353826206880482360905394714965691130149893196445571551971965667671072883922323959846035717111697376676439202019270202545407851304782772652364285635135823780092214897082334237407070937066795005814631108768284841013514591302083520781932036943404267751180454731137904311706922102990362728369637123637241108684852171215752463867307619321167718478879182374251524967054448715924417781269992296643252830146949379063628657045686063829166115815804908252315841900606282279439822562120642645396417002750186609071991546725000464582835870303742670331631919995671606266789246670985902233"), new BigInteger("65537"));
            }
        }
        // providerMetadata may fetch the issuer's OpenID configuration over HTTP on first use, so
        // a failing fetch surfaces here as JwtVerificationException.
        @NonNull Map<String, JsonWebKey> jwsKeyMap = payload.providerMetadata().keyMap();
        if (header.hasKeyId()) {
            @Nullable JsonWebKey key = jwsKeyMap.get(header.getKeyId());
            if (key != null)
                return key;
        }
        // This fallback ignores the kid, and a key with no use value counts as a signing key.
        @NonNull Optional<JsonWebKey> sig = jwsKeyMap.values().stream()
          .filter(k -> !k.hasUse() || "sig".equals(k.getUse()))
          .findFirst();
        if (sig.isPresent())
            return sig.get();

        throw new JwtVerificationException(new MultiPartName(
          "safeature", "google", "signature",  "key", "notfound"),
          "Could not find a verification key");
    }

    /**
     * Missing claims become "unknown", so a token with subject 123 and no issuer is named
     * safeature, unknown, 123.
     */
    @Override
    public @NonNull MultiPartName identityName() {
        return new MultiPartName("safeature",
          CommonUtil.firstNonNull(payload.tryGetIssuer(),"unknown"),
          CommonUtil.firstNonNull(payload.tryGetSubject(),"unknown"));
    }

    static @NonNull String toJwtString(@NonNull ActorContext ctx, @NonNull TextEntity jsonEntity) {
        return Jwt.toJwtString(ctx, jsonEntity);
    }

    /**
     * Checks throw in a fixed order, so a token that is both expired and unsigned reports expiry,
     * and the key lookup with its possible network fetch runs only after the header checks pass.
     */
    public void assertValid(@NonNull Instant now) throws JwtVerificationException {
        payload.assertValid(now);
        if (!header.hasKeyId())
            throw new JwtVerificationException(new MultiPartName(
              "safeature", "google", "kid", "notfound"),
              "No JWT keyId found in header");
        if (!header.hasAlgorithm())
            throw new JwtVerificationException(new MultiPartName(
              "safeature", "google", "alg", "notfound"),
              "No JWT algorithm found in header");
        // A missing typ is accepted; a present one must equal JWT ignoring case, so "jwt" passes
        // and "at+jwt" fails.
        if (header.hasJwtType() && !"JWT".equalsIgnoreCase(header.getJwtType()))
            throw new JwtVerificationException(new MultiPartName(
              "safeature", "google", "typ", "invalid"),
              "Expecting a JWT token, not $[jwtType]")
              .add("jwtType", header.getJwtType());

        @NonNull JsonWebKey verificationKey = signatureVerificationKey();

        @NonNull JwsSignatureAlgorithm alg = header.hasAlgorithm()?header.getAlgorithm():verificationKey.getAlgorithm();

        // If toKey returns something other than a PublicKey, the cast throws ClassCastException
        // instead of JwtVerificationException.
        @NonNull PublicKey publicKey = (PublicKey)verificationKey.toKey();

        // Only header and payload are signed; the rebuilt text is encoded as UTF-8 before being
        // passed to update.
        @NonNull String toSign = toJwtString(false);
        @Nullable ByteArray signature = this.signature;
        if (signature == null)
            throw new JwtVerificationException(new MultiPartName(
              "safeature", "google", "signature", "notfound"),
              "No JWT signature found");
        {
            try {
                @NonNull Signature jceSignature = alg.jceSignature();
                jceSignature.initVerify(publicKey);
                jceSignature.update(toSign.getBytes(StandardCharsets.UTF_8));
                // A false result from verify and any GeneralSecurityException raised while setting
                // up or running the check both map to the same signature invalid name; only the
                // exception case keeps a cause.
                if (!jceSignature.verify(signature.toArray())) {
                    throw new JwtVerificationException(new MultiPartName(
                      "safeature", "google", "signature", "invalid"),
                      "Invalid signature");
                }
            } catch (GeneralSecurityException e) {
                throw new JwtVerificationException(new MultiPartName(
                  "safeature", "google", "signature", "invalid"),
                  "Unable to verify signature", e);
            }
        }
    }
}
