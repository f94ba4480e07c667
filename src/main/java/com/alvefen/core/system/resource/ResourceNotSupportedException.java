/*
 * Reports that an actor can't provide the resource named by a key, as thrown by ResourceSet when
 * an immutable set has no provider. It records the actor id and resource name, and makeDetails
 * exposes them under the names used by the message placeholders.
 */
package com.alvefen.core.system.resource;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ResourceNotSupportedException
        extends SaRuntimeException {

    private static final long serialVersionUID = 1L;
    private final MultiPartName sourceName;
    private final MultiPartName resourceName;

    public ResourceNotSupportedException(@NonNull ActorContext ctx, @NonNull ResourceKey<?> key) {
        // The error name is "ResourceNotSupport" with the key's name parts appended, so each
        // resource gets its own error name.
        super(new MultiPartName("ResourceNotSupport").append(key.valueKey()), "Resource $[resourceName] was is not supported by $[sourceName]", null);
        sourceName = ctx.actorId();
        resourceName = key.valueKey();
    }

    /**
     * Same as the constructor above, for keys of type SystemResourceKey.
     */
    public ResourceNotSupportedException(@NonNull ActorContext ctx, @NonNull SystemResourceKey<?> key) {
        super(new MultiPartName("ResourceNotSupport").append(key.valueKey()), "Resource $[resourceName] was is not supported by $[sourceName]", null);
        sourceName = ctx.actorId();
        resourceName = key.valueKey();
    }

    @Override
    protected @NonNull MutableDetails<@NonNull Object> makeDetails() {
        // These detail names match the $[resourceName] and $[sourceName] placeholders in the
        // message.
        return super.makeDetails()
                .add("resourceName", resourceName)
                .add("sourceName", sourceName);
    }
}
