/*
 * Models an HTTP response status as either a named enum constant for a known code or a wrapper
 * around any other short code. valueOf looks the boxed code up in a map built from the enum and
 * wraps it on a miss. For example, 404 resolves to NOT_FOUND, while 299 becomes a wrapper named
 * "UnknownHttpStatus[299]". Both kinds expose the code, a name, a shared JavaType, a status class
 * taken from the hundreds digit, and a success test covering 200 to 399.
 */
package com.alvefen.support.http;

import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Typed;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public interface HttpStatus
    extends Typed<HttpStatus> {

    public static final @NonNull JavaType<HttpStatus> type = JavaType.forClass(HttpStatus.class);

    /**
     * Boxed so it can key the status map directly; the default methods below unbox it.
     */
    public @NonNull Short code();
    
    /**
     * Enum constants satisfy this through Enum.name(); the wrapper supplies its own name built
     * from toString().
     */
    public @NonNull String name();

    @Override
    public default @NonNull JavaType<HttpStatus> type() {
        return type;
    }

    public enum StandardHttpStatus
        implements HttpStatus {
        /**
         * Code 0 is mapped, so valueOf(0) returns this constant; with assertions off,
         * statusClass() on it computes index 0/100 - 1 = -1 and throws
         * ArrayIndexOutOfBoundsException.
         */
        unknown(0),
        CONTINUE(100),
        SWITCHING_PROTOCOLS(101),
        CHECKPOINT(103),
        OK(200),
        CREATED(201),
        ACCEPTED(202),
        NON_AUTHORITATIVE_INFORMATION(203),
        NO_CONTENT(204),
        RESET_CONTENT(205),
        PARTIAL_CONTENT(206),
        MULTI_STATUS(207),
        ALREADY_REPORT(208),
        THIS_IS_FINE(218),
        IM_USED(226),
        MULTIPLE_CHOICES(300),
        MOVED_PERMANENTLY(301),
        FOUND(302),
        SEE_OTHER(303),
        NOT_MODIFIED(304),
        USE_PROXY(305),
        SWITCH_PROXY(306),
        TEMPORARY_REDIRECT(307),
        PERMANENT_REDIRECT(308),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        PAYMENT_REQUIRED(402),
        FORBIDDEN(403),
        NOT_FOUND(404),
        METHOD_NOT_ALLOWED(405),
        NOT_ACCEPTABLE(406),
        PROXY_AUTHENTICATION_REQUIRED(407),
        REQUEST_TIMEOUT(408),
        CONFLICT(409),
        GONE(410),
        LENGTH_REQUIRED(411),
        PRECONDITION_FAILED(412),
        REQUEST_ENTITY_TOO_LARGE(413),
        REQUEST_URI_TOO_LONG(414),
        UNSUPPORTED_MEDIA_TYPE(415),
        REQUESTED_RANGE_NOT_SATISFIABLE(416),
        EXPECTATION_FAILED(417),
        I_AM_A_TEAPOT(418),
        PAGE_EXPIRED(419),
        METHOD_FAILURE(420),
        MISDIRECTED_REDIRECT(421),
        UNPROCESSABLE_ENTITY(422),
        LOCKED(423),
        FAILED_DEPENDENCY(424),
        TOO_EARLY(425),
        UPGRADE_REQUIRED(426),
        PRECONDITION_REQUIRED(428),
        TOO_MANY_REQUESTS(429),
        REQUEST_HEADER_FIELDS_TOO_LARGE(431),
        LOGIN_TIMEOUT(440),
        RETRY_WITH(449),
        UNAVAILABLE_FOR_LEGAL_REASONS(451),
        INTERNAL_SERVER_ERROR(500),
        NOT_IMPLEMENTED(501),
        BAD_GATEWAY(502),
        SERVICE_UNAVAILABLE(503),
        GATEWAY_TIMEOUT(504),
        HTTP_VERSION_NOT_SUPPORTED(505),
        VARIANT_ALSO_NEGOTIATES(506),
        INSUFFICIENT_STORAGE(507),
        LOOP_DETECTD(508),
        BANDWIDTH_LIMIT_EXCEEDED(509),
        NOT_EXTENDED(510),
        NETWORK_AUTHENTICATION_REQUIRED(511),
        INVALID_SSL_CERTIFICATE(526),
        SITE_IT_OVERLOADED(529),
        SITE_IS_FROZEN(530),
        NETWORK_READ_TIMEOUT(598);

        private final @NonNull Short code;

        /**
         * Takes an int so the constants can be written as plain literals; the cast to short keeps
         * every listed code intact, since all of them are below 32768.
         */
        private StandardHttpStatus(@SuppressWarnings("nullness") @UnknownKeyFor int code) {
            this.code = (short)code;
        }

        @Override
        public @NonNull Short code() {
            return code;
        }

        /**
         * Collectors.toMap throws IllegalStateException on a duplicate key, so each constant must
         * carry a distinct code or class initialisation fails.
         */
        public static final @NonNull Map<Short,StandardHttpStatus> statusMap
            = Stream.of(values()).collect(Collectors.toMap(StandardHttpStatus::code,Function.identity()));
    }
    
    /**
     * The lookup relies on Short.equals, so any Short with the same value finds its constant,
     * whether or not it came from the boxing cache.
     */
    static @NonNull HttpStatus valueOf(@NonNull Short code) {
        @Nullable StandardHttpStatus common = StandardHttpStatus.statusMap.get(code);

        if (common != null)
            return common;

        return new NonStandardHttpStatus(code);
    }

    public static class NonStandardHttpStatus
        implements HttpStatus {
        private final @NonNull Short code;

        public NonStandardHttpStatus(@NonNull Short code) {
            this.code = code;
        }

        @Override
        public @NonNull Short code() {
            return code;
        }

        @Override
        public @Pure @NonNull int hashCode() {
            return code.hashCode();
        }

        @Override
        public @EnsuresNonNullIf(result=true,expression="#1") @Pure @NonNull boolean equals(@Nullable Object obj) {
            // True for any HttpStatus with the same code, including an enum constant, which
            // matches hashCode's use of the code alone.
            if (obj instanceof @NonNull HttpStatus comp)
                return comp.code().equals(code());

            return false;
        }
        @Override
        public @SideEffectFree @NonNull String toString() {
            return "UnknownHttpStatus[" + code + "]";
        }
        
        

        @Override
        public @NonNull String name() {
            return toString();
        }
        
    }
    
    /**
     * Delegates to HttpStatusClass, which takes the class from the hundreds digit and asserts the
     * code lies in 100 to 599.
     */
    public default @NonNull HttpStatusClass statusClass() {
        return HttpStatusClass.forHttpStatus(this);
    }
    
    /**
     * Treats 2xx and 3xx as success: 204 and 304 pass, while 199 and 400 fail.
     */
    public default boolean success() {
        short code = code();
        
        return code >= 200 && code <= 399;   
    }

}
