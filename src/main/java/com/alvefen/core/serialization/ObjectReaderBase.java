/*
 * Shared machinery for concrete readers: subclasses read the raw token of each node and fill
 * objects from children, while this class runs the per-node cycle. next clears the previous node's
 * state and options and asks readNextToken for a node. It then converts the raw value to the
 * requested type or, when there is no value, builds one from the children. Node getters throw
 * IllegalStateException unless the latest next found a node. debug walks the nodes and their
 * children, printing label, value, options and type.
 */
package com.alvefen.core.serialization;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.serialization.ObjectSerializerException.ObjectSerializerExceptionBuilder;
import com.alvefen.core.serialization.option.RepeatValueRule;
import com.alvefen.core.serialization.option.RepeatValueRule.RepeatValueResolution;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.InstantiableType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;
import com.alvefen.core.util.TypeMap;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class ObjectReaderBase
	implements Debuggable, Closeable, ObjectReader {
	protected final @NonNull ActorContext ctx;
	protected final @NonNull PropertyReader properties;
	protected final @Nullable MultiPartName baseName;
	
	/**
	 * Count of nodes read so far, passed to readNextToken as the number of the node being read; it
	 * grows only when a token is read.
	 */
	private int nodeNumber;
	
	protected boolean hasCurrentNode = false;
	protected @Nullable MultiPartName currentName;
	protected @Nullable Object currentValue;
	protected @Nullable Type<?> valueType;
	protected boolean meetsRules = true;

	/**
	 * Options of the current node, keyed by type and cleared on every next, so they never carry
	 * over between nodes.
	 */
	protected final @NonNull TypeMap<Object> options = new TypeMap<>();

	protected ObjectReaderBase(
		@NonNull ActorContext ctx,
		@NonNull PropertyReader properties,
		@Nullable MultiPartName baseName) {
		this.ctx = ctx;
		this.properties = properties;
		this.baseName = baseName;
	}

	protected void assertActive() {
		if (!hasCurrentNode) {
			throw new IllegalStateException("No active element; call next() first");
		}
	}

	protected <T> void setOption(@NonNull Type<T> type,@NonNull T value) {
		options.put(type, value);
	}

	protected void addDebugString(@NonNull String str) {
		// Debug text is kept in a StringHelper option of the current node, so it is dropped with
		// the other options on the next read.
		@NonNull StringHelper helper = options.getOrCreate(ctx,StringHelper.type);
		helper.append(str);
	}

	/**
	 * Clears per-node state before each read; meetsRules returns to true, so a node meets the
	 * rules unless the read marks it otherwise.
	 */
	protected void resetNext() throws IOException {
		hasCurrentNode=false;
		meetsRules=true;
		valueType=null;
		currentValue = null;
		options.clear();
	}

	@Override
	public final @Nullable Object getValue() {
		assertActive();
		return currentValue;
	}

	protected final @NonNull String getOptionsString() {
		@NonNull String opts = options.streamValues()
		                              .map(Objects::toString)
		                              .collect(Collectors.joining(","));
		return opts;
	}

	@Override
	public final @NonNull Type<?> getType() {
		assertActive();
		// Falls back to Types.javaObject when no type was requested or set.
		if (valueType!=null) {
			return valueType;
		}
		return Types.javaObject;
	}

	@Override
	public final @Nullable MultiPartName baseName() {
		return baseName;
	}

	public final @NonNull MultiPartName getName() {
		assertActive();
		return (@NonNull MultiPartName)CommonUtil.asNonNull("currentName",currentName);
	}

	@Override
	public final @Nullable String getLabel() {
		assertActive();
		// The label is the short name of the current name, or null for an unnamed node.
		if (currentName!=null) {
			return currentName.shortName();
		}
		return null;
	}

	@Override
	public final boolean meetsRules() {
		assertActive();
		return this.meetsRules;
	}

	@Override
	public final boolean next(@NonNull ActorContext ctx) throws IOException {
		return next(ctx,true,null);
	}

	@Override
	public final boolean next(@NonNull ActorContext ctx,@NonNull Type<?> valueType) throws IOException {
		return next(ctx,true,valueType);
	}

	protected abstract boolean readNextToken(@NonNull ActorContext ctx,@NonNegative int nodeNo) throws IOException;

	@Override
	public abstract @Nullable ObjectReaderBase getChildReader();

	@Override
	public @NonNull ObjectReaderBase childReader() {
		return (@NonNull ObjectReaderBase)CommonUtil.asNonNull("ChildReader",getChildReader());
	}

	public <O extends ObjectOption> boolean hasOption(@NonNull Type<O> type) {
		return options.containsKey(type);
	}

	public <O extends ObjectOption> @Nullable O tryGetOption(@NonNull Type<O> type)  {
		return options.tryGet(type);
	}

	public <O extends ObjectOption> @NonNull O getOption(@NonNull Type<O> type)  {
		return options.get(type);
	}

	protected @NonNull
    RepeatValueResolution repeatValueResolution() {
		@Nullable
        RepeatValueRule rule = options.tryGet(RepeatValueRule.type);
		// Without a RepeatValueRule option on the node, resolution is normal.
		if (rule!=null) {
			return rule.resolution();
		}
		return RepeatValueResolution.normal;
	}

	// When performComplexTypeXform is false, a node without a value is not turned into an object
	// built from its children.
	public final boolean next(@NonNull ActorContext ctx,boolean performComplexTypeXform,@Nullable Type<?> defaultType) throws IOException {
		// The reset comes before the requested type is stored, so a type from the previous node
		// does not carry into this one.
		resetNext();
		this.valueType = defaultType;
		// On end of input hasCurrentNode stays false from resetNext, so getters throw until a
		// later next succeeds.
		if (!readNextToken(ctx,nodeNumber)) {
			return false;
		}
		nodeNumber++;
		
		hasCurrentNode = true;

		// A node that fails the rules keeps its raw value, with no conversion or building.
		if (meetsRules()) {
			@NonNull Type<?> valueType;
			if (this.valueType!=null) {
				valueType = this.valueType;
			} else {
				valueType = this.valueType = Types.javaObject;
			}

			if (currentValue!=null) {
				// tryConversion keeps the raw value when the type cannot convert it; any children
				// are then read into whichever object results.
				currentValue = tryConversion(ctx, currentValue,this.valueType);
				if (hasChildren()) {
					readChildrenIntoObject(ctx,currentValue);
				}
			} else if (performComplexTypeXform) {
				Object newValue;
				// With no value, conversion of the whole child reader is tried first, but not to
				// the javaObject fallback, which would hand back the reader itself. If that
				// fails, an entity wrapper type builds an entity, fills it from the children and
				// wraps it. Otherwise an instantiable type creates an instance and fills it. If
				// none applies, the value stays null.
				if (hasChildren() && valueType!=Types.javaObject && (newValue=valueType.tryConvert(ctx,childReader()))!=null) {
					currentValue = newValue;
				} else if (valueType instanceof EntityWrapperType) {
					@NonNull EntityWrapperType<?> wrapperType = (EntityWrapperType<?>)valueType;
					@NonNull Entity entity = wrapperType.newEntity(ctx);
					if (hasChildren()) {
						readChildrenIntoObject(ctx,entity);
					}
					currentValue = wrapperType.newWrapper(ctx, entity);
				} else if (valueType instanceof InstantiableType) {
					@Nullable Object newValue1 = ((InstantiableType<?>)valueType).newInstance(ctx);
					if (hasChildren() ) {
						readChildrenIntoObject(ctx,newValue1);
					}
					currentValue = newValue1;
				}
			}
		}
		return true;
	}

	protected abstract @NonNull ObjectReaderLocation rawCurrentLocation();
	@Override
	public @NonNull ObjectReaderLocation location() {
		assertActive();
		return rawCurrentLocation();
	}

	/**
	 * Builders carry the current name and the raw location, and call rawCurrentLocation directly,
	 * so no active node is needed.
	 */
	protected final @NonNull  ObjectSerializerExceptionBuilder newException(@NonNull String code,@NonNull String message) {
		return newException(code,message,null);
	}
	
	protected final @NonNull ObjectSerializerExceptionBuilder newException(@NonNull String code,@NonNull String message,@Nullable Throwable cause) {
		return ObjectSerializerException.builder(code, message, cause)
			.add(ObjectSerializerException.label,currentName)
			.add(ObjectSerializerException.location,rawCurrentLocation());
	}
	protected abstract void readChildrenIntoObject(@NonNull ActorContext ctx,@NonNull Object entity) throws IOException;
	@Override
	public void debug(@NonNull ActorContext ctx, @NonNull FormattedTextWriter writer, @NonNull Level level) {
		try {
			// Passing false leaves value-less nodes null, so the walk builds no objects; it
			// consumes this reader's nodes as it goes.
			while (next(ctx,false,null)) {
				@NonNull String attrs = getOptionsString();
				// Locations are printed only when the level is no higher than FINEST.
				if (level.noHigherThan(Level.FINEST)) {
					@Nullable ObjectReaderLocation loc = location();
					if (loc!=null) {
						writer.printfln("$[#1 (fg=white)]", loc);
					}
				}
				// The label is blue for nodes that meet the rules and red otherwise; the rest of
				// the line is the same.
				if (meetsRules()) {
					writer.printfln("$[#1 (fg='blue')]=$[#2(stringFormat='%s')(fg='green')] $[#4(stringFormat='%s')(fg='white')] $[#3(stringFormat='%s')(fg='yellow')]",
							 getLabel(), String.valueOf(getValue()), attrs, getType());
				} else {
					writer.printfln("$[#1 (fg='red')]=$[#2(stringFormat='%s')(fg='green')] $[#4(stringFormat='%s')(fg='white')] $[#3(stringFormat='%s')(fg='yellow')]",
							 getLabel(), String.valueOf(getValue()), attrs, getType());
				}
				// Children are printed indented only for nodes that meet the rules;
				// try-with-resources closes the indented writer.
				if (meetsRules() && hasChildren()) {
					try (@NonNull FormattedTextWriter child = writer.start(IndentedText.format)) {
						@NonNull ObjectReaderBase childReader = childReader();
						childReader.debug(ctx,child,level);
					}
				}
			}
		} catch (Exception e) {
			writer.printfln("$[#1 (red)]", StringUtil.toString(e));
		}
	}

	/**
	 * Returns the value unchanged when either argument is null or tryConvert yields null. For
	 * example, a value the type rejects comes back as the same raw object.
	 */
	protected @Nullable Object tryConversion(@NonNull ActorContext ctx,@Nullable Object value,@Nullable Type<?> toType) {
		if (value!=null && toType!=null) {
			@Nullable Object convertedValue = toType.tryConvert(ctx, value);
			if (convertedValue!=null) {
				return convertedValue;
			}
		}
		return value;
	}
}
