/*
 * Captures the JVM's os.arch, os.name and os.version system properties once, when an instance is
 * built, and serves them as named values through the property-source lookup. The private
 * constructor means instances come only from the factory lambda registered with the system
 * property key. tryGetValue maps a string key to a stored field or a derived value, then hands it
 * to the key's own asType for conversion. Unknown keys yield null. toString prints the same
 * values.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.typedkey.TypedValueKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class OsInformation implements PropertySource,Typed<OsInformation> {

    public final static @NonNull JavaType<OsInformation> type = JavaType.forClass(OsInformation.class);

    /**
     * The factory ignores both the context and the incoming value and builds a fresh instance from
     * the current JVM properties.
     */
    public final static @NonNull SystemPropertyKey<OsInformation> key =
            SystemPropertyKey.valueOf(
                    new MultiPartName("SaCore","property","OsInformation"),
                    type,(ctx,value) -> new OsInformation() );

    private final @NonNull String arch;
    private final @NonNull String name;
    private final @NonNull String version;

    private OsInformation() {
        this.arch = System.getProperty("os.arch");
        this.name = System.getProperty("os.name");
        this.version = System.getProperty("os.version");
    }

    @Override
    public @NonNull Type<? extends OsInformation> type() {
        return type;
    }

    @SuppressWarnings("null")
    @Override
    public <T> @Nullable T tryGetValue(@NonNull ActorContext ctx, @NonNull TypedValueKey<String, T> key) {
        Object rawValue;
        // The "system" key returns the architecture, not the OS name.
        switch (key.valueKey()) {
        case "system": rawValue = arch; break;
        case "name": rawValue = name; break;
        case "version":rawValue = version; break;
        // Hex form of the identity hash from Object, so two instances report different "v" values
        // even when every OS property matches.
        case "v":rawValue = Integer.toHexString(super.hashCode()); break;
        // Autoboxed to Boolean, so it is never null and always reaches asType.
        case "isMac": rawValue = isMac(); break;
        default: rawValue = null;
        }

        // Only non-null raw values are converted; unknown keys return null without calling asType.
        if (rawValue!=null)
            return key.asType(ctx, rawValue);
        return null;
    }

    public @NonNull boolean isMac() {
        // Exact, case-sensitive comparison, so any other spelling of the name gives false.
        return "Mac OS X".equals(name);
    }

    @Override
    public @SideEffectFree @NonNull String toString() {
        return TextPrinter.forClass(getClass())
                .printKeyValueLine("osName",name)
                .printKeyValueLine("arch", arch)
                .printKeyValueLine("version", version)
                .printKeyValueLine("isMac", isMac())
                .printKeyValueLine("v", Integer.toHexString(super.hashCode()))
                .done()
                .toString();
    }

}
