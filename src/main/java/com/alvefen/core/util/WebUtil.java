package com.alvefen.core.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Web time is RFC 3339 text in UTC, for example "2024-05-01T12:30:00Z"; fractions of a second
 * appear only when present.
 */
public final class WebUtil {
	public static final @NonNull ZoneId utcId = ZoneOffset.UTC;
	public static final @NonNull DateTimeFormatter ymdhms = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	/** The compact form of AWS request dates, for example "20240501T123000Z". */
	public static final @NonNull DateTimeFormatter dateTimeShortFormat = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

	private WebUtil() {
	}

	public static @NonNull String toWebTime(@NonNull Instant instant) {
		return DateTimeFormatter.ISO_INSTANT.format(instant);
	}

	public static @NonNull String toWebTime(@NonNull Date date) {
		return toWebTime(date.toInstant());
	}

	/**
	 * Reads web time; an offset other than Z is taken into account.
	 */
	public static @NonNull Date toDate(@NonNull String webTime) {
		return Date.from(OffsetDateTime.parse(webTime.trim()).toInstant());
	}

	/**
	 * Percent-encodes all but the unreserved characters of RFC 3986, so a space becomes %20.
	 */
	public static @NonNull String urlEncode(@NonNull String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8)
				.replace("+", "%20")
				.replace("*", "%2A")
				.replace("%7E", "~");
	}

	/**
	 * A plus also decodes to a space, as in form data.
	 */
	public static @NonNull String urlDecode(@NonNull String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Escapes text for XML or HTML content and quoted attribute values.
	 */
	public static @NonNull String toHTML(@NonNull String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static @NonNull String htmlEncode(@NonNull String text) {
		return toHTML(text);
	}

	/**
	 * Decodes the five named entities and numeric ones (&#38; and &#x26;); anything else stays.
	 */
	public static @NonNull String htmlDecode(@NonNull String text) {
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = c == '&' ? text.indexOf(';', i) : -1;
			if (end > i) {
				String entity = text.substring(i + 1, end);
				int cp = decodeEntity(entity);
				if (cp >= 0) {
					sb.appendCodePoint(cp);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static int decodeEntity(@NonNull String entity) {
		switch (entity) {
		case "amp": return '&';
		case "lt": return '<';
		case "gt": return '>';
		case "quot": return '"';
		case "apos": return '\'';
		}
		int cp = -1;
		try {
			if (entity.startsWith("#x") || entity.startsWith("#X"))
				cp = Integer.parseInt(entity.substring(2), 16);
			else if (entity.startsWith("#"))
				cp = Integer.parseInt(entity.substring(1));
		} catch (NumberFormatException e) {
			// not a numeric entity: left as it is
		}
		return cp <= Character.MAX_CODE_POINT ? cp : -1;
	}
}
