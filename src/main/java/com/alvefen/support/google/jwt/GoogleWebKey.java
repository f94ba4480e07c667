/*
 * Builds a JSON Web Key from already parsed RSA public-key fields: after the base constructor
 * takes the actor context, each argument (kid, kty, alg, use, modulus n, exponent e) is stored
 * through its own setter.
 */
package com.alvefen.support.google.jwt;

import com.alvefen.core.system.ActorContext;
import com.alvefen.support.jwt.JsonWebKey;
import com.alvefen.support.jwt.JwsSignatureAlgorithm;

import java.math.BigInteger;

public class GoogleWebKey extends JsonWebKey {

    public GoogleWebKey(ActorContext ctx,
            String kid, String kty, JwsSignatureAlgorithm alg, 
            String use, BigInteger n, BigInteger e) {
        super(ctx);
        setKeyId(kid);
        setKeyType(kty);
        setAlgorithm(alg);
        setUse(use);
        setRsaPubKeyModulus(n);
        setRsaPubKeyExponent(e);
    }
}
