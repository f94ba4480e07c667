/*
 * Wraps a stored entity of the named-key model as one cryptographic key with a name and optional
 * ids. The label's short name drives equality, hashing and the string form. The key is read from
 * the key attribute on first use and then cached. The registered type converts model entities into
 * wrappers, so instances come from the type system or from subclasses.
 */
package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.CollectionType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.TypeConverterKey;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.security.Key;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NamedCryptoKey extends EntityWrapper implements Typed<EntityWrapperType<NamedCryptoKey>>,Debuggable {
  @ClassType
  @TypeConverterKey
  public static final EntityWrapperType<NamedCryptoKey> type
      = new EntityWrapperType<>(NamedCryptoKey.class,NamedCryptoKeyModel.entityType,NamedCryptoKey::new)
        .builder()
          .declaration(NamedCryptoKey.class,"type")
          .convertsFrom((c,k,v)->new NamedCryptoKey(c,v),NamedCryptoKeyModel.entityType)
          .register()
      ;

  public static final CollectionType<NamedCryptoKey, List<NamedCryptoKey>> listOfType
  = CollectionType.roArrayList.of(type);
  
  /**
   * Cache for key(); being transient, it is left out of Java serialization and is read again from
   * the entity on the next key() call.
   */
  private transient @Nullable Key key;
  
  protected NamedCryptoKey(@NonNull ActorContext ctx,@NonNull Entity entity) {
    super(ctx, entity);
  }
  
  public @NonNull String getName(){
    return getAttribute(NamedCryptoKeyModel.label).getValidValue(ctx).shortName();
  }
  
  public @NonNull Key key(){
    if ( key == null )
      key = getAttribute(NamedCryptoKeyModel.key).getValidValue(ctx);
    return key;
  }
  
  public <K> @NonNull K key(@NonNull Type<K> type){
    return type.convert(ctx,key());
  }
  
  public @NonNull Collection<@NonNull String> getIds(){
    // With no valid ids value this returns an empty immutable list, never null.
    Collection<@NonNull String>res = getAttribute(NamedCryptoKeyModel.ids).tryGetValidValue(ctx, CollectionType.arrayListOfStrings);
    if ( res != null )
      return res;
    else
      return Collections.emptyList();
  }

  @Override
  public void debug(ActorContext ctx, FormattedText.FormattedTextWriter out,Level level)
      throws TypeConversionException {
    out.println(this.toString());
    entity.debug(ctx, out,level);
  }

  @Override
  public int hashCode() {
    // Hash and equality use only the label's short name, so wrappers around different entities
    // with the same name are equal.
    return getName().hashCode(); 
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if ( obj instanceof NamedCryptoKey )
      return ((NamedCryptoKey)obj).getName().equals(getName());
    return false; 
  }

  @Override
  public @NonNull String toString() {
    // This calls key(), so printing reads the key attribute, whose read access the model grants
    // only to the system internal role.
    return new StringHelper(getClass())
        .append(getName())
        .append(key().getAlgorithm())
        .toString();
  }

  @Override
  public @NonNull EntityWrapperType<NamedCryptoKey> type() {
    return type;
  }
}
