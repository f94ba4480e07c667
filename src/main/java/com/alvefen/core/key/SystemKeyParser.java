/*
 * Builds a parser that drains a reader at construction, storing each variable-size byte array in
 * read order next to a domain, and shows both as text.
 */
package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SystemKeyParser {

    public class SystemKeyParserImpl
    implements SystemKeyParser{
        private final SystemKey.Domain domain;
        private final List<ByteArray> elements = new LinkedList<>();

        public SystemKeyParserImpl(SystemKey.@NonNull Domain domain,
                @NonNull ByteReader r)
        throws IOException {
            this.domain= domain;
            // Reading stops at the first null; an IOException aborts the constructor, so no partly
            // built parser is returned.
            for (ByteArray v = r.readVarSizeByteArrayFully();
                    v != null;
                    v = r.readVarSizeByteArrayFully()) {
                elements.add(v);
            }
        }

        @Override
        public String toString() {
            // Appends the list's bracketed, comma-separated form directly after the domain text.
            return domain.toString() + elements;
        }
    }

}
