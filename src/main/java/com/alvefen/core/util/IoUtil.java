/*
 * Static helpers that read whole files, streams and classpath resources into memory and narrow a
 * long to an int, throwing IOException on overflow. getInputStreamResource and getResourceUrl
 * share one path rule, which prefixes a path that has no leading slash with the class's package as
 * a directory path. readFully(Class, String) reads through getInputStreamResource, so it follows
 * that rule as well.
 */
package com.alvefen.core.util;

import com.alvefen.core.data.MutableByteArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class IoUtil {
    private IoUtil() {
    	// Utility Class
    }
    
    public static @NonNull byte[] readFully(@NonNull File file)
    throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The stream is not closed here, so the
     * caller must close in.
     */
    public static @NonNull byte[] readFully(@NonNull InputStream in)
    throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte data[] = new byte[4096];
            int read;
            while ((read = in.read(data, 0, data.length)) >= 0)
                out.write(data, 0, read);
            return out.toByteArray();
        }
    }
    
    /**
     * Accepts exactly the int range. For example, 2147483648 fails, while -1 passes and stays -1.
     * The message uses Long.toHexString, so a negative value appears in two's complement form.
     */
    public static int toInt(long value) throws IOException {
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE)
            throw new IOException("Cannot convert 0x" + Long.toHexString(value) + " to an int; it is too large");
        return (int)value;
    }

    public static @NonNull InputStream getInputStreamResource(@NonNull Class<?> resource,@NonNull String resourcePath)
    throws FileNotFoundException {
        // Example: for a class in package com.alvefen.core.util, the path data.bin becomes
        // /com/alvefen/core/util/data.bin. A class with no package gets /data.bin, and a path
        // starting with / is used as given.
        if (!resourcePath.startsWith("/")) {
            @Nullable Package pkg = resource.getPackage();
            if (pkg != null) {
                @NonNull String packagePath = "/" + pkg.getName().replaceAll("\\.", "/");
                resourcePath = packagePath + "/" + resourcePath;
            } else
                resourcePath = "/" + resourcePath;
        }
        
        // getResourceAsStream returns null for a missing resource, and that becomes a
        // FileNotFoundException naming the resolved path.
        @Nullable InputStream in = resource.getResourceAsStream(resourcePath);
        if (in == null)
            throw new FileNotFoundException(resourcePath);
        return in;
    }
    
    public static @NonNull URL getResourceUrl(@NonNull Class<?> resource,@NonNull String resourcePath)
    throws FileNotFoundException {
        // Same path resolution as getInputStreamResource.
        if (!resourcePath.startsWith("/")) {
            @Nullable Package pkg = resource.getPackage();
            if (pkg != null) {
                @NonNull String packagePath = "/" + pkg.getName().replaceAll("\\.", "/");
                resourcePath = packagePath + "/" + resourcePath;
            } else
                resourcePath = "/" + resourcePath;
        }
        
        @Nullable URL url = resource.getResource(resourcePath);
        if (url == null)
            throw new FileNotFoundException(resourcePath);
        return url;
    }
    
    public static @NonNull Reader getResourceAsReader(@NonNull Class<?> resource,@NonNull String resourcePath)
    throws FileNotFoundException {
        // Unlike the two methods above, the path is passed on unchanged, so
        // Class.getResourceAsStream applies its own rule: a relative name resolves against the
        // class's package, and a name with a leading slash is absolute. The bytes are decoded as
        // UTF-8.
        @Nullable InputStream in = resource.getResourceAsStream(resourcePath);
        if (in==null)
        	throw new FileNotFoundException(resourcePath);
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
    
    public static @NonNull MutableByteArray readFully(@NonNull Class<?> resource,@NonNull String resourcePath)
    throws IOException {
        @NonNull MutableByteArray data = new MutableByteArray();
        // try-with-resources closes the resource stream here, unlike readFully(InputStream), which
        // leaves its argument open.
        try (InputStream in = getInputStreamResource(resource,resourcePath)) {
            byte[] read = new byte[4096];
            int readSize;
            while ((readSize = in.read(read,0,read.length)) >= 0) {
                data.write(read,0,readSize);
            }
        }
        return data;
    }
}
