/*
 * Turns a log call's time, source, level, message and extra arguments into the name-to-value map
 * that formatters render from. standardProcessing always stores the four standard keys first and
 * then the arguments, so an argument keyed to one of those names replaces it. defaultFactory
 * supplies an insertion-ordered map and delegates to standardProcessing.
 */
package com.alvefen.core.log.salogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeException;
import com.alvefen.core.util.Pair;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SaLogMessageFactory {

    /**
     * Interface fields are implicitly public static final, so every implementation and formatter
     * shares these keys.
     */
    @NonNull MultiPartName whenKey = new MultiPartName("when");
    @NonNull MultiPartName sourceKey = new MultiPartName("source");
    @NonNull MultiPartName levelKey = new MultiPartName("level");
    @NonNull MultiPartName msgKey = new MultiPartName("msg");
    @NonNull MultiPartName codeKey = new MultiPartName("code");
    @NonNull MultiPartName exceptionKey = new MultiPartName("exception");
    @NonNull MultiPartName singleValueKey = new MultiPartName("#1");

    @NonNull Map<MultiPartName, Object> createLogValueMap(
            @NonNull Instant when, @Nullable ActorContext who,
            @NonNull MultiPartName source, @NonNull Level level,
            @NonNull String message, @Nullable Object @NonNull [] data);

    static void standardProcessing(@NonNull Map<MultiPartName, Object> dataMap,
            @NonNull Instant when, @Nullable ActorContext who,
            @NonNull MultiPartName source, @NonNull Level level,
            @NonNull String message, @Nullable Object @NonNull [] data) {
        dataMap.put(whenKey, when);
        dataMap.put(sourceKey, source);
        dataMap.put(levelKey, level);
        dataMap.put(msgKey, message);

        // A lone argument is classified. SaException and NoticeException also yield a code, any
        // other Throwable yields only an exception entry, and a Pair with a MultiPartName left
        // side yields a named entry. Anything else goes under #1, and unlike the multi-argument
        // path it is stored as is, even null or a non-java object.
        if (data.length == 1) {

            Object value = data[0];
            if (value instanceof SaException) {
                @NonNull
                SaException e = (SaException) data[0];
                dataMap.put(codeKey, e.getCode());
                dataMap.put(exceptionKey, e);
            } else if (value instanceof NoticeException) {
                @NonNull
                NoticeException e = (NoticeException) data[0];
                dataMap.put(codeKey, e.notice().key());
                dataMap.put(exceptionKey, e);
            } else if (value instanceof Throwable) {
                dataMap.put(exceptionKey, value);
            } else if (value instanceof Pair) {
                @NonNull
                Pair<?, ?> pair = (Pair<?, ?>) value;
                if (pair.left() instanceof MultiPartName)
                    dataMap.put((MultiPartName) pair.left(), pair.right());
                else
                    dataMap.put(singleValueKey,
                        SaLogMessageFormatter.toValueString(value));
            } else
                dataMap.put(singleValueKey, value);
        } else {
            // Zero arguments also land here and add nothing. Positions are one-based: data {"x",
            // obj}, where obj is of an application class, gives #1 = "x" and #2 =
            // toValueString(obj), because only objects whose class package starts with "java." are
            // kept raw.
            for (int idx = 0; idx < data.length; idx++) {
                @Nullable Object value = data[idx];
                if (value instanceof Pair) {
                    @NonNull
                    Pair<?, ?> pair = (Pair<?, ?>) value;
                    if (pair.left() instanceof MultiPartName)
                        dataMap.put((MultiPartName) pair.left(),
                            pair.right());
                    else
                        dataMap.put(new MultiPartName("#" + (idx + 1)),
                            SaLogMessageFormatter.toValueString(value));
                } else if (!isSafe(value))
                    dataMap.put(new MultiPartName("#" + (idx + 1)),
                            SaLogMessageFormatter.toValueString(value));
                else
                    dataMap.put(new MultiPartName("#" + (idx + 1)), value);
            }
        }
    }

    /**
     * Returns false for null and for classes with no package, so those values are stored as
     * strings; null becomes "null" through Objects.toString.
     */
    static boolean isSafe(@Nullable Object value) {
        if (value == null)
            return false;
        Package pkg = value.getClass().getPackage();
        return pkg != null && pkg.getName().startsWith("java.");
    }

    SaLogMessageFactory defaultFactory = new SaLogMessageFactory() {
        @Override
        public @NonNull Map<MultiPartName, Object> createLogValueMap(
                @NonNull Instant when, @Nullable ActorContext who,
                @NonNull MultiPartName source, @NonNull Level level,
                @NonNull String message, @Nullable Object @NonNull [] data) {
            // Sized for the arguments plus the standard entries; LinkedHashMap keeps insertion
            // order, which JsonMsgFormatter follows when writing fields.
            @NonNull
            HashMap<MultiPartName, Object> dataMap =
                    new LinkedHashMap<>(data.length + 5);
            standardProcessing(dataMap, when, who, source, level, message, data);
            return dataMap;
        }
    };

}
