/*
 * Exposes the process environment variables as a read-only property reader. A property name is
 * rendered without encoding and looked up with System.getenv, so each read reflects the live
 * environment, and a name with no matching variable yields null. SaStaticSystem stores one
 * instance under propertyKey.
 */
package com.alvefen.core.system;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.property.PropertyKey;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class OsEnvironmentPropertySet implements PropertyReader,Typed<SimpleJavaType<OsEnvironmentPropertySet>>,Debuggable,Cloneable {

	/**
	 * Registered type whose conversion to PropertyReader returns the instance itself.
	 */
	@ClassType
	public static final SimpleJavaType<OsEnvironmentPropertySet> type =
		SimpleJavaType.builder(OsEnvironmentPropertySet.class,
				PropertyReader.type).
			convertsTo((c,k,v)->v, PropertyReader.type).
			register();
	
	/**
	 * Key Core.os.environment, under which the static system stores its instance.
	 */
	public static final PropertyKey<OsEnvironmentPropertySet> propertyKey = 
			PropertyKey.valueOf(new MultiPartName("Core","os","environment"),
					OsEnvironmentPropertySet.type);
	
	OsEnvironmentPropertySet() {
		
	}
	
	@Override
	public @NonNull SimpleJavaType<OsEnvironmentPropertySet> type() {
		return type;
	}

	@Override
	public @Nullable Object tryGetRawProperty(@NonNull ActorContext ctx, @NonNull MultiPartName name) {
		return System.getenv(name.toString(MultiPartName.noEncoding));
	}

	@Override
	public @NonNull String toString() {
		return getClass().getSimpleName();
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level)
			throws TypeConversionException {
		
		// Copies the environment into a TreeMap so entries print sorted by variable name, with
		// each name padded to 30 columns before its value.
		for (Map.Entry<String,String> e: new TreeMap<String,String>(System.getenv()).entrySet()) {
			out.printfln("$[#1 (stringFormat='%-30s')(fg='blue')]: $[#2 (fg='white')]",
					e.getKey(),e.getValue());
		}
		
	}
}
