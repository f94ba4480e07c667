/*
 * Models a URL scheme together with its standard port, as either the enum constants http (80) and
 * https (443) or a free-form wrapper. valueOf lower-cases its input and looks it up in a map built
 * from the enum's constant names. On a miss it returns a new wrapper that keeps the caller's
 * original spelling. Every kind reports the same JavaType.
 */
package com.alvefen.support.http;

import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Typed;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;

public interface HttpProtocol
    extends Typed<HttpProtocol> {

    public static final @NonNull JavaType<HttpProtocol> type = JavaType.forClass(HttpProtocol.class);

    public @NonNull String protocolName();

    public @Positive int standardPortNumber();

    @Override
    public default @NonNull JavaType<HttpProtocol> type() {
        return type;
    }

    public enum StandardHttpProtocol
        implements HttpProtocol {
        http(80),
        https(443);

        /**
         * Port bound to each constant through its constructor argument; for example, https carries
         * 443.
         */
        private final @Positive int standardPortNumber;

        private StandardHttpProtocol(@Positive int standardPortNumber) {
            this.standardPortNumber = standardPortNumber;
        }

        @Override
        public @NonNull String protocolName() {
            return name();
        }

        @Override
        public @Positive int standardPortNumber() {
            return standardPortNumber;
        }

        /**
         * Keys are the lower-case constant names, which match the lower-casing valueOf applies
         * before lookup, so "HTTPS" resolves to https.
         */
        public static final @NonNull Map<String,StandardHttpProtocol> protocolNameMap
            = Stream.of(values()).collect(Collectors.toMap(StandardHttpProtocol::protocolName,Function.identity()));
    }

    public static class NonStandardHttpProtocol
        implements HttpProtocol {
        private final @NonNull String protocolName;

        private final @Positive int standardPortNumber;

        public NonStandardHttpProtocol(@NonNull String protocolName,@Positive int standardPortNumber) {
            this.protocolName = protocolName;
            this.standardPortNumber = standardPortNumber;
        }

        @Override
        public @Pure @NonNull int hashCode() {
            return protocolName.hashCode();
        }

        @Override
        public @EnsuresNonNullIf(result=true,expression="#1") @Pure @NonNull boolean equals(@Nullable Object obj) {
            if (obj instanceof @NonNull HttpProtocol comp)
                return protocolName.equals(comp.protocolName());

            return false;
        }

        @Override
        public @NonNull String protocolName() {
            return protocolName;
        }

        @Override
        public @Positive int standardPortNumber() {
            return standardPortNumber;
        }
    }

    public static @NonNull HttpProtocol valueOf(@NonNull String protocol) {
        @Nullable StandardHttpProtocol standard = StandardHttpProtocol.protocolNameMap.get(protocol.toLowerCase());

        if (standard != null)
            return standard;

        // A miss keeps the input unchanged, so "Gopher" becomes a wrapper named "Gopher", which
        // does not equal one named "gopher".
        return new NonStandardHttpProtocol(protocol,0);
    }
}
