/*
 * A typed value that can be replaced after creation. The registered generic type converts the held
 * value by passing it and its own value type to TypeSystem.convert with the target k.to(). It
 * converts a plain object into the Impl using k.from() as the value type. The Impl keeps the value
 * type and the value, and it gets its parameterized type through an ImmutableSupplier.
 */
package com.alvefen.core.util;

import com.alvefen.core.type.ParameterizedJavaType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Types;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface MutableTypedValue<V> extends TypedValue<V> {
  public static final @NonNull SimpleJavaType<MutableTypedValue<?>> genericType =
      SimpleJavaType.builder(MutableTypedValue.class,TypedValue.genericType)
          .convertsTo((c,k,v)->TypeSystem.convert(c,v.valueType(),v.value(),k.to()),Types.javaObject)
          .convertsFrom((c,k,v)->new MutableTypedValueImpl<>(k.from(),v),Types.javaObject)
          .register();

  /**
   * Replaces the held value while the value type recorded at construction stays the same.
   */
  public void setValue(@NonNull V value);

  public static class MutableTypedValueImpl<V> implements MutableTypedValue<V> {
    public static final long serialVersionUID = 1L;
    private final @NonNull Type<V> valueType;
    /**
     * Not final, so setValue can replace it. There is no locking around reads or writes.
     */
    private @NonNull V value;
    private final @NonNull ImmutableSupplier<ParameterizedJavaType<MutableTypedValue<V>>> type;

    public MutableTypedValueImpl(@NonNull Type<V> valueType,@NonNull V value) {
      this.valueType = valueType;
      this.value = value;
      // The lambda captures only the constructor's valueType, pairing it with the generic type to
      // form this instance's parameterized type.
      this.type = new ImmutableSupplier<>(()->ParameterizedJavaType.of(MutableTypedValue.genericType,valueType));
    }

    @Override
    public @NonNull Type<V> valueType() {
      return valueType;
    }

    @Override
    public void setValue(@NonNull V value) {
      this.value = value;
    }

    @Override
    public @NonNull V value() {
      return value;
    }

    @Override
    public @NonNull ParameterizedJavaType<MutableTypedValue<V>> type() {
      return type.get();
    }

    @Override
    public String toString() {
      // super.hashCode() is Object's identity hash, because the class extends only Object. The hex
      // suffix therefore tells apart instances with equal contents.
      return getClass().getSimpleName()+"["+valueType+":"+value+"] ("+Integer.toHexString(super.hashCode())+")";
    }
  }
}
