/*
 * Lets objects write themselves as formatted debug text to a FormattedTextWriter. The static debug
 * chooses by the runtime kind of any object: Debuggable objects write themselves, and collections
 * and maps are listed in nested line-numbered blocks that recurse into each element. Anything else
 * prints as one line. toDebugString runs an object's own debug into a string buffer and wraps the
 * trimmed result.
 */
package com.alvefen.core.util;

import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.print.text.LineNumbered;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface Debuggable {
    
    public void debug(@NonNull ActorContext ctx,FormattedTextWriter out,@NonNull Level level);
    
    public static void debug(@NonNull ActorContext ctx,FormattedTextWriter out,@NonNull Level level,@Nullable Object obj) {

    	
    	// Debuggable is checked first, so a collection or map that also implements Debuggable uses
    	// its own output. A null obj matches no test and prints as null.
    	if (obj instanceof Debuggable)
        	((Debuggable)obj).debug(ctx,out,level);
    	else if (obj instanceof Collection<?>) {
    		out.println("Collection:");
    		try (FormattedTextWriter vOut = out.start(LineNumbered.format)) {
    			for (Object value : (Collection<?>)obj)
    				debug(ctx,vOut,level,value);
    		}
    	} else if (obj instanceof Map) {
    		out.println("Map:");
    		try (FormattedTextWriter vOut = out.start(LineNumbered.format)) {
    			for (Map.Entry<?,?> entry:((Map<?,?>)obj).entrySet()) {
    				Object value = entry.getValue();
    				// Values that can span several lines get the key on its own line and an
    				// indented block below. Simple values stay on one key = value line.
    				if (value instanceof Collection ||
    					value instanceof Map ||
						value instanceof Debuggable) {
    					vOut.printfln("$[#1 (fg=green)]: ",Objects.toString(entry.getKey()));
    					try (FormattedTextWriter vvOut = vOut.start(IndentedText.format)) {
	    					debug(ctx,vvOut,level,value);
    					}
    				} else
    					vOut.printfln("$[#1 (fg='green')] = $[#2] ",Objects.toString(entry.getKey()),Objects.toString(value));
    			}
    		}
    	} else if (obj instanceof CharSequence)
        	out.printfln("$[#1]",obj.toString());
    	else
    		out.printfln("$[#1]",String.valueOf(obj));
    }
    
    public default @NonNull DebugString toDebugString(@NonNull ActorContext ctx) 
    throws TypeConversionException {
    	BufferWriter.StringBufferWriter str = new BufferWriter.StringBufferWriter();
    	// The try block closes the writer before the buffer is read.
    	try (FormattedTextWriter out = FormattedText.format.newTextWriter(ctx, str)) {
    		debug(ctx,out,Level.INFO);
    	}
    	// The trim removes leading and trailing whitespace, such as the final line break.
    	return new DebugString(str.toString().trim());
    }
}
