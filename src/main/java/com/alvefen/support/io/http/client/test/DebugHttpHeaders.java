/*
 * Records HTTP headers for test comparison as an insertion-ordered map from header name to its
 * list of values, with each name first normalised by a MatchType. The set and add methods create a
 * name's list on first use; set replaces the list with one value, while add appends. compare tells
 * a DebugHttpDiff whether the key sets, as filtered by the MatchType, agree and then whether each
 * of our value lists agrees. generate prints every value as name:value under a bracketed area
 * heading.
 */
package com.alvefen.support.io.http.client.test;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.io.http.HttpHeaderKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DebugHttpHeaders implements Cloneable {
    /**
     * Names are stored already normalised, so a lookup must normalise with the same MatchType to
     * find them.
     */
    private final @NonNull LinkedHashMap<@NonNull String, @NonNull List<@NonNull String>> headers = new LinkedHashMap<>();
    
    /**
     * Each value list is copied, so changing the clone's lists leaves the original alone, while
     * the strings themselves are shared.
     */
    DebugHttpHeaders(@NonNull DebugHttpHeaders clone) {
      for (Map.Entry<String, @NonNull List<@NonNull String>> entry : clone.headers.entrySet())
        headers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
    }
    
    public DebugHttpHeaders() {
    }
    
    public boolean isEmpty() {
      return headers.isEmpty();
    }
    
    /**
     * This counts values, not names, so a header with two values counts twice.
     */
    public int size() {
      int size = 0;
      for (List<@NonNull String> values : headers.values())
        size += values.size();
      return size;
    }
    
    @Override
    public @NonNull DebugHttpHeaders clone() {
      return new DebugHttpHeaders(this);
    }
    
    /**
     * A missing name gets a new empty list stored under it, so calling this from a read would add
     * an empty entry; only the set and add methods call it.
     */
    private @NonNull List<@NonNull String> getValues(@NonNull String key) {
      @Nullable List<@NonNull String> optValues = headers.get(key);
      if (optValues != null)
        return optValues;
      optValues = new ArrayList<>(1);
      headers.put(key, optValues);
      return optValues;
    }
    
    @SuppressWarnings("null")
    public void setRawHeader(@NonNull MatchType matchType, @NonNull String key,@NonNull String value) {
      @NonNull List<@NonNull String> values = getValues(matchType.normalizeHeaderName(key));
      // Clearing first means repeated sets keep exactly one value.
      values.clear();
      values.add(value);
    }

    public void setRawHeader(@NonNull MatchType matchType, @NonNull HttpHeaderKey<?> key,@NonNull String value) {
      setRawHeader(matchType, key.key(),value);
    }
    
    @SuppressWarnings("null")
    public void addRawHeader(@NonNull MatchType matchType, @NonNull String key,@NonNull String value) {
      getValues(matchType.normalizeHeaderName(key)).add(value);
    }
    
    public void addRawHeader(@NonNull MatchType matchType, @NonNull HttpHeaderKey<?> key,@NonNull String value) {
      addRawHeader(matchType, key.key(),value);
    }
    
    /**
     * Returns true if the key, normalized by the match type, matches a raw header.
     */
    public boolean hasHeader(@NonNull MatchType matchType, @NonNull String key) {
      return headers.containsKey(matchType.normalizeHeaderName(key));
    }

    public boolean hasHeader(@NonNull MatchType matchType, @NonNull HttpHeaderKey<?> key) {
      return headers.containsKey(matchType.normalizeHeaderName(key.key()));
    }
    
    public final @NonNull String getRawHeader(@NonNull MatchType matchType, @NonNull HttpHeaderKey<?> key) {
      return getRawHeader(matchType, key.key());
    }
    
    public final @Nullable String tryGetRawHeader(@NonNull MatchType matchType, @NonNull HttpHeaderKey<?> key) {
      return tryGetRawHeader(matchType, key.key());
    }
    
    /**
     * Returns the first raw value of the header; fails if the header is absent.
     */
    public final @NonNull String getRawHeader(@NonNull MatchType matchType, @NonNull String key) {
      return CommonUtil.asNonNull("Header", key, tryGetRawHeader(matchType, key));
    }
    
    public final @Nullable String tryGetRawHeader(@NonNull MatchType matchType, @NonNull String key) {
      @Nullable List<@NonNull String> optValues = headers.get(matchType.normalizeHeaderName(key));
      // The set and add methods always add a value right after creating a list, so get(0) returns
      // the first value added.
      if (optValues != null)
        return optValues.get(0);
      return null;
    }
    
    public @NonNull Set<Map.@NonNull Entry<@NonNull String, @NonNull List<@NonNull String>>> rawHeaders() {
      // This is a live view of the map, so changes made through it alter these headers.
      return headers.entrySet();
    }

    public void compare(@NonNull DebugHttpDiff notices,@NonNull MatchType matchType, @NonNull MultiPartName area, @NonNull DebugHttpHeaders comp) {
      // Both key sets go through the same MatchType.headers call before they are compared.
      @NonNull Collection<String> ourKeys = matchType.headers(this.headers.keySet());
      @NonNull Collection<String> reqKeys = matchType.headers(comp.headers.keySet());
      notices.check(area, "keys", ourKeys, reqKeys);
      // Only our keys are walked, so a key present only in comp shows up through the keys check
      // above. Lists compare in order, so the same values in a different order count as a
      // difference.
      for (String key : ourKeys) {
        notices.check(area, key, this.headers.get(key), comp.headers.get(key));
      }
    }
    
    protected void generate(FormattedText.@NonNull FormattedTextWriter out,@NonNull String area) {
      // When there are no headers nothing is printed, not even the heading.
      if (!headers.isEmpty()) {
        out.println("["+area+"]");
        for (Map.Entry<String,List<@NonNull String>> entry : headers.entrySet()) {
          @NonNull String key = entry.getKey();
          // A header with several values prints one line per value; for example, two Accept values
          // give two lines that each start with "Accept:".
          for (@NonNull String value : entry.getValue())
            out.printfln("$[#1]:$[#2]",key,value);
        }
        out.println();
      }
    }
  }
