/*
 * Models an HTTP request method as either one of nine fixed enum constants or a free-form name
 * held in a wrapper object. valueOf upper-cases its input in the root locale and looks it up in a
 * name-keyed map built from the enum. A miss yields a new wrapper that holds the upper-cased name.
 * Both kinds report the same JavaType, so callers can handle them through the interface alone.
 */
package com.alvefen.support.http;

import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Typed;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;

public interface HttpMethod
    extends Typed<HttpMethod> {

    static final @NonNull JavaType<HttpMethod> rawType = JavaType.forClass(HttpMethod.class);

    public @NonNull String methodName();

    @Override
    public default @NonNull JavaType<HttpMethod> type() {
        return rawType;
    }

    public enum StandardHttpMethod
        implements HttpMethod {
        GET,
        HEAD,
        POST,
        PUT,
        PATCH,
        DELETE,
        OPTIONS,
        TRACE,
        CONNECT;

        @Override
        public @NonNull String methodName() {
            return name();
        }
        
        public static final @NonNull EnumType<StandardHttpMethod> type
            = EnumType.forEnumClass(StandardHttpMethod.class);
        
        /**
         * Keyed by each constant's identifier, all upper case, so lookups succeed only with
         * upper-case keys.
         */
        public static final @NonNull Map<String,StandardHttpMethod> methodNameMap
            = Stream.of(values()).collect(Collectors.toMap(StandardHttpMethod::methodName,Function.identity())); 
    }
    
    static @NonNull HttpMethod valueOf(@NonNull String method) {
        // Locale.ROOT keeps the conversion independent of the default locale, so "options" maps to
        // OPTIONS even where that locale upper-cases i differently.
        @SuppressWarnings("nullness") final @NonNull String methodName = method.toUpperCase(Locale.ROOT);
        
        StandardHttpMethod common = StandardHttpMethod.methodNameMap.get(methodName);
        
        if (common != null)
            return common;
        
        return new NonStandardHttpMethod(methodName);
    }
    
    public static class NonStandardHttpMethod
        implements HttpMethod {
        private final @NonNull String methodName;
        
        /**
         * Stores the name exactly as given; only valueOf upper-cases it, so a directly constructed
         * wrapper keeps its original case.
         */
        public NonStandardHttpMethod(@NonNull String methodName) {
            this.methodName = methodName;
        }

        @Override
        public @Pure @NonNull int hashCode() {
            return methodName.hashCode();
        }

        /**
         * True for any HttpMethod whose methodName() matches, including an enum constant with the
         * same name; this agrees with hashCode, which uses the name alone.
         */
        @Override
        public @EnsuresNonNullIf(result=true,expression="#1") @Pure @NonNull boolean equals(
            @Nullable Object obj) {
            if (obj instanceof @NonNull HttpMethod comp)
                return methodName.equals(comp.methodName());
            
            return false;
        }

        @Override
        public @NonNull String methodName() {
            return methodName;
        }
        
    }
}
