/*
 * Reads a labelled, possibly nested text stream one entry at a time. next() moves to the next
 * entry, which then exposes a label and either a plain value or a child reader for a nested
 * object. The default write methods drain the remaining entries into a map, a TextValueWriter or a
 * TextPrinter. They recurse into each child reader and close it through try-with-resources. An
 * entry with neither a value nor a child is emitted as the placeholder "???".
 */
package com.alvefen.core.text;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextAnnotation;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.type.NullValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface TextValueReader extends AutoCloseable {
	boolean isObjectReader();
	boolean next();
	boolean hasLabel();
	boolean hasValue();
	boolean hasChildReader();
	@NonNull MultiPartName getLabel();
	@NonNull Object getValue();
	/**
	 * Only a present value that is a NullValue instance counts, so an entry holding a child reader
	 * or nothing gives false.
	 */
	default boolean isNullValue() {
		if (hasValue()) {
			@NonNull Object value = getValue();
			return value instanceof NullValue;
		}
		return false;
	}
	@NonNull TextValueReader getChildReader();
	
	default boolean hasAnnotations() { return false; }
	/**
	 * Scans the annotations in order and returns the first one whose text equals name, or null
	 * when the reader reports no annotations.
	 */
	default @Nullable TextAnnotation tryGetAnnotation(@NonNull String name) {
		if (hasAnnotations()) {
			for (TextAnnotation annotation: annotations()) {
				if (name.equals(annotation.text())) {
					return annotation;
				}
			}
		}
		return null;
	}
	
	default @NonNull List<@NonNull ? extends TextAnnotation> annotations() {
		return Collections.emptyList();
	}
	
	@Override
	void close();
	
	default @NonNull TextValueReader write(@NonNull ActorContext ctx,
			@NonNull Map<@NonNull MultiPartName,@NonNull Object> map) {
		// Nested entries are flattened into the same map, so child labels share one key space and
		// a later duplicate label overwrites an earlier value.
		while (next()) {
			@NonNull MultiPartName label = getLabel();
			if (hasValue()) {
				map.put(label,getValue());
			} else if (hasChildReader()) {
				try (TextValueReader child = getChildReader()) {
					child.write(ctx,map);
				}
			} else {
				map.put(label,"???");
			}
		}
		
		return this;
	}
	
	/**
	 * Handles only the entry already selected by next() and does not advance. TextEntity uses it
	 * for labels that match no text attribute.
	 */
	default @NonNull TextValueReader writeCurrentValue(@NonNull ActorContext ctx,
			@NonNull Map<@NonNull MultiPartName,@NonNull Object> map) {
		@NonNull MultiPartName label = getLabel();
		if (hasValue()) {
			map.put(label,getValue());
		} else if (hasChildReader()) {
			try (TextValueReader child = getChildReader()) {
				child.write(ctx,map);
			}
		} else {
			map.put(label,"???");
		}
		
		return this;
	}
	
	/**
	 * Closing the child reader discards the nested object, while a plain value needs no action.
	 */
	default @NonNull TextValueReader skipCurrentValue() {
		if (hasChildReader()) {
			getChildReader().close();
		}
		return this;
	}
	
	public default @NonNull TextValueReader write(@NonNull ActorContext ctx,@NonNull TextValueWriter out) {
		while (next()) {
			@NonNull MultiPartName label = getLabel();
			if (hasValue()) {
				out.writeKeyValue(ctx,label.shortName(),getValue());
			} else if (hasChildReader()) {
				try (TextValueWriter childOut = out.writeObject(label.shortName());
						TextValueReader child = getChildReader();) {
					child.write(ctx,childOut);
				}
			} else {
				out.writeKeyValue(ctx,label.shortName(),"???");
			}
		}
		return this;
	}
	
	public default @NonNull TextValueReader write(@NonNull ActorContext ctx,@NonNull TextPrinter out) {
		while (next()) {
			@NonNull MultiPartName label = getLabel();
			if (hasValue()) {
				out.println(label + ": " + getValue());
			} else if (hasChildReader()) {
				out.println(label + ": child");
				try (TextValueReader child = getChildReader()) {
					out.startFormat(Indent.format);
					child.write(ctx,out);
					out.endFormat();
				}
			} else {
				out.println(label + ": ???");
			}
		}
		return this;
	}
	
	
}
