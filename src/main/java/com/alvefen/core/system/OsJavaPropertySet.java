/*
 * Exposes the JVM system properties as a readable and writable property set. Each operation
 * renders the MultiPartName without encoding and maps it straight onto System.getProperty,
 * System.setProperty or System.clearProperty. Changes are therefore visible to any code in the
 * process that reads system properties. SaStaticSystem stores one instance under propertyKey.
 */
package com.alvefen.core.system;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.property.PropertyKey;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.property.PropertyWriter;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class OsJavaPropertySet implements PropertyReader,PropertyWriter,Typed<SimpleJavaType<OsJavaPropertySet>>,Debuggable,Cloneable {

	/**
	 * Conversion to either PropertyReader or PropertyWriter returns the instance unchanged.
	 */
	@ClassType
	public static final SimpleJavaType<OsJavaPropertySet> type =
		SimpleJavaType.builder(OsJavaPropertySet.class,
				PropertyWriter.type,PropertyReader.type).
			convertsTo((c,k,v)->v, PropertyReader.type,PropertyWriter.type).
			register();
	
	/**
	 * Key Core.os.properties, under which the static system stores its instance.
	 */
	public static final PropertyKey<OsJavaPropertySet> propertyKey = PropertyKey.valueOf(new MultiPartName("Core","os","properties"),OsJavaPropertySet.type);
	
	OsJavaPropertySet() {
		
	}
	
	@Override
	public @NonNull SimpleJavaType<OsJavaPropertySet> type() {
		return type;
	}

	@Override
	public @Nullable Object tryRemoveProperty(@NonNull ActorContext ctx, @NonNull MultiPartName name) {
		// Returns the previous value (null if there was none). The key is removed from the system
		// properties.
		return System.clearProperty(name.toString(MultiPartName.noEncoding));
	}

	@Override
	public void setProperty(@NonNull ActorContext ctx, @NonNull MultiPartName name, @Nullable Object value) {
		// A null value does not remove the key; it stores an empty string, and only
		// tryRemoveProperty clears the entry. Non-null values are stored by their toString form,
		// so a later read returns a String rather than the object that was set.
		if (value != null) {
			System.setProperty(name.toString(MultiPartName.noEncoding),value.toString());
		} else {
			System.setProperty(name.toString(MultiPartName.noEncoding),"");
		}
	}

	@Override
	public @Nullable Object tryGetRawProperty(@NonNull ActorContext ctx, @NonNull MultiPartName name) {
		return System.getProperty(name.toString(MultiPartName.noEncoding));
	}

	@Override
	public @NonNull String toString() {
		return getClass().getSimpleName();
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level)
			throws TypeConversionException {
		
		// Sorts the properties by key through a TreeMap before printing. Names are padded to 30
		// columns and values are printed by their toString.
		for (Map.Entry<Object,Object> e: new TreeMap<Object,Object>(System.getProperties()).entrySet()) {
			out.printfln("$[#1 (stringFormat='%-30s')(fg='blue')]: $[#2 (fg='white')]",
					e.getKey(),e.getValue().toString());
		}
		
	}

}
