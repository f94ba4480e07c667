/*
 * Represents a JWT time value as whole epoch seconds together with the matching Instant, and
 * registers conversions to and from strings, decimals and 64-bit integers for the entity layer.
 * Both fields are final, and each constructor derives one from the other.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.util.WebUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JwtTime {

	
	/**
	 * Decimals are floored to whole seconds, so 1677188196.9 gives 1677188196, and longValueExact
	 * throws ArithmeticException when the floored value is outside the long range. Strings are
	 * only produced, using toString.
	 */
	public static final @NonNull
	JavaType<@NonNull JwtTime> type =
		JavaType.forClass(JwtTime.class)
		.convertsTo(JavaTypes.string, (c,v) -> v.toString()) 
		.convertsFrom(JavaTypes.decimal,(c,v)->new JwtTime(v.setScale(0, RoundingMode.FLOOR).longValueExact()))
        .convertsTo(JavaTypes.decimal,(c,v) ->BigDecimal.valueOf(v.toTimeCode()))
            
        .convertsTo(TextValueTypes.string, (c,v) -> v.toString()) 
        .convertsFrom(TextValueTypes.decimal,(c,v)->new JwtTime(v.setScale(0, RoundingMode.FLOOR).longValueExact()))
        .convertsTo(TextValueTypes.decimal,(c,v) ->BigDecimal.valueOf(v.toTimeCode()))
            
        .convertsTo(JavaTypes.int64, (c,v) -> v.toTimeCode())
		.convertsFrom(JavaTypes.int64,(c,v)-> new JwtTime(v.longValue()));
	
	private final @NonNull Instant instant;
	private final @NonNull long timeCode;
	
	public JwtTime() {
		this(Instant.now());
		
	}
	
	/**
	 * getEpochSecond floors, so an Instant with nanoseconds keeps them in instant while timeCode
	 * drops them; the Instant overloads of isAfter and isBefore then compare at full precision,
	 * and the JwtTime overloads compare whole seconds.
	 */
	public JwtTime(@NonNull Instant instant) {
		this.instant = instant;
		this.timeCode = instant.getEpochSecond();
		
	}
	
	/**
	 * Instant.ofEpochSecond throws DateTimeException for seconds outside the range Instant
	 * supports.
	 */
	public JwtTime(@NonNull long timeCode) {
		this.timeCode = timeCode;
		this.instant = Instant.ofEpochSecond(timeCode);
		
	}
	
	
	public @NonNull boolean isAfter(@NonNull Instant comp) {
		return instant.isAfter(comp);
	}
	
	public @NonNull boolean isBefore(@NonNull Instant comp) {
		return instant.isBefore(comp);
	}
	
	public @NonNull boolean isAfter(@NonNull JwtTime comp) {
		return timeCode > comp.timeCode;
	}
	
	public @NonNull boolean isBefore(@NonNull JwtTime comp) {
		return timeCode < comp.timeCode;
	}
	
	
	public @NonNull Long toTimeCode() {
		return timeCode;
	}
	
	public @NonNull Instant toInstant() {
		return instant;
	}
	
	
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// Formatting is done by WebUtil.toWebTime from the full Instant, not from timeCode.
		return WebUtil.toWebTime(instant);
	}
	
}
