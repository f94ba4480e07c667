/*
 * Describes the OpenID provider metadata entity as a singleton type. Each of its string attributes
 * carries wrapper-class generation settings and a text mapping. init includes bean wrapper support
 * under the OpenIdProviderMetadataWrapper name, plus text entity support. Each attribute field
 * registers itself through addAttribute while the singleton is being constructed. The text names
 * are the snake_case keys used in the provider's JSON; issuer passes no separate text name.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;
import com.alvefen.core.type.JavaTypes;

import org.checkerframework.checker.nullness.qual.NonNull;

public class OpenIdProviderMetadataType
    extends EntityType {
  /**
   * Used by init and by every attribute, so all of the generation settings target the same wrapper
   * class name.
   */
  private static final @NonNull MultiPartName wrapper = new MultiPartName("OpenIdProviderMetadataWrapper");

  /**
   * Must stay after wrapper: this initializer runs the attribute initializers, which read wrapper.
   * If it were declared above, they would see null. The private constructor makes this the only
   * instance.
   */
  public static final @NonNull OpenIdProviderMetadataType type = new OpenIdProviderMetadataType();

  private OpenIdProviderMetadataType() {
    super(new MultiPartName("sasupport", "jwt", "openid", "provider", "metadata"));
  }

  @Override
  protected void init() {
    // Text entity support lets the entity be read and written as text through each attribute's
    // TextValueAttributeType mapping.
    include(WrapperClassFile.beanSupport(wrapper, 4))
        .include(TextEntityType.support());
  }

  /**
   * Unlike the attributes below, this one passes no separate text name to
   * TextValueAttributeType.support.
   */
  public final @NonNull AttributeType<@NonNull String> issuer = addAttribute("issuer", JavaTypes.string)
      .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
      .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
      .include(TextValueAttributeType.support(TextValueTypes.string));

  /**
   * Each attribute repeats the same two beanAttrSupport settings; only the attribute name and the
   * text name differ.
   */
  public final @NonNull AttributeType<@NonNull String> authorizationEndpoint = addAttribute("authorizationEndpoint", JavaTypes.string)
      .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
      .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
      .include(TextValueAttributeType.support(TextValueTypes.string, "authorization_endpoint"));

  public final @NonNull AttributeType<@NonNull String> tokenEndpoint = addAttribute("tokenEndpoint", JavaTypes.string)
      .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
      .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
      .include(TextValueAttributeType.support(TextValueTypes.string, "token_endpoint"));

  public final @NonNull AttributeType<@NonNull String> userinfoEndpoint = addAttribute("userinfoEndpoint", JavaTypes.string)
      .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
      .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
      .include(TextValueAttributeType.support(TextValueTypes.string, "userinfo_endpoint"));

  /**
   * This is the value that getJwksUri returns in OpenIdProviderMetadata.keyMap, which downloads
   * the key set from it.
   */
  public final @NonNull AttributeType<@NonNull String> jwksUri = addAttribute("jwksUri", JavaTypes.string)
      .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
      .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
      .include(TextValueAttributeType.support(TextValueTypes.string, "jwks_uri"));

  public final @NonNull AttributeType<@NonNull String> registrationEndpoint = addAttribute("registrationEndpoint", JavaTypes.string)
      .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
      .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
      .include(TextValueAttributeType.support(TextValueTypes.string, "registration_endpoint"));

  public final @NonNull AttributeType<@NonNull String> scopesSupported = addAttribute("scopesSupported", JavaTypes.string)
      .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
      .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
      .include(TextValueAttributeType.support(TextValueTypes.string, "scopes_supported"));
}
