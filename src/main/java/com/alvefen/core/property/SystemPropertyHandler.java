/*
 * Lets any property value act as a lifecycle hook. Each static trigger converts the value through
 * the registered type and, when a handler results, runs its load or shutdown callback and returns
 * true.
 */
package com.alvefen.core.property;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.util.NoticeSet;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SystemPropertyHandler {
	public static @NonNull SimpleJavaType<SystemPropertyHandler> type = SimpleJavaType.builder(SystemPropertyHandler.class).register();

	/**
	 * A null value, or one the type cannot convert, returns false and calls nothing.
	 */
	public static boolean triggerPostPropertyLoad(@NonNull ActorContext ctx,Object value,@NonNull NoticeSet notices) {
		if (value!=null) {
			SystemPropertyHandler handler = type.tryConvert(ctx,value);
			if (handler!=null) {
				handler.postPropertyLoad(notices);
				return true;
			}
		}
		return false;
	}

	void postPropertyLoad(@NonNull NoticeSet notices);	
	
	public static boolean triggerPreSystemShutdown(@NonNull ActorContext ctx,Object value) {
		if (value!=null) {
			SystemPropertyHandler handler = type.tryConvert(ctx,value);
			if (handler!=null) {
				handler.preSystemShutdown();
				return true;
			}
		}
		return false;
	}
	
	void preSystemShutdown();
}
