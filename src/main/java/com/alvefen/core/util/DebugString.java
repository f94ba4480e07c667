/*
 * Builds compact debug text of the form label[attr,attr,...] from a label and an ordered list of
 * attributes, each with a level, an optional key and a value. The rendered text is cached in
 * strValue, which every add clears and the next toString rebuilds. The CharSequence and Comparable
 * methods all work on that cached text. The static valueOf turns arbitrary objects, including
 * arrays, collections, classes, throwables and parameterized types, into a DebugString.
 */
package com.alvefen.core.util;

import com.alvefen.core.type.CoreType;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DebugString implements Serializable, Comparable<DebugString>, CharSequence, Typed<CoreType<DebugString>> {
    
    private static final long serialVersionUID = 1L;

    private final @NonNull String label;
    
    private final @NonNull List<@NonNull Attribute> attributes = new LinkedList<>();
    
    /**
     * Transient, so a deserialized instance starts with no cache and renders again on first use.
     */
    protected transient @Nullable String strValue;
    
    public DebugString(@NonNull String label) { this.label = label; }
    
    protected static class Attribute implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private final @Nullable String key;
		private final @Nullable Serializable value;
		private final @NonNull Level level;
		
		public Attribute(@NonNull Level level,@Nullable String key,@Nullable Serializable value) {
            this.level = level;
            this.key=key;
            this.value=value;
        }
        
        /**
         * Skips attributes whose level does not meet minLevel, and any whose value is the
         * Boolean.FALSE instance, so false flags are left out entirely.
         */
        public void join(StringJoiner joiner,Level minLevel) {
            if (!level.meets(minLevel))
                return;
            if (Boolean.FALSE == value)
                return;
            joiner.add(toString());
        }
        
        @Override
        public String toString() {
            // With no key only the value shows, and a null value shows as null. A null or
            // Boolean.TRUE value shows just the key, so add("ready", true) renders as ready.
            // Anything else shows as key=value, for example size=3.
            if (null == key)
                return String.valueOf(value);
            if (value == null || value == Boolean.TRUE)
                return key;
            return key + "=" + value;
        }
    }
    
    public @NonNull DebugString add(@Nullable Serializable value) {
        return add(Level.INFO,null,value);
    }
    
    public @NonNull DebugString add(@NonNull String key,@Nullable Serializable value) {
        return add(Level.INFO,key,value);
    }
    
    /**
     * Appends in call order and returns this for chaining. A repeated key becomes a second,
     * separate entry.
     */
    public @NonNull DebugString add(@NonNull Level level,@Nullable String key,@Nullable Serializable value) {
        attributes.add(new Attribute(level,key,value));
        strValue=null;
        return this;
    }
    
    public @NonNull String toString(@NonNull Level level) {
        // Once cached, the same string is returned for any level until the next add clears it.
        if (strValue==null) {
	        if (attributes.isEmpty())
	        	strValue = label;
	        else {
		        // Example: label Foo with attributes size=3 and a true flag renders as
		        // Foo[size=3,flag]. If every attribute is filtered out, the result is Foo[].
		        StringJoiner joiner = new StringJoiner(",",label + "[","]");
		        for (Attribute attr: attributes)
		            attr.join(joiner,level);
		        strValue = joiner.toString();
	        }
        }
        return strValue;
    }
    
    @Override
    public String toString() {
        if (strValue==null)
        	strValue=toString(Level.INFO);
        return strValue;
    }

	@Override
	public int length() {
		return toString().length();
	}

	@Override
	public char charAt(int index) {
		return toString().charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return toString().substring(start, end);
	}

	@Override
	public int compareTo(DebugString o) {
		return toString().compareTo(o.toString());
	}
	
	public static @NonNull DebugString valueOf(@Nullable Object value) {
		if (value==null)
			return new DebugString("<null>");
		// Arrays, primitive ones included, are read through reflection into [a,b,...], with each
		// element rendered recursively. The text becomes the label of a new DebugString that has
		// no attributes.
		if (value.getClass().isArray()) {
			StringJoiner joiner = new StringJoiner(",","[","]");
			for (int i = 0; i < Array.getLength(value); i++)
				joiner.add(valueOf(Array.get(value, i)));
			return new DebugString(joiner.toString());
		}
		// Collections are prefixed with their runtime simple class name. For example, a list
		// holding 1 and 2 gives ArrayList[java.lang.Integer[1],java.lang.Integer[2]].
		if (Collection.class.isAssignableFrom(value.getClass())) {
			StringJoiner joiner = new StringJoiner(",",value.getClass().getSimpleName() + "[","]");
			for (Object v : (Collection<?>)value)
				joiner.add(valueOf(v));
			return new DebugString(joiner.toString());
		}
		if (value instanceof Class)
			return new DebugString("Class").add(((Class<?>)value).getName());
		if (value instanceof Throwable)
			return new DebugString("Throwable").add(StringUtil.toString((Throwable)value));
		// The raw type and the array of actual type arguments are rendered recursively. An owner
		// type, when present, is inserted after a slash.
		if (value instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType)value;
			if (pt.getOwnerType() == null)
				return new DebugString("PType(" + valueOf(pt.getRawType()).toString() + valueOf(pt.getActualTypeArguments()) + ")");
			else
				return new DebugString("PType(" + valueOf(pt.getRawType()) + "/" + valueOf(pt.getOwnerType()) + valueOf(pt.getActualTypeArguments()) + ")");
		}	
		
		// Any other object becomes its full class name, with its toString as a single keyless
		// attribute.
		return new DebugString(value.getClass().getName())
				.add(value.toString());
	}

	@Override
	public @NonNull CoreType<DebugString> type() {
		return Types.debugString;
	}
}
