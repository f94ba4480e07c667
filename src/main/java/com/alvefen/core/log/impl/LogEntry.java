/*
 * Represents a log record that is itself a mutable detail map holding the logger key, level and
 * message. Callers chain setActorId, addAll and parameter adds, then call complete, which copies
 * the key, level, message and the current time into the map. Parameters go under "#"-prefixed
 * keys, and a leading Throwable is also stored under the exception key. toStableForm converts each
 * detail and copies the entry only when some detail changes.
 */
package com.alvefen.core.log.impl;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.Stabilizer;
import com.alvefen.core.lang.detail.Detail;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.CommonUtil;

import java.time.Instant;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogEntry extends MutableDetails<Object> implements Typed<LogEntry>, Stabilizer {
    public static final @NonNull JavaType<LogEntry> type = JavaType.forClass(LogEntry.class);

    private final @NonNull MultiPartName keyId;
    private final @NonNull Level level;
    private final @NonNull String message;

    public LogEntry(@NonNull MultiPartName keyId, @NonNull Level level, @NonNull String message) {
        this.keyId = keyId;
        this.level = level;
        this.message = message;
    }

    /**
     * Copy constructor used by toStableForm; the three fields are shared, and the details are
     * taken over by the superclass copy constructor.
     */
    private LogEntry(@NonNull LogEntry clone) {
        super(clone);
        this.keyId = clone.keyId;
        this.level = clone.level;
        this.message = clone.message;
    }

    public @NonNull String message() {
        return message;
    }

    public @NonNull Level level() {
        return level;
    }

    public @NonNull MultiPartName keyId() {
        return keyId;
    }

    public @NonNull LogEntry setActorId(@NonNull ActorContext ctx) {
        super.add(actorIdKey, ctx.actorId());
        return this;
    }

    @Override
    public @NonNull LogEntry addAll(@NonNull Details<Object> logDetails) {
        super.addAll(logDetails);
        return this;
    }

    public @NonNull LogEntry addParameter(@Nullable Object p) {
        // The key is always the string "#1" ("#" + 1), and the value is added as an INFO detail.
        add("#" + 1, Level.INFO, p);
        // A throwable parameter is recorded again under exceptionKey, besides its numbered slot.
        if (p instanceof Throwable) {
            add(exceptionKey, (Throwable)p);
        }
        return this;
    }

    public @NonNull LogEntry addParameters(@Nullable Object @NonNull ... parameters) {
        super.addArray("#", Level.INFO, parameters);
        // Only the first parameter is checked for a Throwable; an empty array adds no exception
        // entry.
        if (parameters.length != 0) {
            Object p = parameters[0];
            if (p instanceof Throwable) {
                add(exceptionKey, (Throwable)p);
            }
        }
        return this;
    }

    /**
     * Adds the key, level, message and current time to this entry.
     *
     * @return
     *  This LogEntry.
     */
    public @NonNull LogEntry complete() {
        // Call after all other adds: keyId, level and message reach the map only here, and the
        // time is when complete runs, not when the entry was created.
        super.add(keyKey, keyId)
             .add(levelKey, level)
             .add(messageKey, message)
             .add(timeKey, Instant.now());
        return this;
    }

    @Override
    public @NonNull Type<? extends LogEntry> type() {
        return type;
    }

    @Override
    public @NonNull LogEntry toStableForm() {
        // Stays null until some detail changes, so an entry whose details are already stable is
        // returned as is, with no copy.
        LogEntry stable = null;
        for(Map.Entry<String, @NonNull Detail<Object>> entry: map.entrySet()) {
            Detail<Object> detail = entry.getValue();
            Detail<Object> stableDetail = (Detail<Object>) detail.toStableForm();
            if (detail != stableDetail) {
                if (stable == null)
                    stable = new LogEntry(this);
                @NonNull LogEntry copy = CommonUtil.asNonNull(stable);
                // Replaces the detail under the same key in the copy, not in this entry's map.
                copy.map.put(entry.getKey(), stableDetail);
            }
        }
        LogEntry result = stable;
        if (result != null) {
            return result;
        }
        return this;
    }
}
