/*
 * Writes one attribute's value through an ObjectWriter and reads it back from an ObjectReader,
 * recursing through collections, arrays and maps. Values that convert to the serSerializer type
 * write and parse their own content; other leaves go out as primitives. On read, nested content is
 * rebuilt from the attribute's value type, then converted to serValueType when one is set.
 */
package com.alvefen.core.serialization;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.ArrayType;
import com.alvefen.core.type.CollectionType;
import com.alvefen.core.type.InstantiableType;
import com.alvefen.core.type.MapType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.TypedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public abstract class SimpleAttributeSerializer<OR extends ObjectReader, OW extends ObjectWriter> extends AttributeWrapper {
	
	protected final @NonNull MultiPartName serName;
	/**
	 * Optional type the value is fetched, written and stored as; when null the attribute's own
	 * value type is used.
	 */
	protected final @Nullable Type<?> serValueType;
	/**
	 * Target type for turning a value into its own ObjectSerializer; values that don't convert
	 * become primitives or property sets.
	 */
	protected final @NonNull Type<? extends ObjectSerializer<OR,OW>> serSerializer;
	
	public SimpleAttributeSerializer(@NonNull ActorContext ctx,@NonNull Attribute<?> attribute,
									@NonNull MultiPartName serName,@NonNull Type<?> serType,
									@NonNull Type<? extends ObjectSerializer<OR,OW>> serSerializer) {
		super(ctx, attribute);
		this.serName=serName;
		this.serValueType=serType;
		this.serSerializer=serSerializer;
	}
	
	/**
	 * Returns the reader's own value when it has one or has no children; only a missing value with
	 * children triggers rebuilding from the nested readers, skipping children that fail
	 * meetsRules.
	 */
	private @Nullable Object read(@NonNull OR reader,@NonNull Type<?> type) throws IOException {
		@Nullable Object value = reader.getValue();
		if (value==null && reader.hasChildren()) {
			if (type instanceof CollectionType) {
				@NonNull CollectionType<@Nullable Object, ?> cType = (CollectionType<@Nullable Object, ?>) type;
				@NonNull Type<Object> valueType = cType.contentType();
				@NonNull Collection<@Nullable Object> result = cType.newInstance();
				try (OR child = (OR)reader.childReader()) {
					while (child.next(ctx)) {
						if (child.meetsRules()) {
							@Nullable Object childResult = read(child,valueType);
							result.add(childResult);
						}
					}						
				}
				value=result;
			}
			else if (type instanceof ArrayType) {
				@NonNull ArrayType<@Nullable Object> cType = (ArrayType<@Nullable Object>) type;
				@NonNull Type<Object> valueType = cType.contentType();
				@NonNull Collection<@Nullable Object> result = new ArrayList<>();
				try (OR child = (OR)reader.childReader()) {
					while (child.next(ctx)) {
						if (child.meetsRules()) {
							@Nullable Object childResult = read(child,valueType);
							result.add(childResult);
						}
					}						
				}
				// Elements are gathered in a list because the count is unknown until the child
				// reader is exhausted, then converted to the array type.
				value=cType.convert(result.toArray());
			}
			else if (type instanceof MapType) {
				@NonNull MapType<@Nullable Object,Object,Map<Object,Object>> cType = (MapType<@Nullable Object, Object,Map<Object,Object>>) type;
				@NonNull Map<@NonNull Object,@Nullable Object> result = cType.newInstance();
				try (OR child = (OR)reader.childReader()) {
					while (child.next(ctx)) {
						if (child.meetsRules()) {
							@Nullable Object mapKey = child.getLabel();
							// Map entries are keyed by each child's label; a child without a label
							// is dropped.
							if (mapKey!=null) {
								@Nullable Object childResult = read(child,cType.contentType());
								result.put(mapKey,childResult);
							}
						}
					}						
				}
				value=result;
			}
			else if (type instanceof InstantiableType) {
				value = ((InstantiableType<?>)type).newInstance(ctx);
				// A new instance that converts to a serializer parses the children itself;
				// otherwise the instance is discarded and the children are read into a
				// PropertySet.
				@Nullable ObjectSerializer<OR, ?> serializer = serSerializer.tryConvert(ctx, value);
				if (serializer !=null) {
					try (@SuppressWarnings("unchecked")
					OR child = (OR)reader.childReader()) {
						serializer.parseContent(child);
					}
				}
				else {
					@NonNull PropertySet childProperties = new PropertySet();
					childProperties.read(ctx,null,reader.childReader());
					value=childProperties;
				}
			}
			else {
				@NonNull PropertySet childProperties = new PropertySet();
				childProperties.read(ctx,null,reader.childReader());
				value=childProperties;
			}
		}
		return value;
	}
	
	protected @NonNull Type<?> primitiveType(@NonNull Type<?> valueType) {
		return ObjectSerPrimitiveTypes.bestPrimitiveTypeFor(ctx, valueType);
	}
	
	/**
	 * When serValueType is set and a value came back, the primitive type matching the value's
	 * runtime type is looked up and used as the source for converting to serValueType, and the
	 * result is stored as a TypedValue. Null values, or any value when serValueType is null, are
	 * stored unchanged.
	 */
	public <ST extends ObjectSerializer<OR, OW>> void parseContent(@NonNull OR reader) throws IOException {
		@Nullable Object value = read(reader,attribute.valueType());
		@Nullable Type<@Nullable Object> serValueType = (Type<@Nullable Object>) this.serValueType;
		if (value!=null && serValueType!=null) {
			@NonNull Type<@NonNull Object> primType = (Type<@NonNull Object>)primitiveType(ctx.typeSystem().typeOf(value));
			@NonNull Object converted = serValueType.convert(ctx,primType,value);
			attribute.setValue(ctx,TypedValue.of(serValueType, converted));
		}
		else {
			attribute.setValue(ctx,value);
		}
	}
	
	private <T> void writeGeneric(@NonNull OW writer,@NonNull MultiPartName label,@NonNull Type<T> valueType,@Nullable Object value,boolean useObjectWrapper) {
		write(writer,label,valueType,valueType.cast(value),useObjectWrapper);
	}
		
	/**
	 * Null becomes a labelled primitive null, collections and arrays an array of elements labelled
	 * "value", maps an object keyed by entry. useObjectWrapper is false only for the top-level
	 * call from generateContent.
	 */
	private <T> void write(@NonNull OW writer,@NonNull MultiPartName label,@NonNull Type<T> valueType,@Nullable T value,boolean useObjectWrapper) {
		if (value!=null) {
			if (valueType instanceof CollectionType) {
				@NonNull CollectionType<@Nullable Object, ?> arrayType =  (CollectionType<@Nullable Object, ?>) valueType;
				@NonNull Type<@Nullable Object> cType = arrayType.contentType();
				@NonNull Collection<Object> data = (Collection<Object>)arrayType.cast(value);
				try (OW w =(OW)writer.setLabel(label).startArray();) {
					@NonNull MultiPartName cLabel = new MultiPartName("value");
					for (Object cValue : data) {
						write(w,cLabel,cType,cValue,true);
					}
				}
			}
			else if (valueType instanceof ArrayType) {
				@NonNull ArrayType<@Nullable Object> arrayType =  (ArrayType<@Nullable Object>) valueType;
				@NonNull Type<@Nullable Object> cType = arrayType.contentType();
				@NonNull Object[] data = arrayType.cast(value);
				try (OW w =(OW)writer.setLabel(label).startArray();) {
					@NonNull MultiPartName cLabel = new MultiPartName("value");
					for (Object cValue : data) {
						write(w,cLabel,cType,cValue,true);
					}
				}
			}
			else if (valueType instanceof MapType) {
				@NonNull MapType<@Nullable Object,Object,Map<Object,Object>> mapType =  (MapType<@Nullable Object,Object,Map<Object,Object>>) valueType;
				@NonNull Type<Object> mapContentType = mapType.contentType();
				@NonNull Map<@NonNull Object,@Nullable Object> map = mapType.cast(value);
				try (OW w =(OW)writer.setLabel(label).startObject();) {
					for (Map.Entry<Object, Object> entry : map.entrySet()) {
						Object mapKey = entry.getKey();
						MultiPartName key;
						// MultiPartName keys are used directly; other keys become names from
						// Objects.toString, so a null key becomes "null".
						if (mapKey instanceof MultiPartName mpName)
							key = mpName;
						else
							key = new MultiPartName(Objects.toString(mapKey));
						write(w,key,mapContentType,entry.getValue(),true);
					}
				}
			}
			else {
				@Nullable ObjectSerializer<OR, OW> serializer = serSerializer.tryConvert(ctx,valueType,value);
				if (serializer!=null) {
					// A serializer reporting no content writes nothing, not even its label. Nested
					// values write their content into the current writer; the top-level value gets
					// its own labelled object through generateContent.
					if (serializer.mightGenerateContent()) {
						writer.setLabel(label);
						if (useObjectWrapper)
							serializer.generateSubContent(writer);
						else try (OW child = (OW)writer.setLabel(label).startObject()) {
							serializer.generateContent(child);
						}
					}
				}
				else {
					writer.setLabel(label);
					// Leaf values pass through toPrimitiveValue, which returns them unchanged here
					// but is protected so subclasses can override it.
					writer.writePrimitiveValue(toPrimitiveValue(value));
				}
			}
		}
		else {
			writer.setLabel(label).writePrimitiveNull();
		}
	}
	
	protected @NonNull Object toPrimitiveValue(@NonNull Object value) {
		return value;
	}
	
	public <ST extends ObjectSerializer<OR,OW>> void generateContent(@NonNull OW writer) {
		// serValueType takes precedence over the attribute's value type for both fetching and
		// writing.
		@NonNull Type<?> valueType = CommonUtil.firstNonNull(serValueType, attribute.valueType());
		Object value;
		if (serValueType==null)
			value=attribute.tryGetValidValue(ctx);
		else
			value=attribute.tryGetValidValue(ctx,serValueType);
		if (value!=null) {
			writeGeneric(writer,serName,valueType,value,false);
		}
		else if (attribute.hasValueBeenModified()) {
			writer.setLabel(serName).writePrimitiveNull();
		}
	
	}

	/**
	 * True when the value was modified or a value exists, the two cases in which generateContent
	 * can write.
	 */
	public boolean mightGenerateContent() {
		return attribute.hasValueBeenModified() || attribute.hasValue();
	}
	
	

	
}
