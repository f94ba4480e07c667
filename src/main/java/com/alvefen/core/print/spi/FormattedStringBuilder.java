/*
 * Lays out text as side-by-side columns grouped into numbered areas, then renders them row by row.
 * Columns are added directly or through write, which walks a parsed format string and lets
 * handleCommand turn each part's value and options into a decorated column placed in an area. The
 * TreeMap keeps areas in ascending key order, so toString emits prefix-area, content-area and
 * suffix-area columns from left to right whatever order they were added in. The registered type
 * converts a builder to its rendered string, and a plain string into a builder holding that string
 * as content.
 */
package com.alvefen.core.print.spi;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.TreeMap;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FormattedStringBuilder
implements Typed<SimpleJavaType<FormattedStringBuilder>> {
	/**
	 * Conversion from a string uses a two-space tab, so tab characters in the string become two
	 * spaces when the column splits its text.
	 */
	public static final @NonNull
	SimpleJavaType<FormattedStringBuilder> type = SimpleJavaType.builder(
			FormattedStringBuilder.class,
			Types.javaObject)
			.convertsTo((c,k,v) -> v.toString())
			.convertsFrom((c,k,v)-> {
				@NonNull FormattedStringBuilder cb = new FormattedStringBuilder("  ");
				cb.addContent(v);
				return cb;
			}, Types.string)
			.register();
	
	/**
	 * The base indexes are 1000 apart, so the handleCommand offsets of up to two either way (for
	 * example prefix- at 999, content++ at 2002) keep every prefix area before every content area
	 * and every content area before every suffix area.
	 */
	public static final @NonNull Integer PREFIX_AREA_IDX = 1000;
	public static final @NonNull Integer CONTENT_AREA_IDX = 2000;
	public static final @NonNull Integer SUFFIX_AREA_IDX = 3000;
	
	/**
	 * The key is the area index and the value holds that area's columns in insertion order;
	 * allColumns and toString rely on the sorted key order.
	 */
	private final @NonNull TreeMap<Integer, LinkedList<FormattedStringColumn>> areas = new TreeMap<>();
	/**
	 * Replacement text for each tab character, passed to every column this builder creates.
	 */
	private final @NonNull String tab;
	
	public FormattedStringBuilder(@NonNull String tab) {
		this.tab = tab;
	}
	
	public void clear() {
		areas.clear();
	}
	
	/**
	 * Flattens all areas into one new list in ascending area order; the column objects themselves
	 * are not copied.
	 */
	private @NonNull LinkedList<FormattedStringColumn> allColumns() {
		LinkedList<FormattedStringColumn> columns = new LinkedList<>();
		for (LinkedList<FormattedStringColumn> area : areas.values())
			columns.addAll(area);
		
		return columns;
	}

	/**
	 * Creates and stores an empty list on first use, so a lookup alone leaves an empty area
	 * behind; hasText, hasPrefix, hasContent and isEmpty therefore test for emptiness rather than
	 * presence.
	 */
	private @NonNull LinkedList<FormattedStringColumn> area(@NonNull Integer areaIdx) {
		@NonNull LinkedList<FormattedStringColumn> area = areas.get(areaIdx);
		if (area == null)
			areas.put(areaIdx, area = new LinkedList<FormattedStringColumn>());
		return area;
	}
	
	public boolean hasText(int areaIdx) {
		LinkedList<FormattedStringColumn> area = areas.get(areaIdx);
		return area != null && !area.isEmpty();
	}
	
	public void add(@NonNull Integer areaIdx, @Nullable String text) {
		add(areaIdx, 0, null, null, null, null, text);
	}
	
	/**
	 * size is the fixed column width, and 0 makes the column as wide as its longest line; null
	 * decoration strings become empty in the column.
	 */
	public void add(@NonNull Integer areaIdx, int size, @Nullable String beforeAny, @Nullable String beforeNonNull, @Nullable String afterAny, @Nullable String afterNonNull, @Nullable String text) {
		area(areaIdx).add(
			new FormattedStringColumn(tab, size, beforeAny, beforeNonNull, afterAny, afterNonNull)
				.setText(text)
		);
	}
	
	public void addPrefix(@Nullable String text) {
		add(PREFIX_AREA_IDX, 0, null, null, null, null, text);
	}
	public void addPrefix(int size, @Nullable String beforeAny, @Nullable String beforeNonNull, @Nullable String afterAny, @Nullable String afterNonNull, @Nullable String text) {
		add(PREFIX_AREA_IDX, size, beforeAny, beforeNonNull, afterAny, afterNonNull, text);
	}
	public void addSuffix(@Nullable String text) {
		add(SUFFIX_AREA_IDX, 0, null, null, null, null, text);
	}
	public void addSuffix(int size, @Nullable String beforeAny, @Nullable String beforeNonNull, @Nullable String afterAny, @Nullable String afterNonNull, @Nullable String text) {
		add(SUFFIX_AREA_IDX, size, beforeAny, beforeNonNull, afterAny, afterNonNull, text);
	}
	/**
	 * Appends the other builder's columns to the matching areas of this one, so the same column
	 * objects end up referenced by both builders.
	 */
	public void addAll(@NonNull FormattedStringBuilder buffer) {
		for (Map.Entry<Integer, LinkedList<FormattedStringColumn>> entry : buffer.areas.entrySet())
			area(entry.getKey()).addAll(entry.getValue());
	}
	
	public void addContent(@Nullable String text) {
		add(CONTENT_AREA_IDX, 0, null, null, null, null, text);
	}
	public void addContent(int size, @Nullable String beforeAny, @Nullable String beforeNonNull, @Nullable String afterAny, @Nullable String afterNonNull, @Nullable String text) {
		add(CONTENT_AREA_IDX, size, beforeAny, beforeNonNull, afterAny, afterNonNull, text);
	}

	/**
	 * Moves every column, in rendering order, into the single prefix area and drops any offset
	 * areas; the left-to-right output stays the same.
	 */
	public @NonNull  FormattedStringBuilder shiftAllToPrefix() {
		LinkedList<FormattedStringColumn> columns = allColumns();
		areas.clear();;
		areas.put(PREFIX_AREA_IDX, columns);
		return this;
	}
	
	public @NonNull FormattedStringBuilder shiftAllToContent() {
		LinkedList<FormattedStringColumn> columns = allColumns();
		areas.clear();;
		areas.put(CONTENT_AREA_IDX, columns);
		return this;
	}
	
	/**
	 * Same merge as addAll, but returns this for chaining.
	 */
	public @NonNull FormattedStringBuilder concat(@NonNull FormattedStringBuilder other) {
		for (Map.Entry<Integer, LinkedList<FormattedStringColumn>> entry : other.areas.entrySet())
			area(entry.getKey()).addAll(entry.getValue());;
		return this;
	}
	
	/**
	 * The number of rendered rows is the largest row count of any column, and 0 when there are no
	 * columns.
	 */
	public @NonNegative int getLineCount() {
		int maxLines = 0;
		
		for (FormattedStringColumn c : allColumns()) {
			maxLines = Math.max(maxLines, c.getRowCount());
		}
		
		return maxLines;
	}
	
	public void write(@NonNull ActorContext ctx, @NonNull PropertyReader propertyReader, @NonNull String formatString) {
		write(ctx, propertyReader, Collections.emptyMap(), formatString);
	}
	
	/**
	 * Each format string part yields a value, resolved against the context, the properties and
	 * valueMap, plus an option map; each part becomes exactly one column through handleCommand.
	 */
	public void write(@NonNull ActorContext ctx, @NonNull PropertyReader propertyReader, @NonNull Map<MultiPartName, ?> valueMap, @NonNull String formatString) throws TypeConversionException {
		for (FormatStringPart part : new FormatString(formatString)) {
			@Nullable Object value = part.getValue(ctx, propertyReader, valueMap);
			handleCommand(ctx, value, propertyReader, part.getOptionMap());
		}
	}
	
	// Applies each format option to the value, then adds the resulting column to the selected area.
	protected void handleCommand(
			@NonNull ActorContext ctx,
			@Nullable Object varValue,
			@NonNull PropertyReader propertyReader,
			@NonNull Map<@NonNull String,@Nullable Object> options) {
		// The decoration pieces are joined into strings only after all options are processed, so
		// the order pieces are added in is the order they are printed in.
		LinkedList<Object> beforeAny = new LinkedList<Object>();
		LinkedList<Object> afterAny = new LinkedList<Object>();
		LinkedList<Object> beforeNonNull = new LinkedList<Object>();
		LinkedList<Object> afterNonNull = new LinkedList<Object>();

		// Columns go to the content area unless a location option picks another; when several are
		// given, the last one processed wins.
		@NonNull LinkedList<FormattedStringColumn> location = area(CONTENT_AREA_IDX);
		@Nullable String strValue = null;
		// size stays 0, so the resulting column is as wide as its widest line.
		int size = 0;
		// Set when a style, fg or bg lookup succeeds, so a reset sequence can close the decorated
		// text.
		boolean doReset = false;
		try {
			// Options apply in the map's iteration order; hex or dateFormat processed after
			// linePosition or a non-string style find a null value and throw. Keys not matched by
			// the switch are ignored.
			for (Map.Entry<@NonNull String,@Nullable Object> option : options.entrySet()) {
				@NonNull String optionKey = option.getKey();
				@Nullable Object optionValue = option.getValue();
				switch (optionKey) {
				case "linePosition": {
					if (varValue == null)
						throw new NoSuchElementException("linePosition value");
					// The value becomes decoration text on the chosen side instead of column
					// content, which is why varValue is cleared below and the column ends up with
					// no row text.
					switch (CommonUtil.asNonNull("linePositionValue",optionValue).toString()) {
						case "beforeAny":
							beforeAny.addLast(Types.string.convert(ctx, varValue));
							break;
						case "beforeNonNull":
							beforeNonNull.addLast(Types.string.convert(ctx, varValue));
							break;
						case "afterAny":
							afterAny.addLast(Types.string.convert(ctx, varValue));
						break;
						case "afterNonNull":
							afterNonNull.addLast(Types.string.convert(ctx, varValue));
							break;
						default:
							throw new IllegalArgumentException("Expecting {beforeAny,beforeNonNull,afterAny,afterNonNull}, not \""
									+ optionValue +"\"");
				
					}
					varValue = null;
					break;
			
				}
				case "style":
				{
					// A string option names a Writer.style property, and an unknown name is
					// skipped silently; any other option value means the part's value itself is
					// used as the style text.
					if (optionValue instanceof String) {
						@Nullable Object style = propertyReader.tryGetRawProperty(ctx, new MultiPartName("Writer","style",CommonUtil.asNonNull(optionValue).toString()));
						if (style != null) {
							beforeAny.addLast(style);
							doReset = true;
						}
						break;						
					} else {
						if (varValue == null)
							throw new NoSuchElementException("style value");
						beforeAny.addLast(Types.string.convert(ctx, varValue));
						varValue = null;
						break;
					}
				}
				case "fg":
				{
					// fg and bg look up Writer.fg or Writer.bg with the option as the last name
					// part, and add nothing when the property is missing.
					Object fg = propertyReader.tryGetRawProperty(ctx, new MultiPartName("Writer","fg",CommonUtil.asNonNull(optionValue).toString()));
					if (fg != null) {
						beforeAny.addLast(fg);
						doReset = true;
					}
					break;
				}
				case "bg":
				{
					Object bg = propertyReader.tryGetRawProperty(ctx, new MultiPartName("Writer","bg",CommonUtil.asNonNull(optionValue).toString()));
					if (bg != null) {
						beforeAny.addLast(bg);
						doReset = true;
					}
					break;
				}
				case "hex":
				{
					if (varValue == null)
						throw new NoSuchElementException("hex value");
					// The value is converted to bytes and rendered as hex text wrapped in x'...'.
					varValue = "x'" + StringUtil.toHexString(Types.javaByteArray.convert(ctx, varValue)) + "'";
					break;
				}
				case "dateFormat":
				{
					if (varValue == null)
						throw new NoSuchElementException("dateFormat");
					SimpleDateFormat df = new SimpleDateFormat(CommonUtil.asNonNull(optionValue).toString());
					
					// The pattern formats in the time zone from local.tz, falling back to UTC when
					// that property is unset.
					TimeZone tz = propertyReader.getProperty(ctx, MultiPartName.valueOf("local.tz"), Types.timeZone, "UTC");
					df.setTimeZone(tz);
					varValue = df.format(Types.date.convert(ctx, varValue));
					break;
				}
				case "sides":
				{
					if (optionValue == null)
						throw new NoSuchElementException("sides" + " value");
					// addFirst and addLast make the sides text the outermost decoration on both
					// ends: with style S and sides "|", the row prints "|", S, the text, the
					// reset, then "|", in either option order.
					beforeAny.addFirst(optionValue);
					afterAny.addLast(optionValue);
					break;	
				}
				case "prefix":
				{
					location = area(PREFIX_AREA_IDX);
					break;	
				}
				case "prefix+":
				{
					// Offset areas let a part sit just beside the base area's columns, e.g.
					// prefix+ (1001) renders after prefix (1000) but before content (2000).
					location = area(PREFIX_AREA_IDX+1);
					break;	
				}
				case "prefix++":
				{
					location = area(PREFIX_AREA_IDX+2);
					break;	
				}
				case "prefix-":
				{
					location = area(PREFIX_AREA_IDX-1);
					break;	
				}
				case "prefix--":
				{
					location = area(PREFIX_AREA_IDX-2);
					break;	
				}
				case "suffix":
				{
					location = area(SUFFIX_AREA_IDX);
					break;	
				}
				case "suffix+":
				{
					location = area(SUFFIX_AREA_IDX+1);
					break;	
				}
				case "suffix++":
				{
					location = area(SUFFIX_AREA_IDX+2);
					break;	
				}
				case "suffix-":
				{
					location = area(SUFFIX_AREA_IDX-1);
					break;	
				}
				case "suffix--":
				{
					location = area(SUFFIX_AREA_IDX-2);
					break;	
				}
				case "content":
				{
					location = area(CONTENT_AREA_IDX);
					break;	
				}
				case "content+":
				{
					location = area(CONTENT_AREA_IDX+1);
					break;	
				}
				case "content++":
				{
					location = area(CONTENT_AREA_IDX+2);
					break;	
				}
				case "content-":
				{
					location = area(CONTENT_AREA_IDX-1);
					break;	
				}
				case "content--":
				{
					location = area(CONTENT_AREA_IDX-2);
					break;	
				}
				}
			}
			
			if (doReset) {
				// The reset goes first in afterAny so it directly follows the text, inside any
				// sides text.
				@Nullable Object reset = propertyReader.tryGetRawProperty(ctx, new MultiPartName("Writer","style","reset"));
				if (reset != null)
					afterAny.addFirst(reset);
			}

			// Falls back to toString when the value cannot be converted to a string.
			if (varValue != null) {
				strValue = Types.string.tryConvert(ctx, varValue);
				if (strValue == null)
					strValue = varValue.toString();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		
		FormattedStringColumn col = new FormattedStringColumn(tab, size, toString(beforeAny), toString(beforeNonNull), toString(afterAny), toString(afterNonNull))
				.setText(strValue);
		location.add(col);
	}
	
	 /**
	  * Null entries are skipped, and an empty list gives an empty decoration.
	  */
	 private static @NonNull String toString(@NonNull Collection<@Nullable Object> values) {
		@NonNull StringBuilder sb = new StringBuilder();
		for (@Nullable Object str : values)
			if (null != str)
				sb.append(str.toString());
		return sb.toString();
	}

	@Override
	public @NonNull String toString() {
		@NonNull StringBuilder sb = new StringBuilder();
		int lines = getLineCount();
		// Lines are joined with a newline and none after the last; a column with fewer rows
		// supplies blank padding for the missing lines, keeping later columns aligned.
		for (int line = 0; line < lines; line++) {
			if (line != 0)
				sb.append("\n");
			for (FormattedStringColumn c : allColumns()) {
				sb.append(c.getRow(line));
			}
		}
		
		return sb.toString();
	}

	/**
	 * True when no area holds a column, even if empty areas were created by lookups.
	 */
	public boolean isEmpty() {
		for (LinkedList<FormattedStringColumn> area : areas.values()) {
			if (!area.isEmpty())
				return false;
		}
		return true;
	}

	public boolean hasPrefix() {
		@Nullable LinkedList<FormattedStringColumn> area = areas.get(PREFIX_AREA_IDX);
		return area != null && !area.isEmpty();
	}
	
	public boolean hasContent() {
		@Nullable LinkedList<FormattedStringColumn> area = areas.get(CONTENT_AREA_IDX);
		return area != null && !area.isEmpty();
	}

	@Override
	public @NonNull SimpleJavaType<FormattedStringBuilder> type() {
		return type;
	}
}
