/*
 * Defines the single entity type for a Google JWT payload, with seven claim attributes: six
 * strings and one boolean. Each attribute gets two bean-attribute supports tied to the
 * GoogleJwtPayloadWrapper name, plus a text-value support that maps it to its text key, so the
 * wrapper class and the text form both reach the same attribute. The one instance is built during
 * static initialisation through the private constructor and exposed as type.
 */
package com.alvefen.support.google.jwt;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.support.jwt.JwtPayloadType;

public class GoogleJwtPayloadType extends JwtPayloadType {
    /**
     * Must stay declared above type: static initialisers run in textual order, and the instance
     * field initialisers below read wrapper while type is being constructed, so moving this line
     * lower would hand them null.
     */
    private static final MultiPartName wrapper = new MultiPartName("GoogleJwtPayloadWrapper");
    public static final GoogleJwtPayloadType type = new GoogleJwtPayloadType();

    private GoogleJwtPayloadType() {
        super(new MultiPartName("sasupport", "google", "jwtpayload"));
    }

    /**
     * Unlike the other attributes, this one passes no explicit text key to the text-value support.
     */
    public final AttributeType<String> name = addAttribute("name", JavaTypes.string)
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
            .include(TextValueAttributeType.support(TextValueTypes.string));

    /**
     * The text key is the snake_case given_name while the attribute is givenName, so renaming one
     * does not rename the other.
     */
    public final AttributeType<String> givenName = addAttribute("givenName", JavaTypes.string)
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
            .include(TextValueAttributeType.support(TextValueTypes.string, "given_name"));

    public final AttributeType<String> familyName = addAttribute("familyName", JavaTypes.string)
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
            .include(TextValueAttributeType.support(TextValueTypes.string, "family_name"));

    public final AttributeType<String> email = addAttribute("email", JavaTypes.string)
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
            .include(TextValueAttributeType.support(TextValueTypes.string, "email"));

    public final AttributeType<String> picture = addAttribute("picture", JavaTypes.string)
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
            .include(TextValueAttributeType.support(TextValueTypes.string, "picture"));

    public final AttributeType<String> hd = addAttribute("hd", JavaTypes.string)
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
            .include(TextValueAttributeType.support(TextValueTypes.string, "hd"));

    /**
     * Boolean-valued, so both the Java type and the text value type are bool rather than string.
     */
    public final AttributeType<Boolean> emailVerified = addAttribute("emailVerified", JavaTypes.bool)
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
            .include(TextValueAttributeType.support(TextValueTypes.bool, "email_verified"));
            


    @Override
    protected void init() {
        // Adds type-level bean support for the same wrapper name and a text-entity support
        // labelled Payload, alongside the per-attribute supports above.
        include(WrapperClassFile.beanSupport(wrapper, 4)).include(TextEntityType.support("Payload"));
    }
}
