/*
 * Attribute wrapper that, when run as an SsdInitializer, stores the short form of the reader's
 * base name into its attribute. The constructor is package-private, so instances come from the
 * conversion that support() registers. That conversion makes the wrapper available under both its
 * own type and SsdInitializer.type.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ClassType;
import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class SsdShortKey extends AttributeWrapper
implements Typed<SimpleJavaType<SsdShortKey>>,SsdInitializer {
    @ClassType
    public static final SimpleJavaType<SsdShortKey> type =
        SimpleJavaType.builder(SsdShortKey.class,SsdInitializer.type)
        .declaration(SsdShortKey.class, "type")
        .register();
    
    SsdShortKey(
    		@NonNull ActorContext ctx,
    		@NonNull Attribute<?> attribute) {
        super(ctx,attribute);
    }
    
    @Override public SimpleJavaType<SsdShortKey> type() {return type; }

    @Override
    public void initialize(@NonNull SsdObjectReader reader) throws TypeConversionException {
    	// A missing base name sets the attribute to null rather than leaving its old value, so
    	// reading with a nameless reader clears it; otherwise only shortName() of the name is
    	// kept.
    	@Nullable MultiPartName baseName = reader.baseName();
    	if (baseName != null) {
    		attribute.setValue(ctx, baseName.shortName());
    	} else {
    		attribute.setValue(ctx, null);
    	}
    }

    /**
     * One stateless builder instance, shared by every attribute type that calls support().
     */
    private static @NonNull AttributeBuilder initializer = new AttributeBuilder() {
        @Override
        public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
            builder.convertsTo((c,k,v)->new SsdShortKey(c, v),SsdShortKey.type,SsdInitializer.type);
        }};
    
    public static @NonNull AttributeBuilder support() {
        return initializer;
    }
}
