/*
 * Runtime error raised when a subsystem key cannot be resolved, recording the subsystem's name and
 * the source that was asked: either the actor's id or the system's name. Its code name is
 * SubsystemNotSupported followed by the key's name parts. makeDetails adds both names under the
 * keys that the message template's placeholders refer to.
 */
package com.alvefen.core.system.subsystem;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SubsystemNotSupportedException extends SaRuntimeException {

    private static final long serialVersionUID = 1L;

    private final @NonNull MultiPartName sourceName;
    private final @NonNull MultiPartName subsystemName;

    public SubsystemNotSupportedException(@NonNull ActorContext ctx, @NonNull SubsystemKey<?> key) {
        super(new MultiPartName("SubsystemNotSupported").append(key.valueKey()),
                "Subsystem $[subsystemName] is not supported by $[sourceName]", null);
        // The source here is the calling actor; the other constructor records the system's name
        // instead.
        sourceName = ctx.actorId();
        subsystemName = key.valueKey();
    }

    public SubsystemNotSupportedException(@NonNull SaSystem system, @NonNull SubsystemKey<?> key) {
        super(new MultiPartName("SubsystemNotSupported").append(key.valueKey()),
                "Subsystem $[subsystemName] is not supported by $[sourceName]", null);
        sourceName = system.systemName();
        subsystemName = key.valueKey();
    }

    @Override
    protected @NonNull MutableDetails<@NonNull Object> makeDetails() {
        return super.makeDetails().add("subsystemName", subsystemName).add("sourceName", sourceName);
    }
}
