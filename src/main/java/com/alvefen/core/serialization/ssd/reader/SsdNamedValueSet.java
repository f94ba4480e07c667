/*
 * Named token for an SSD key and the values under it; the name and position come from the key
 * token. One constructor reads the nested values from the reader at once, and the other starts
 * empty for tokens passed to add.
 */
package com.alvefen.core.serialization.ssd.reader;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdNamedValueSet extends SsdNamedTokenBase implements SsdToken {

    public SsdNamedValueSet(@NonNull SsdKey element, @NonNull SsdTokenReader reader) throws IOException {
        super(element,element.key());
        read(reader);
    }

    public SsdNamedValueSet(@NonNull SsdKey element) {
        super(element,element.key());
    }
    
    /**
     * Added tokens become unnamed children, reachable by index but not by name.
     */
    public void add(@NonNull SsdToken token) {
        this.addChild(token);
    }
    
    public @NonNull String key() {return this.name;}

    @Override public @NonNull SsdTokenType tokenType() {return SsdTokenType.namedValue;}

    public @NonNull SsdPosition location() {return this.pos;}

}
