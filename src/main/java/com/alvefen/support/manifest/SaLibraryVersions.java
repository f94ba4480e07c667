/*
 * Reads the last META-INF/MANIFEST.MF found on the class path and exposes the attributes of its
 * "com/alvefen/versions" section as a read-only map from name to version string. getVersions hands
 * out the instance held by a static supplier. If the manifest cannot be read, the failure is
 * logged at INFO and the map is empty, so version lookups return null instead of throwing. main
 * prints the map.
 */
package com.alvefen.support.manifest;

import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.ImmutableSupplier;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Provide access to the version information assigned to libraries built
 * as part of the Solution Appliance platform.
 */
public class SaLibraryVersions{
	private static final @NonNull ImmutableSupplier<SaLibraryVersions> supplier = new ImmutableSupplier<>(SaLibraryVersions::new);
	
	final @NonNull Manifest manifest = new Manifest();
	
	public static @NonNull SaLibraryVersions getVersions() {
		return supplier.get();
	}
	
	/** Open the last resource with the given name found on the class path, or null if there is none.
	 */
	private static @Nullable InputStream getResourceAsStream(@NonNull String resource) throws IOException {
		@Nullable URL last = null;
		@NonNull Enumeration<URL> urls = SaLibraryVersions.class.getClassLoader().getResources(resource);
		// Only the last match is kept. With several jars on the path, which manifest is used
		// depends on the class loader's resource order.
		while (urls.hasMoreElements())
			last = urls.nextElement();

		@Nullable URL url = last;
		if (url != null)
			return url.openStream();
		else 
			return null;
	}
	
	private SaLibraryVersions() {
		// If no manifest is found, nothing is read and the Manifest stays empty.
		try (@Nullable InputStream in = getResourceAsStream("META-INF/MANIFEST.MF")){
			if (in != null)
				manifest.read(in);
		} catch (Exception e) {
			// This catches any exception, including a malformed manifest, so construction still
			// finishes and versions is assigned below.
			Logger.valueOf(getClass()).log(ActorContext.staticContext(), Level.INFO, "Failed to process manifest file due to $[exception (debugString)]", e);
		}
		
		 @Nullable Attributes group = manifest.getAttributes("com/alvefen/versions");
		 if (group != null) {
			 @NonNull Map<String,String> versions = new HashMap<>(group.size());
			 for (Map.Entry<Object,Object> entry : group.entrySet()) {
				 @Nullable Object key = entry.getKey();
				 @Nullable Object value = entry.getValue();
				 // Keys are Attributes.Name objects, and toString turns them into the plain header
				 // name.
				 if (key != null && value != null)
					 versions.put(key.toString(), value.toString());
			 }
			 // Callers of entrySet cannot change the map through this view.
			 this.versions = Collections.unmodifiableMap(versions);				 
		 } else
			 this.versions = Collections.emptyMap();
	}
	
	private final @NonNull Map<String,String> versions;
	
	public @Nullable String version(@NonNull String key) {
		return versions.get(key);
	}
	
	public @NonNull Set<Map.Entry<String,String>> entrySet() {
		return versions.entrySet();
	}
	
	@Override
	public @NonNull String toString() {
		@NonNull StringHelper str = new StringHelper("Versions");
		
		// The order follows the HashMap, so it is not stable between runs.
		for (Map.@NonNull Entry<String, String> entry : entrySet()) {
			str.append(entry.getKey(), entry.getValue());
		}
		
		return str.toString();
	}
	
	public static void main(String[] parms) {
		try (@NonNull ActorContext ctx = ActorContext.toCommandLineContext()){
			System.out.println(getVersions().toString());
		}
	}
}
