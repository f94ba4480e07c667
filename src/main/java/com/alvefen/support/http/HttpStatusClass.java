/*
 * Groups status codes into five classes by their hundreds digit, with constant order giving the
 * digit, so informational is 1 and serverError is 5. forHttpStatus picks a class at index code/100
 * - 1; for example, 503 gives 503/100 - 1 = 4, which is serverError.
 */
package com.alvefen.support.http;

import com.alvefen.core.type.EnumType;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum HttpStatusClass {
    informational,
    success,
    redirection,
    clientError,
    serverError;
    
    public static final @NonNull EnumType<HttpStatusClass> type
        = EnumType.forEnumClass(HttpStatusClass.class);
    
    public @NonNull short code() {
        return (short)(ordinal()+1);
    }
    
    public boolean success() {
        // Scales the digit back to a code: redirection gives 300, which passes, while clientError
        // gives 400, which fails.
        int code = code()*100;
        
        return code >= 200 && code <= 399;
    }
    
    public static @NonNull HttpStatusClass forHttpStatus(@NonNull HttpStatus status) {
        return forHttpStatus(status.code());
    }
    
    @SuppressWarnings("index")
    public static @NonNull HttpStatusClass forHttpStatus(@NonNull Short code) {
        assert code >= 100 && code <= 599 : "Invalid HttpStatus code";
        
        return values()[code/100 - 1];
    }

}
