/*
 * Collects the differences found while comparing two HTTP exchanges. Each check call that sees
 * unequal values adds an INFO notice under the area name extended by the key, showing both values
 * with null printed as {null}. differs and same report whether any notice was recorded, and debug
 * prints the notices.
 */
package com.alvefen.support.io.http.client.test;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DebugHttpDiff implements Debuggable {
    private final @NonNull NoticeSet notices = new NoticeSet();
    
    void check(@NonNull MultiPartName area,@NonNull String key,@Nullable Object o1,@Nullable Object o2) {
      // Objects.equals treats two nulls as equal, so a notice is recorded only when one side is
      // null or the values differ.
      if (!Objects.equals(o1, o2))
        notices.addNotice(Level.INFO, area.append(key), "$[#1] != $[#2]", CommonUtil.firstNonNull(o1, "{null}"), CommonUtil.firstNonNull(o2, "{null}"));
    }
    
    public boolean differs() {
      return !notices.isEmpty();
    } 
   
    public boolean same() {
      return notices.isEmpty();
    }
    
    
    @Override
    public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
      notices.debug(ctx, out, level);
    }
  }
