/*
 * Creates one shared catalog, named by a three-part name, and registers the HTTP method, protocol,
 * status class and status types in it when the class loads.
 */
package com.alvefen.support.http;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

public class HttpClientCatalog
    extends TypeCatalog {
    private HttpClientCatalog() {
        super(new MultiPartName("SaCore","support","http"));
        registerTypes(HttpMethod.rawType,HttpProtocol.type,HttpStatusClass.type,HttpStatus.type);
    }
    
    public static final @NonNull HttpClientCatalog catalog = new HttpClientCatalog();

}
