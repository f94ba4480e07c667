/*
 * Wraps a choice of how a repeated value is resolved (normal, merge, replace or fail) as an object
 * option. It registers types so that both the bare choice and the option can be produced from a
 * string. The option's string conversion goes through the enum's valueOf and then toRule, so both
 * accept the same names.
 */
package com.alvefen.core.serialization.option;

import com.alvefen.core.serialization.ObjectOption;
import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RepeatValueRule extends ObjectOption {
    public static enum RepeatValueResolution implements Typed<EnumType<RepeatValueResolution>> {
        normal, merge, replace,
        fail;
        
        /**
         * The string conversion uses valueOf, so input must match a constant name exactly, e.g.
         * "merge"; any other string makes valueOf throw IllegalArgumentException.
         */
        public static final @NonNull EnumType<RepeatValueResolution> type = 
                EnumType.builder(RepeatValueResolution.class)
                    .convertsFrom((c,k,v)->valueOf(v),Types.string)
                .register();
        
        public @NonNull RepeatValueRule toRule() {
            return new RepeatValueRule(this);
        }

        @Override
        public @NonNull EnumType<RepeatValueResolution> type() {
            return type;
        }
    }
    
    /**
     * Converting the string "replace" runs valueOf and then toRule, giving a rule whose toString
     * is OnConflict[replace].
     */
    public static final @NonNull SimpleJavaType<RepeatValueRule> type =
        SimpleJavaType.builder(RepeatValueRule.class,ObjectOption.type)
            .convertsFrom((c,k,v)->RepeatValueResolution.valueOf(v).toRule(),Types.string)
        .register();
    
    private final @NonNull RepeatValueResolution resolution; 
    
    /**
     * With no argument, the rule uses normal.
     */
    public RepeatValueRule() {
        this(RepeatValueResolution.normal);
    }
    
    public RepeatValueRule(@NonNull RepeatValueResolution resolution) {
        this.resolution = resolution;
    }
    
    public @NonNull RepeatValueResolution resolution() {return resolution;}

    @Override
    public @NonNull SimpleJavaType<RepeatValueRule> type() {
        return type;
    }

    @Override
    public @NonNull String toString() {
        return "OnConflict["+resolution+"]";
    }
}
