/*
 * Header entity built on the generated JwtHeaderWrapper, with an extra map that can hold members
 * outside the declared attributes. There are three ways to create it: an empty header, a wrapper
 * around an existing entity, or a header parsed from decoded bytes. The first two get an immutable
 * empty extra map, and only the parsing constructor creates a mutable one, which it hands to
 * readText. print adds the extra entries after the normal attribute output.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueReader;
import com.alvefen.core.text.json.JsonReader;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JwtHeader extends JwtHeaderWrapper {
    final @NonNull Map<@NonNull MultiPartName, @NonNull Object> extra;

    public JwtHeader(@NonNull ActorContext ctx) {
        super(ctx);
        extra = Collections.emptyMap();
    }

    JwtHeader(@NonNull ActorContext ctx, @NonNull Entity entity) {
        super(ctx, entity);
        extra = Collections.emptyMap();
    }

    public JwtHeader(@NonNull ActorContext ctx, @NonNull ByteArray encoded) {
        super(ctx);
        extra = new HashMap<>();
        //noinspection argument
        try (TextValueReader jsonHeader = new JsonReader(encoded.read(TextCodec.utf8))) {
            toTextEntity().readText(ctx, jsonHeader, extra);
        }
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
        super.print(ctx, writer, level);
        // Extras are shown only below INFO and only when there are any, so the indent format is
        // never opened for nothing.
        if (level.greaterThanOrEqualTo(Level.INFO) || extra.isEmpty()) {
            return;
        }
        //noinspection argument
        writer.startFormat(Indent.format);
        for (var entry : extra.entrySet()) {
            writer.printKeyValueLine(entry.getKey(),entry.getValue());
        }
        //noinspection argument
        writer.endFormat();
    }
}
