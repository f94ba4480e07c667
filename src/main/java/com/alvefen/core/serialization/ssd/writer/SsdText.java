/*
 * Describes how one SSD object or array is framed, and creates the SsdWriter that writes it. Each
 * instance holds the opening and closing brackets, an optional name printed before the opening
 * bracket, whether element labels are written, and a namespace map. The root instance starts with
 * an empty map. A nested instance starts from its parent's map, and the ModifyOnWrite it builds is
 * given a function that clones the HashMap, whereas the root passes the identity function.
 */
package com.alvefen.core.serialization.ssd.writer;

import com.alvefen.core.print.text.BufferFormatter;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.WriterFactory;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.ModifyOnWrite;

import java.util.HashMap;
import java.util.function.UnaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class SsdText implements WriterFactory<SsdWriter> {
	/**
	 * Root framing for a whole document: braces with labels enabled. newTextWriter never hands
	 * this shared instance to a writer; it builds a fresh copy for each one instead.
	 */
	public static final @NonNull SsdText ssdObject = new SsdText("{","}",true);
	
	final @Nullable String objectName;
	final @NonNull String prefix;
	final @NonNull String suffix;
	/**
	 * False for arrays, so their elements are written without labels.
	 */
	final boolean labelsSupported;
	final @NonNull ModifyOnWrite<HashMap<String,String>> namespaceMap;
	
	SsdText(@NonNull String prefix,@NonNull String suffix,boolean labelsSupported) {
		this.objectName = null;
		this.prefix = prefix; 
		this.suffix = suffix;
		this.labelsSupported = labelsSupported;
		this.namespaceMap = new ModifyOnWrite<HashMap<String,String>>(new HashMap<>(),UnaryOperator.identity());
	}
	
	SsdText(@NonNull SsdText parent,@Nullable String objectName,@NonNull String prefix,@NonNull String suffix,boolean labelsSupported) {
		this.objectName = objectName;
		this.prefix = prefix;
		this.suffix = suffix;
		this.labelsSupported = labelsSupported;
		this.namespaceMap = new ModifyOnWrite<HashMap<String,String>>(parent.namespaceMap.getForRead(),v->(HashMap<String,String>) v.clone());
	}


	@Override
	public @NonNull SsdWriter newTextWriter(@NonNull ActorContext ctx, 
			@NonNull BufferWriter writer, 
			BufferFormatter.@NonNull BufferFormatters formatter,
			@NonNull PropertySet properties) {
		// Each nested writer adds two spaces of indentation to the parent's formatters.
		// The shared root is copied per writer so each document starts with its own namespace map.
		return new SsdWriter(this == ssdObject ? new SsdText(prefix,suffix,labelsSupported) : this, 
				ctx, 
				writer, 
				new BufferFormatter.BufferFormatters(formatter,(c,p,buf,pri)->buf.addPrefix("  ")), 
				properties);
	}

}
