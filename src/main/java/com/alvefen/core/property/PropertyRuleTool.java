/*
 * Defines the rule-check contract: a tool inspects properties through a reader with tool-specific
 * options and returns a MeetsRule, a yes/no answer. MeetsRuleImpl carries the answer with a
 * description string returned by toString, and YES and NO are shared instances of it.
 */
package com.alvefen.core.property;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A functional interface which evaluates whether a rule is met using
 * an implementation dependent collection of options.
 */
@FunctionalInterface
public interface PropertyRuleTool {
	@NonNull MeetsRule meetsRule(
			@NonNull ActorContext ctx,
			@NonNull PropertyReader propertyReader,
			@NonNull Map<@NonNull String,@Nullable Object> options) throws TypeConversionException;
	
	@FunctionalInterface
	public static interface MeetsRule {
		/**
		 * As interface fields these are implicitly public, static and final, and their declared
		 * type is MeetsRuleImpl.
		 */
		MeetsRuleImpl YES = new MeetsRuleImpl("YES",true);
		MeetsRuleImpl NO = new MeetsRuleImpl("NO",false);
		
		boolean meetsRule();
	}
	
	static public class MeetsRuleImpl
	implements MeetsRule {
		private final String str;
		private final boolean meetsRule;
		
		public MeetsRuleImpl(String str,boolean meetsRule) {
			this.str = str;
			this.meetsRule = meetsRule;
		}
		
		@Override
		public boolean meetsRule() {
			return meetsRule;
		}
		
		@Override
		public String toString() {
			return str;
		}
	}
}
