/*
 * Declares the reader that XML parsing pulls values from. It extends the generic ObjectReader with
 * a fully qualified label and a child reader narrowed to XML, and it can also print debug output
 * and be closed. Every valueOf factory builds an XmlSerObjectReader, from a classpath resource, an
 * input stream or a character reader, and passes the given name along to it.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.serialization.xml.reader.XmlSerObjectReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.IoUtil;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface XmlObjectReader
        extends ObjectReader,Debuggable,Closeable {
    public static final @NonNull SimpleJavaType<XmlObjectReader> type = SimpleJavaType.
            builder(XmlObjectReader.class,ObjectReader.type).
            declaration(XmlObjectReader.class,"type").
            register();

    @Override public @Nullable XmlObjectReader getChildReader();
    public @NonNull MultiPartName fullyQualifiedLabel();

    /**
     * Passes the result of getChildReader through CommonUtil.asNonNull under the label
     * ChildReader; call getChildReader instead when a missing child is a normal case.
     */
    @Override public default @NonNull XmlObjectReader childReader() {
        return CommonUtil.asNonNull("ChildReader",getChildReader());
    }

    /**
     * Opens the named resource relative to resourceSrc through IoUtil, and the resource name also
     * becomes the reader's name. The caller owns the returned reader and closes it, since it is
     * Closeable.
     */
    public static @NonNull XmlSerObjectReader valueOf(@NonNull ActorContext ctx,@NonNull Class<?> resourceSrc,@NonNull String resourceName) throws FileNotFoundException, IOException {
        return new XmlSerObjectReader(ctx,resourceName,IoUtil.getInputStreamResource(resourceSrc,resourceName));
    }

    public static @NonNull XmlSerObjectReader valueOf(@NonNull ActorContext ctx,@NonNull String name,@NonNull InputStream in) throws IOException {
        return new XmlSerObjectReader(ctx,name,in);
    }

    public static @NonNull XmlSerObjectReader valueOf(@NonNull ActorContext ctx,@NonNull String name,@NonNull Reader in) throws IOException {
        return new XmlSerObjectReader(ctx,name,in);
    }
}
