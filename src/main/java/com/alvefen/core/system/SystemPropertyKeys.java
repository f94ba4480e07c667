/*
 * Declares typed keys for OS and Java values. Five of them append a name such as os.name or
 * user.home to the OS/Java property set's key and are typed as strings or files. The last two are
 * built from fixed names under Core.system.environment and Core.os.environment instead.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertyKey;
import com.alvefen.core.type.Types;

import java.io.File;

public interface SystemPropertyKeys {
	PropertyKey<String> javaVersion = new PropertyKey.PropertyKeyImpl<>(
			OsJavaPropertySet.propertyKey.propertyKey()
					.append("java.version"),
			Types.string);
	PropertyKey<String> osName = new PropertyKey.PropertyKeyImpl<>(
			OsJavaPropertySet.propertyKey.propertyKey().append("os.name"),
			Types.string);
	PropertyKey<String> osVersion = new PropertyKey.PropertyKeyImpl<>(
			OsJavaPropertySet.propertyKey.propertyKey().append("os.version"),
			Types.string);

	PropertyKey<File> workingDir = new PropertyKey.PropertyKeyImpl<>(
			OsJavaPropertySet.propertyKey.propertyKey().append("user.dir"),
			Types.javaFile);
	PropertyKey<File> userHomeDir = new PropertyKey.PropertyKeyImpl<>(
			OsJavaPropertySet.propertyKey.propertyKey().append("user.home"),
			Types.javaFile);
	/**
	 * Unlike the keys above, this one is not rooted at the OS/Java property set's key.
	 */
	PropertyKey<File> tmpDir = new PropertyKey.PropertyKeyImpl<>(MultiPartName.valueOf("Core.system.environment.tmpDir"), Types.javaFile);

	PropertyKey<String> iTermProfile = new PropertyKey.PropertyKeyImpl<>(
			MultiPartName.valueOf("Core.os.environment.ITERM_PROFILE"),
			Types.string);
}
