package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.MultiPartName;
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

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A NamedCryptoKeyPair contains the keys (public/private) for a named
 * cryptographic key pair that can be used by an application using a
 * public-key/private-key algorithm.
 */
public class NamedCryptoKeyPair extends EntityWrapper implements Typed<EntityWrapperType<NamedCryptoKeyPair>>,Debuggable{
  @ClassType
  @TypeConverterKey
  public static final @NonNull EntityWrapperType<NamedCryptoKeyPair> type 
  = new EntityWrapperType<>(NamedCryptoKeyPair.class, NamedCryptoKeyPairModel.entityType,NamedCryptoKeyPair::new)
      .builder()
        .declaration(NamedCryptoKeyPair.class,"type")
        .convertsFrom((c,k,v)->new NamedCryptoKeyPair(c,v),NamedCryptoKeyPairModel.entityType)
        .register();
      
  public static final @NonNull CollectionType<NamedCryptoKeyPair,List<NamedCryptoKeyPair>> listOfType 
    = CollectionType.roArrayList.of(type);
  
  private transient @Nullable PublicKey publicKey;
  private transient @Nullable PrivateKey privateKey;
  
  public NamedCryptoKeyPair(@NonNull ActorContext ctx,@NonNull String name,@NonNull KeyPair keyPair) {
    super(ctx, NamedCryptoKeyPairModel.entityType.newInstance(ctx));
    publicKey = keyPair.getPublic();
    privateKey = keyPair.getPrivate();
    getAttribute(NamedCryptoKeyPairModel.label).setValue(ctx, new MultiPartName(name));
    getAttribute(NamedCryptoKeyPairModel.publicKey).setValue(ctx, keyPair.getPublic());
    getAttribute(NamedCryptoKeyPairModel.privateKey).setValue(ctx, keyPair.getPrivate());
  }
  
  protected NamedCryptoKeyPair(@NonNull ActorContext ctx,@NonNull Entity entity) {
    super(ctx, entity);
  }
  
  /**
   * The short name of this cryptographic key pair.
   * @return This key pairs short name.
   */
  public @NonNull String getName(){
    return getAttribute(NamedCryptoKeyPairModel.label).getValidValue(ctx).shortName();
  }
  
  /**
   * Ids that can further identify this key pair.
   * @return The key pairs further identifiers.
   */
  public @NonNull Collection<@NonNull String> getIds(){
    Collection<@NonNull String>res = getAttribute(NamedCryptoKeyPairModel.ids).tryGetValidValue(ctx, CollectionType.arrayListOfStrings);
    if ( res != null )
      return res;
    else
      return Collections.emptyList();
  }
  
  /**
   * The {@link KeyPair} represented by this object.
   * @return The key pair.
   */
  public @NonNull KeyPair keyPair(){
    PublicKey pubKey = publicKey();
    PrivateKey privKey = privateKey();
    return new KeyPair(pubKey, privKey);
  }
  
  /**
   * The public key part of this cryptographic key pair.
   * @return The public key subfield.
   */
  public @NonNull PublicKey publicKey(){
    if ( publicKey == null )
      publicKey = getAttribute(NamedCryptoKeyPairModel.publicKey).getValidValue(ctx);
    return publicKey;
  }
  
  /**
   * The public key part of this cryptographic key pair as the requested type.
   * @param type The type the public key should be returned.
   * @return The public key as the requested type.
   * @param <K> The type that the public key will be returned as.
   */
  public <K> @NonNull K publicKey(@NonNull Type<K> type){
    return type.convert(ctx,publicKey());
  }
  
  /**
   * The private component of this cryptographic key pair.
   * <p/>
   * NOTE: This is a Confidential field that can NOT be read without having
   * an appropriate credential (read access is limited to the system role).
   * @return The private key subfield.
   */
  public @NonNull PrivateKey privateKey(){
    if ( privateKey == null )
      privateKey = getAttribute(NamedCryptoKeyPairModel.privateKey).getValidValue(ctx);
    return privateKey;
  }

  /**
   * The private component of this cryptographic key pair.
   * <p/>
   * NOTE: This is a Confidential field that can NOT be read without
   * having an appropriate credential (read access is limited to the system
   * role).
   * @param type The type the private key should be returned.
   * @return The private key as the requested type.
   * @param <K> The type that the private key will be returned as.
   */
  public <K> @NonNull K privateKey(@NonNull Type<K> type){
    return type.convert(ctx,privateKey());
  }

  @Override
  public void debug(ActorContext ctx, FormattedText.FormattedTextWriter out,Level level)
      throws TypeConversionException {
    out.println(this.toString());
    entity.debug(ctx, out,level);
  }

  @Override
  public int hashCode() {
    return getName().hashCode(); 
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if ( obj instanceof NamedCryptoKeyPair )
      return ((NamedCryptoKeyPair)obj).getName().equals(getName());
    return false;
  }

  @Override
  public @NonNull String toString() {
    return new StringHelper(getClass())
        .append(getName())
        .append(publicKey(Types.string))
        .append("<private>")
        .toString();
  }

  @Override
  public @NonNull EntityWrapperType<NamedCryptoKeyPair> type() {
    return type;
  }
}
