package com.alvefen.core.text.entity;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.log.Logger;
import com.alvefen.core.text.TextValueReadable;
import com.alvefen.core.text.TextValueWritable;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

/** An attribute that can be written to or from a text stream.
 * 
 *
 */
public abstract class TextAttribute extends AttributeWrapper<Object,Object> implements TextValueReadable,TextValueWritable {
	public static final @NonNull JavaType<@NonNull TextAttribute> rawType = JavaType.forClass(TextAttribute.class);
	
	protected final @NonNull TextAttributeType<?> textAttrType;
	protected final @NonNull Logger logger;
	
	/** The constructor used to create a TextAttribute.
	 * 
	 * @param textAttrType the type of text-attribute
	 * @param wrapperType the type of wrapper
	 * @param attr the underlying attribute
	 */
	protected TextAttribute(
			@NonNull TextAttributeType<?> textAttrType,
			@NonNull AttributeWrapperType<?,?> wrapperType,
			@NonNull Attribute<?> attr) {
		// Unchecked casts: the wrapper is treated as holding plain Object values, so the caller
		// must pass a wrapperType and attr that agree.
		super((AttributeWrapperType<Object, Object>) wrapperType, (Attribute<Object>) attr);
		this.textAttrType = textAttrType;
		// Logs under the underlying attribute type's name, not the text label.
		this.logger = Logger.valueOf(textAttrType.attrType.name());
	}
	
	/**
	 * @return name of attribute in underlying stream (aka label)
	 */
	public @NonNull String textAttrName() {
		// Delegates to the type, so every attribute of one type uses the same label.
		return textAttrType.textAttrName();
	}
	
	/**
	 * @return the attribute type of the attribute
	 */
	public @NonNull TextAttributeType<?> textAttrType() {
		return textAttrType;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(textAttrName())
				.printValueLine(textAttrType())
				.done().toString();
	}
	

}
