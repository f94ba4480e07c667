/*
 * Models a MIME type as a base type plus an ordered list of key/value parameters, and parses it
 * from and renders it to the "base; key=value" text form. valueOf splits a string on semicolons,
 * resolves the first piece through BaseMimeType.valueOf and wraps the base and parsed parameters
 * in the nested implementation. A base that already implements MimeType is returned as is when
 * there are no parameters. The default tryGetParameter always returns null, so only
 * implementations that override it, such as the nested one, can look parameters up.
 */
package com.alvefen.core.io;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public interface MimeType {
    @NonNull BaseMimeType baseMimeType();

    @NonNull Collection<@NonNull KeyValuePair<@NonNull String, @NonNull String>> parameters();

    /**
     * Example: a base whose mimeType() is text/plain, with parameters charset=utf-8 and a
     * valueless flag, renders as "text/plain; charset=utf-8; flag".
     */
    default @NonNull String mimeType() {
        Collection<KeyValuePair<String,String>> parameters = parameters();
        if (parameters.isEmpty()) {
            return baseMimeType().mimeType();
        }
        @NonNull StringJoiner sj = new StringJoiner("; ");
        sj.add(baseMimeType().mimeType());
        for (KeyValuePair<String, String> p : parameters) {
            if (p.hasValue()) {
                sj.add(p.getKey()+"="+p.getValue());
            } else {
                sj.add(p.getKey());
            }
        }
        return sj.toString();
    }

    default boolean isMimeType(@NonNull BaseMimeType baseMimeType) {
        return baseMimeType().equals(baseMimeType);
    }

    default @Nullable String tryGetParameter(@NonNull String key) {
        return null;
    }

    static public @NonNull MimeType valueOf(final @NonNull String str) {
        // Splits on each semicolon plus any whitespace after it, while whitespace before a
        // semicolon or around "=" stays in the pieces. Example: "text/html; charset=utf-8" gives
        // ["text/html", "charset=utf-8"]. A trailing semicolon adds nothing because split drops
        // trailing empty strings.
        @NonNull String[] parts = str.split(";\\s*");
        @NonNull BaseMimeType base = BaseMimeType.valueOf(parts[0]);
        if (base instanceof MimeType mt && parts.length == 1) {
            return mt;
        }
        @NonNull List<@NonNull KeyValuePair<@NonNull String, @NonNull String>> parameters = new ArrayList<>();
        for (int idx = 1; idx < parts.length; idx++) {
            int eq = parts[idx].indexOf('=');
            // Only the first "=" separates key from value, so "a=b=c" yields key "a" and value
            // "b=c". A piece with no "=" becomes a key with a null value.
            parameters.add(eq < 0 ? KeyValuePair.of(parts[idx], null) : KeyValuePair.of(parts[idx].substring(0, eq), parts[idx].substring(eq + 1)));
        }
        return new MimeTypeImpl(base, parameters);
    }

    static public @NonNull MimeType valueOf(@NonNull BaseMimeType baseMimeType) {
        if (baseMimeType instanceof MimeType mt) {
            return mt;
        }
        return new MimeTypeImpl(baseMimeType);
    }

    class MimeTypeImpl
    implements MimeType {
        private final @NonNull BaseMimeType baseMimeType;
        private final @NonNull Collection<@NonNull KeyValuePair<@NonNull String, @NonNull String>> parameters;

        public MimeTypeImpl(@NonNull BaseMimeType baseMimeType) {
            this.baseMimeType = baseMimeType;
            this.parameters = Collections.emptyList();
        }

        public MimeTypeImpl(@NonNull BaseMimeType baseMimeType, @NonNull List<@NonNull KeyValuePair<@NonNull String, @NonNull String>> parameters) {
            this.baseMimeType = baseMimeType;
            this.parameters = CollectionUtil.toReadOnlyList(parameters);
        }

        @Override
        public @NonNull BaseMimeType baseMimeType() {
            return baseMimeType;
        }

        @Override
        public @Nullable String tryGetParameter(@NonNull String key) {
            if (!parameters.isEmpty()) {
                for (KeyValuePair<String,String> parameter: parameters) {
                    // Keys are compared case-sensitively, and when a key repeats, the first match
                    // wins.
                    if (parameter.getKey().equals(key)) {
                        return parameter.getValue();
                    }
                }
            }
            return null;
        }

        @SideEffectFree
        @Override
        public @NonNull String toString() {
            if (parameters.isEmpty()) {
                return baseMimeType.mimeType();
            }
            @NonNull StringJoiner sj = new StringJoiner("; ");
            sj.add(baseMimeType.toString());
            for (KeyValuePair<String, String> parameter: parameters) {
                if (parameter.tryGetValue() == null) {
                    sj.add(parameter.getKey());
                } else {
                    sj.add(parameter.getKey()+"="+parameter.getValue());
                }
            }
            return sj.toString();
        }

        @Override
        public @NonNull Collection<@NonNull KeyValuePair<@NonNull String, @NonNull String>> parameters() {
            return parameters;
        }
    }
}
