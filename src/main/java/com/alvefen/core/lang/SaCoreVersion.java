/*
 * Shared version constants built with VersionImpl, each with a build part of zero.
 */
package com.alvefen.core.lang;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SaCoreVersion {
    @NonNull Version v2_11_19 = new VersionImpl(2,11,19);
    @NonNull Version v3_0_0 = new VersionImpl(3,0,0);
}
