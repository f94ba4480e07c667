package com.alvefen.core.crypto;

import com.alvefen.core.credentials.AccessType;
import com.alvefen.core.credentials.Role;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.json.JsonSimpleEntity;
import com.alvefen.core.serialization.ssd.SsdSerializerLabel;
import com.alvefen.core.serialization.ssd.SsdSimpleAttribute;
import com.alvefen.core.serialization.ssd.SsdSimpleEntity;
import com.alvefen.core.system.SystemCatalog;
import com.alvefen.core.system.SystemInternalCredentials;
import com.alvefen.core.type.CollectionType;
import com.alvefen.core.type.Types;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines the stored entity type behind NamedCryptoKey: a label, an optional list of ids and the
 * key. The entity gets JSON and SSD support and each attribute its own SSD support. The type is
 * registered only after all three attributes are added, and the list type is built last.
 */
public class NamedCryptoKeyModel {
  public static final EntityType entityType 
    = SystemCatalog.model.builder()
      .addEntity(NamedCryptoKeyModel.class)
        .declaration(NamedCryptoKeyModel.class,"entityType")
        .include(JsonSimpleEntity.support())
        .include(SsdSimpleEntity.support())
        .typeBeingBuilt();
  
  public static final AttributeType<MultiPartName> label
    = entityType.<MultiPartName>builder().addAttribute("label", Types.name,20200123, Long.MAX_VALUE)
      .include(SsdSerializerLabel.support())
      .done();

  public static final AttributeType<ArrayList<String>> ids
  = entityType.<ArrayList<String>>builder().addAttribute("ids", CollectionType.arrayListOfStrings,20200123, Long.MAX_VALUE)
    .include(SsdSimpleAttribute.support())
    .done();
  
  /**
   * Any role may create or update the key, but only the system internal role may read it.
   */
  public static final AttributeType<Key> key
    = entityType.<Key>builder().addAttribute("key", CryptoTypes.key,20200123,Long.MAX_VALUE)
      .addAccess(AccessType.Common.create,Role.Common.all)
      .addAccess(AccessType.Common.update,Role.Common.all)
      .addAccess(AccessType.Common.read,SystemInternalCredentials.SystemInternalRole.system)
      .include(SsdSimpleAttribute.support())
      .done();
  
  static {
    // Static initializers run in textual order, so this registers the type after all three
    // attribute fields have been added to it.
    entityType.builder().register();
  }
  
  public static final CollectionType<Entity,List<Entity>> listOfEntityType
    = CollectionType.roArrayList.of(entityType);
}
