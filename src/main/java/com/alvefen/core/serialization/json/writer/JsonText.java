package com.alvefen.core.serialization.json.writer;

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

/**
 * Describes one JSON container level: its opening and closing tokens, the key it is written under,
 * whether members carry labels, and the namespace keys visible at this level.
 */
public class JsonText implements WriterFactory<JsonWriter> {
	final @Nullable String objectName;
	final @NonNull String prefix;
	final @NonNull String suffix;
	
	final boolean labelsSupported;
	
	/**
	 * Used to hold the current namespaceMap to scoop mapping(s).
	 * So if the the namespaceMap changes for one scope, it does not 
	 * impact it in another scope.
	 */
	final @NonNull ModifyOnWrite<HashMap<String,String>> namespaceMap;
	
	@SuppressWarnings("null")
	JsonText(@NonNull String prefix,@NonNull String suffix,boolean labelsSupported) {
		this.objectName = null;
		this.prefix = prefix;
		this.suffix = suffix;
		this.labelsSupported = labelsSupported;
		// The root passes identity as the copy function; child levels pass a clone of the parent's
		// map instead.
		this.namespaceMap = new ModifyOnWrite<>(new HashMap<>(),UnaryOperator.identity());
	}
	
	@SuppressWarnings({"null","unchecked"})
	JsonText(
			@NonNull JsonText parent,
			@Nullable String objectName,
			@NonNull String prefix,
			@NonNull String suffix,
			boolean labelsSupported) {
		this.objectName = objectName;
		this.prefix = prefix;
		this.suffix = suffix;
		this.labelsSupported = labelsSupported;
		// Starts from the parent's current namespace map. The clone function is what keeps
		// registrations made inside this level out of the parent's map.
		this.namespaceMap = new ModifyOnWrite<>(
				parent.namespaceMap.getForRead(),
				v->(HashMap<String,String>)v.clone());
	}
	
	public @NonNull JsonWriter newTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer) {
		return newTextWriter(ctx,writer,BufferFormatter.BufferFormatters.empty,new PropertySet());
	}

	@Override
	public @NonNull JsonWriter newTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer,
			BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
		// Every writer made here adds another two-space prefix to the formatter it was given, so
		// each nesting level indents two spaces more than its parent.
		// The shared roots are copied per writer so each document starts with its own namespace map.
		return new JsonWriter(this == jsonObject || this == jsonArray ? new JsonText(prefix,suffix,labelsSupported) : this,ctx,writer,
				new BufferFormatter.BufferFormatters(formatter,(context,props,buf,priority)->buf.addPrefix("  ")),
				properties);
	}
	
	/**
	 * Arrays ignore labels; objects write them as keys.
	 */
	static final JsonText jsonArray = new JsonText("[","]",false);
	static final JsonText jsonObject = new JsonText("{","}",true);
}
