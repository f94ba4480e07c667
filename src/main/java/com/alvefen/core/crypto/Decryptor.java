package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.ChainProcessor;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;

import java.security.GeneralSecurityException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
* An object that can decrypt content.
* <p/>
* A Decryptor can either be used stand-alone (using the decrypt method)
* or as an element in chain (using the {@link #tryProcess(ActorContext, Object)}
* method.
*/
public interface Decryptor extends ChainProcessor, Typed<SimpleJavaType<Decryptor>> {
  @ClassType
  public static final @NonNull SimpleJavaType<Decryptor> type = SimpleJavaType.builder(CryptoTypes.catalog.typeSystem(), Decryptor.class,ChainProcessor.type).register();
  
  @Override
  public default @NonNull SimpleJavaType<Decryptor> type(){
    return type;
  }
  
  /**
  * Decrypt the input data.
  * @param in The input data to decrypt.
  * @return The result.
  * @throws GeneralSecurityException Since this uses the standard JVM crypto
  *   algorithms, this is possible if there was a problem using them.
  */
  public @NonNull ByteArray decrypt(@NonNull ByteArray in) throws GeneralSecurityException;
  
  @Override
  public default @Nullable Object tryProcess(@NonNull ActorContext ctx,@Nullable Object in) throws Exception{
    return in != null? decrypt(Types.byteArray.convert(ctx,in)):null;
  }
  
}
