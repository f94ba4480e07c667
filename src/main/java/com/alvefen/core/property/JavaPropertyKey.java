/*
 * Property keys that read JVM system properties by name, each identified as "JavaProperty" plus
 * the property name. supplyValue and the raw getters all call System.getProperty with
 * valueKey.shortName() on every call, so the current property value is returned. getRawProperty
 * passes an unset property's null to CommonUtil.asNonNull with "SystemProperty" and the name. The
 * static constants cover the standard class-path, Java, OS and user properties.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.util.CommonUtil;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JavaPropertyKey
		extends SystemPropertyKey<@NonNull String> {

	public JavaPropertyKey(@NonNull String key) {
		super(new MultiPartName("JavaProperty",key),JavaTypes.string);
	}

	@Override
	protected @Nullable String supplyValue(
			 @NonNull ActorContext ctx) {
		// Read fresh on each call; an unset property gives null.
		return System.getProperty(valueKey.shortName());
	}

	public @Nullable String tryGetRawProperty() {
		return System.getProperty(valueKey.shortName());
	}
	public @NonNull String getRawProperty() {
		// "SystemProperty" and the property name go to asNonNull along with the value, which is
		// null when the property is unset.
		return CommonUtil.asNonNull("SystemProperty",valueKey.shortName(),System.getProperty(valueKey.shortName()));
	}

	/**
	 * DevEnvironment reads this same property through System.getProperty directly rather than
	 * through this key.
	 */
	public static final @NonNull JavaPropertyKey classPath
			= new JavaPropertyKey("java.class.path");
	public static final @NonNull JavaPropertyKey javaHome
			= new JavaPropertyKey("java.home");
	public static final @NonNull JavaPropertyKey javaVendor
			= new JavaPropertyKey("java.vendor");
	public static final @NonNull JavaPropertyKey javaVendorUrl
			= new JavaPropertyKey("java.vendor.url");
	public static final @NonNull JavaPropertyKey javaVersion
			= new JavaPropertyKey("java.version");
	public static final @NonNull JavaPropertyKey osArch
			= new JavaPropertyKey("os.arch");
	public static final @NonNull JavaPropertyKey osName
			= new JavaPropertyKey("os.name");
	public static final @NonNull JavaPropertyKey osVersion
			= new JavaPropertyKey("os.version");
	public static final @NonNull JavaPropertyKey userDir
			= new JavaPropertyKey("user.dir");
	public static final @NonNull JavaPropertyKey userHome
			= new JavaPropertyKey("user.home");
	public static final @NonNull JavaPropertyKey userName
			= new JavaPropertyKey("user.name");

}
