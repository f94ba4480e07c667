/*
 * Stores a tree of named values: each key in nodeMap is one segment of a MultiPartName, and each
 * value is a MutableTypedValue wrapping either a leaf or a nested PropertySet. Reads, writes and
 * removals take the first segment here and pass the rest of the name to the child, after
 * converting it to PropertyReader or PropertyWriter. Each level checks its own acl, so access is
 * decided set by set along the path. The registered type lets other code view a set as a reader,
 * writer, string, SSD serializer or SystemPropertyHandler. The readers at the end fill the tree
 * from an ObjectReader, and the flattening methods export it.
 */
package com.alvefen.core.property;

import com.alvefen.annotation.ClassType;
import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.credentials.AccessControl;
import com.alvefen.core.credentials.AccessType;
import com.alvefen.core.credentials.UniversalAccessControl;
import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.serialization.ssd.SsdObjectReader;
import com.alvefen.core.serialization.ssd.SsdSerializer;
import com.alvefen.core.serialization.ssd.writer.SsdWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.CoreType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.DebugString;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.MutableTypedValue;
import com.alvefen.core.util.NoticeSet;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.TypedValue;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A simple tree, where leaf nodes are objects and branch nodes are PropertySet objects.
 *
 *
 */
public class PropertySet
        implements PropertyReader, PropertyWriter, Typed<CoreType<PropertySet>>, AccessControl, Cloneable, Debuggable {

	/**
	 * The PropertyWriter conversion returns the set itself only when the context has create
	 * access. Otherwise it returns a copy from the copy constructor, so writes land in the copy's
	 * own map. The copy is shallow: its entries are the same MutableTypedValue objects, so nested
	 * sets are still shared.
	 */
	@ClassType
    static public final @NonNull CoreType<PropertySet> type = CoreType.<PropertySet>builder
            ("PropertySet", SystemKeyDomain.saShortKey, PropertySet.class, PropertyWriter.type, PropertyReader.type)
            .declaration(PropertySet.class, "type")
            .convertsTo((c, k, v) -> (PropertyReader)v, PropertyReader.type)
            .convertsTo((c, k, v) -> v.new PropertySetSystemPropertyHandler(c), SystemPropertyHandler.type)
            .convertsTo((c, k, v) -> v.toString(), Types.string)
            .convertsTo((c, k, v) -> v.new PropertySetSsdReader(c), SsdSerializer.type)
            .convertsTo((c, k, v) ->
                    v.hasAccess(c, AccessType.Common.create)
                            ? v
                            : new PropertySet(v),
                            PropertyWriter.type)
            .register();

    /**
     * Used in access-denial messages, in toString, and as the prefix for the names of child sets
     * that setProperty creates.
     */
    private final @NonNull MultiPartName name;
    /**
     * Keys are single name segments, never full paths. For a name such as a.b, "a" is stored here
     * and "b" lives in the child set.
     */
    private final @NonNull Map<String, MutableTypedValue<?>> nodeMap;
    /**
     * Not final: setAccessControlList swaps it after checking permission against the current
     * value.
     */
    private @NonNull AccessControl acl;

    /**
     * Defaults to the name "_" and UniversalAccessControl.allAccess.
     */
    public PropertySet() {
        this(UniversalAccessControl.allAccess);
    }

    public PropertySet(@NonNull MultiPartName name) {
        this(name,  UniversalAccessControl.allAccess);
    }

    public PropertySet(@NonNull AccessControl acl) {
        this(new MultiPartName("_"), acl);
    }

    /**
     * With a HashMap, iteration in buildString, debug, flatten and internalValues follows no
     * particular order.
     */
    public PropertySet(@NonNull MultiPartName name, @NonNull AccessControl acl) {
        this.name = name;
        this.acl = acl;
        // Not sorted.
        this.nodeMap = new HashMap<>(3);
    }

    public PropertySet(@Nullable Comparator<String> keyComparator) {
        this(new MultiPartName("_"), keyComparator, UniversalAccessControl.allAccess);
    }

    public PropertySet(MultiPartName name, @Nullable Comparator<String> keyComparator) {
        this(name, keyComparator, UniversalAccessControl.allAccess);
    }

    public PropertySet(@Nullable Comparator<String> keyComparator, @NonNull AccessControl acl) {
        this(new MultiPartName("_"), keyComparator, acl);
    }

    /**
     * A null comparator makes the TreeMap use natural String order.
     */
    public PropertySet(@NonNull MultiPartName name, @Nullable Comparator<String> keyComparator,
            @NonNull AccessControl acl) {
        this.name = name;
        this.acl = acl;
        // Is sorted.
        this.nodeMap = new TreeMap<>(keyComparator);
    }

    public PropertySet(@NonNull PropertySet clone) {
        this(clone, clone.name, clone.acl);
    }

    public PropertySet(@NonNull PropertySet clone, @NonNull AccessControl acl) {
        this(clone, clone.name, acl);
    }

    /**
     * The copy keeps the source's map kind and TreeMap comparator, so a sorted source gives a
     * sorted copy. The entries themselves are shared rather than duplicated.
     */
    public PropertySet(@NonNull PropertySet clone, @NonNull MultiPartName name,
            @NonNull AccessControl acl) {
        this.name = name;
        this.acl = acl;
        if (clone.nodeMap instanceof TreeMap<?, ?>) {
            this.nodeMap = new TreeMap<>(((TreeMap<String, MutableTypedValue<?>>)clone.nodeMap).comparator());
        } else {
            this.nodeMap = new HashMap<>(clone.nodeMap);
        }
        this.nodeMap.putAll(clone.nodeMap);
    }
    /**
     * Throws IllegalStateException unless the current acl grants setAccessControlList.
     */
    public void setAccessControlList(@NonNull ActorContext ctx, @NonNull AccessControl acl) {
        assertAccess(ctx, AccessType.Common.setAccessControlList);
        this.acl = acl;
    }

    @Override
    public final boolean hasAccess(@NonNull ActorContext ctx, @NonNull AccessType request) {
        return acl.hasAccess(ctx, request);
    }

    @Override
    public final void assertAccess(@NonNull ActorContext ctx, @NonNull AccessType request) {
        if (!hasAccess(ctx, request))
            throw new IllegalStateException("You do not have access to " + request + " " + name);
    }

    /**
     * Used by setProperty. The message names the context and the full path of the child entry,
     * rather than the set's own name.
     */
    private void assertAccess(@NonNull ActorContext ctx, @NonNull AccessType request, @NonNull MultiPartName name) {
        if (!hasAccess(ctx, request)) {
            throw new IllegalStateException(ctx + " does not have access to " + request + " " + name);
        }
    }

    /**
     * Performs no access check. Keys already present are overwritten by the argument's entries,
     * which are shared rather than copied.
     */
    public @NonNull PropertySet addAll(@NonNull PropertySet propertySet) {
        this.nodeMap.putAll(propertySet.nodeMap);
        return this;
    }

    /**
     * Goes through the copy constructor, so the clone has the same name and acl and shares its
     * entries.
     */
    @Override
    public @NonNull PropertySet clone() {
        return new PropertySet(this);
    }

    @Override
    public @NonNull CoreType<PropertySet> type() {
        return type;
    }

    @Override
    public @NonNull String toString() {
        // With the default name this gives "_[" followed by the acl's text and "]".
        return name.fullName() + "[" + acl + "]";
    }

    public @NonNull DebugString toDebugString() {
        return new StringHelper(getClass())
                .append(acl.toString())
                .toDebugString();
    }

    /**
     * Only leaves are added. A nested PropertySet is entered with its key appended to rootName, so
     * each joiner line is a leaf's full path, then "= ", then its value.
     */
    public void buildString(@NonNull MultiPartName rootName, @NonNull StringJoiner joiner) {
        for (Map.Entry<String, MutableTypedValue<?>> entry : nodeMap.entrySet()) {
            Object value = entry.getValue().value();
            if (value instanceof PropertySet propertySet) {
                propertySet.buildString(rootName.append(entry.getKey()), joiner);
                continue;
            }
            joiner.add(rootName.append(entry.getKey()).fullName() + "= " + DebugString.valueOf(value));
        }
    }

    @Override
    public @Nullable Object tryGetRawProperty(@NonNull ActorContext ctx, @NonNull MultiPartName name)
            throws TypeConversionException {
        // Missing read access is reported as null, just as an absent name is; no exception is
        // thrown.
        if (!hasAccess(ctx, AccessType.Common.read))
            return null;
        MutableTypedValue<?> originalNode = nodeMap.get(name.rootName());
        if (originalNode != null) {
            TypedValue<?> node = TypedValue.genericType.convert(ctx, originalNode);
            // For a name of two or more segments, the child under the first segment must convert
            // to PropertyReader. If it is a plain leaf, the result is null instead of an error.
            if (name.size() > 1) {
                @Nullable
                PropertyReader reader = PropertyReader.type.tryConvert(ctx, node.value());
                if (reader != null) {
                    return reader.tryGetRawProperty(ctx, name.removeFirst());
                }
                return null;
            }
            return node.value();
        }
        return null;
    }

    @Override
    public @Nullable Object tryRemoveProperty(@NonNull ActorContext ctx, @NonNull MultiPartName name)
            throws TypeConversionException {
        // The delete check runs before the lookup, so it throws even when the name is absent.
        assertAccess(ctx, AccessType.Common.delete);
        MutableTypedValue<?> originalNode = nodeMap.get(name.rootName());
        if (originalNode != null) {
            @SuppressWarnings("unchecked")
            MutableTypedValue<Object> node = (MutableTypedValue<Object>) ((MutableTypedValue<Object>)originalNode).type().convert(ctx, originalNode);
            if (node != originalNode) {
                nodeMap.put(name.rootName(), node);
            }
            if (node != null) {
                if (name.size() > 1) {
                    // Goes through tryRemoveProperty, so a missing leaf in the child yields null,
                    // as at the top level.
                    @NonNull PropertyWriter writer = PropertyWriter.type.convert(ctx, node.value());
                    return writer.tryRemoveProperty(ctx, name.removeFirst());
                } else {
                    // Only the last segment's entry is removed; parent sets stay in place even
                    // when they become empty.
                    nodeMap.remove(name.rootName());
                    return node.value();
                }
            }
        }
        return null;
    }


    /**
     * Walks the name one segment per level. Missing intermediate sets are created, after a create
     * check. At the last segment, a null value deletes the entry under delete access, or does
     * nothing if it is absent. A non-null value creates the entry under create access or replaces
     * it under update access.
     */
    @Override
    public void setProperty(@NonNull ActorContext ctx, @NonNull MultiPartName name, @Nullable Object value)
            throws TypeConversionException {
        @SuppressWarnings("unchecked")
        @Nullable
        MutableTypedValue<Object> originalNode = (MutableTypedValue<Object>)nodeMap.get(name.rootName());
        MutableTypedValue<Object> node;
        if (originalNode != null) {
            // Same normalisation as in tryRemoveProperty: a converted node replaces the stored
            // one.
            node = (MutableTypedValue<Object>) originalNode.type().convert(ctx, originalNode);
            if (node != originalNode) {
                this.nodeMap.put(name.rootName(), node);
            }
        } else {
            node = null;
        }

        if (name.size() > 1) {
            if (node == null) {
                assertAccess(ctx, AccessType.Common.create, this.name.append(name.rootName()));
                // The new child inherits this set's acl, and its name is this name with the
                // segment appended. Later checks in the child therefore follow the same rules.
                node = (MutableTypedValue) new MutableTypedValue.MutableTypedValueImpl<>(type, new PropertySet(this.name.append(name.rootName()), acl));
                nodeMap.put(name.rootName(), node);
            }
            // Uses convert, not tryConvert, so a leaf sitting on the path fails. If "a" holds 5,
            // setting "a.b" throws a TypeConversionException instead of replacing the leaf.
            PropertyWriter writer = PropertyWriter.type.convert(ctx, node.value());
            writer.setProperty(ctx, name.removeFirst(), value);
        } else {
            if (value == null) {
                if (node != null) {
                    assertAccess(ctx, AccessType.Common.delete, this.name.append(name.rootName()));
                    nodeMap.remove(name.rootName());
                }
            } else {
                if (node == null) {
                    // Create a new value.
                    assertAccess(ctx, AccessType.Common.create, this.name.append(name.rootName()));
                    // A value that is already a MutableTypedValue is stored as given and keeps its
                    // own type. Anything else is wrapped with the type the default type system
                    // reports for it.
                    if (value instanceof MutableTypedValue<?>) {
                        node = (MutableTypedValue<Object>)value;
                    } else {
                        node = new MutableTypedValue.MutableTypedValueImpl<>
                                (TypeSystem.defaultTypeSystem.typeOf(value), value);
                    }
                    nodeMap.put(name.rootName(), node);
                } else {
                    // The old node is replaced, not mutated, so code holding the old
                    // MutableTypedValue does not see the new value.
                    assertAccess(ctx, AccessType.Common.update, this.name.append(name.rootName()));
                    // replace a value.
                    if (value instanceof MutableTypedValue<?>) {
                        node = (MutableTypedValue<Object>)value;
                    } else {
                        node = new MutableTypedValue.MutableTypedValueImpl<>
                                (TypeSystem.defaultTypeSystem.typeOf(value), value);
                    }
                    nodeMap.put(name.rootName(), node);
                }
            }
        }
    }

    /**
     * Unwraps each entry to its innermost value, then prints it in one of two layouts. When level
     * does not meet FINER, it prints the key, the type (or the class name if no type is known) and
     * the value, with null printed as "null". Otherwise it prints only non-null values, as a
     * padded key and the value. Debuggable values are then debugged again inside an indented
     * sub-writer.
     */
    @Override
    public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out,
            @NonNull Level level) throws TypeConversionException {
        for (Map.Entry<String, MutableTypedValue<?>> e : nodeMap.entrySet()) {
            Object value =e.getValue().value();
            // Unwrap nested typed values; a failing unwrap shows the exception instead.
            while (value instanceof TypedValue<?>) {
                try {
                    value = ((TypedValue<?>)value).value();
                } catch (Exception ex) {
                    value = ex;
                }
            }
            if (!level.meets(Level.FINER)) {
                if (value == null)
                    out.printfln("$[#1(fg='green')]: $[#2 (fg='white')]", e.getKey(), "null");
                else {
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    Type<? extends Object> type = ctx.typeSystem().tryTypeOf(value);
                    out.printfln("$[#1(fg='green')]: $[#2(fg='white')]($[#3(fg=yellow)])",
                            e.getKey(), type == null ? value.getClass().getName() : type, value.toString());
                }
            } else {
                if (value != null) {
                    out.printfln("$[#1 (stringFormat='%-30s')(fg='blue')]: $[#2 (fg='white')]",
                            e.getKey(), value.toString());
                }
            }
            // Recursion happens only when the level is no higher than FINE. Try-with-resources
            // closes the indented writer after each nested value.
            if (value instanceof Debuggable && level.noHigherThan(Level.FINE))
					try (FormattedText.FormattedTextWriter sub = out.start(IndentedText.format);) {
                ((Debuggable)value).debug(ctx, sub, level);
            }
        }
    }

   	/**
   	 * An inner view bound to this set and to a context, produced by the SsdSerializer conversion.
   	 * Parsing writes into the enclosing set.
   	 */
   	@ContextualizedType
    public class PropertySetSsdReader implements SsdSerializer {

     	private final @NonNull ActorContext ctx;

    	private PropertySetSsdReader(ActorContext ctx) {
      		this.ctx = ctx;
      	}

 		@Override
		public boolean mightGenerateContent() {
 			// Reports content whenever the set holds any entry.
 			return !PropertySet.this.isEmpty();
		}

 		@Override
		public void generateSubContent(@NonNull SsdWriter writer) {
      	}

 		@Override
		public void generateContent(@NonNull SsdWriter writer) {
		}

 		/**
 		 * Entries that meet the rules and carry a value are set under their label. Entries without
 		 * a value but with children are passed to the outer read, using the label as the base
 		 * name. Entries with neither are skipped.
 		 */
 		@Override
		public void parseContent(@NonNull SsdObjectReader reader) throws IOException {
    		while (reader.next(ctx)) {
        		if (reader.meetsRules()) {
           			@NonNull
                    MultiPartName labelName = new MultiPartName( reader.getLabel());
           			@Nullable
                    Object value = reader.getValue();
          			if (value != null) {
            			PropertySet.this.setProperty(ctx, labelName, value);
					} else if (reader.hasChildren()) {
            			PropertySet.this.read(ctx, reader.childReader(), labelName);
       				}
       			}
       		}
      	}

  	}

    /**
     * Recursively loads entries, prefixing every label with baseName. For example, a child
     * labelled port under a node labelled server is stored as valueOf(server, port). Entries that
     * fail the rules, or have neither a value nor children, are ignored.
     */
    public void read(@NonNull ActorContext ctx, @NonNull ObjectReader reader,
            @Nullable MultiPartName baseName) throws TypeConversionException, IOException {
        while (reader.next(ctx)) {
            if (reader.meetsRules()) {
                @NonNull
                MultiPartName labelName = MultiPartName.valueOf(baseName, reader.getLabel());
                @Nullable
                Object value = reader.getValue();
                if (value != null) {
                    this.setProperty(ctx, labelName, value);
                } else if (reader.hasChildren()) {
                    read(ctx, reader.childReader(), labelName);
                }
            }
        }
    }


    public boolean isEmpty() {
       	return this.nodeMap.isEmpty();
    }

    /**
     * Called with a null prefix at the top level. Nested sets are entered instead of being stored,
     * so flatMap receives only leaves under their full names.
     */
    void flatten(@Nullable MultiPartName prefix, @NonNull Map<MultiPartName, Object> flatMap) {
        for (Map.Entry<String, MutableTypedValue<?>> e : nodeMap.entrySet()) {
            String shortKey = e.getKey();
            @NonNull MultiPartName key = MultiPartName.valueOf(prefix, shortKey);
            Object value = e.getValue().value();

            if (value instanceof PropertySet innerPropertySet) {
                innerPropertySet.flatten(key, flatMap);
            } else {
                flatMap.put(key, value);
            }
        }
    }
    /**
     * Returns a new map sorted by MultiPartName ordering. The values are the stored objects
     * themselves, not copies.
     */
    public @NonNull Map<MultiPartName, Object> toPropertyMap() {
        TreeMap<MultiPartName, Object> copy = new TreeMap<>();
        flatten(null, copy);
        return copy;
    }

    /**
     * A lazy view: each iterator walks nodeMap directly, so the set must not be changed during
     * iteration. Values are unwrapped through nested TypedValues. Null is returned in place of any
     * value, at any depth, whose access control denies read. If unwrapping throws, the stack trace
     * is printed and the value reached so far is returned.
     */
    private @NonNull Iterable<Object> internalValues(@NonNull ActorContext ctx) {
        return () -> {
            Iterator<Map.Entry<String, MutableTypedValue<?>>> entrySetIterator = nodeMap.entrySet().iterator();
            return new Iterator<Object>() {
                @Override
                public boolean hasNext() {
                    return entrySetIterator.hasNext();
                }
                @Override
                public Object next() {
                    var entry = entrySetIterator.next();
                    Object value = entry.getValue().value();
                    if (!canRead(ctx, value)) {
                        return null;
                    }
                    try {
                        while (value instanceof TypedValue<?> tv) {
                            value = tv.value();
                            if (!canRead(ctx, value)) {
                                return null;
                            }
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    return value;
                }
            };
        };
    }

    /**
     * Values without their own AccessControl are always readable. For the others, a throwing
     * assertAccess means not readable.
     */
    private static boolean canRead(@NonNull ActorContext ctx, @Nullable Object value) {
        if (!(value instanceof AccessControl valueAcl)) {
            return true;
        }
        try {
            valueAcl.assertAccess(ctx, AccessType.Common.read);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Produced by the SystemPropertyHandler conversion. postPropertyLoad is forwarded to every
     * readable value that converts to a SystemPropertyHandler. Because PropertySet registers such
     * a conversion, nested sets pass the call on to their own values.
     */
    private class PropertySetSystemPropertyHandler
            implements SystemPropertyHandler, Typed<SimpleJavaType<SystemPropertyHandler>> {
        private final ActorContext ctx;

        private PropertySetSystemPropertyHandler(@NonNull ActorContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void postPropertyLoad(@NonNull NoticeSet notices) {
            for (Object value : internalValues(ctx)) {
                if (value != null) {
                    @Nullable SystemPropertyHandler handler = SystemPropertyHandler.type.tryConvert(ctx, value);
                    if (handler != null) {
                        handler.postPropertyLoad(notices);
                    }
                }
            }
        }

        @Override
        public void preSystemShutdown() {}

        @Override
        public @NonNull SimpleJavaType<SystemPropertyHandler> type() {
            return SystemPropertyHandler.type;
        }

    }
}
