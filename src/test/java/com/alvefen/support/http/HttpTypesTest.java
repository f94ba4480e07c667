/*
 * Unit checks for the HTTP value types: header maps, status codes, methods and protocols. The
 * header test mixes typed HttpHeaderKey access and raw names on one MutableHttpHeaderMap. It shows
 * that the mutable map matches names by exact case, while its immutable copy does not. The second
 * test covers the valueOf lookups and the standard and non-standard values they return.
 */
package com.alvefen.support.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.support.http.HttpMethod.NonStandardHttpMethod;
import com.alvefen.support.http.HttpMethod.StandardHttpMethod;
import com.alvefen.support.http.HttpProtocol.StandardHttpProtocol;
import com.alvefen.support.http.HttpStatus.StandardHttpStatus;
import com.alvefen.support.http.header.HttpHeaderKey;
import com.alvefen.support.http.header.MutableHttpHeaderMap;

import java.util.List;

import org.junit.jupiter.api.Test;

class HttpTypesTest {

	@Test
	void headersTypedRawAndCaseInsensitiveCopy() {
		// The typed key stores the Long 42 so that it reads back raw as "42". addHeader appends,
		// so Accept holds two values in insertion order.
		MutableHttpHeaderMap m = new MutableHttpHeaderMap().setHeader(HttpHeaderKey.contentLength, 42L)
				.addHeader("Accept", "text/html").addHeader("Accept", "application/json");
		assertEquals("42", m.getRawHeader("Content-Length"));
		assertEquals(42L, m.getHeader(HttpHeaderKey.contentLength));
		assertEquals(List.of("text/html", "application/json"), m.getRawHeaders(HttpHeaderKey.accept));
		// The map was filled under "Accept", so the lower-case lookup finds nothing in the mutable
		// map.
		assertNull(m.tryGetRawHeader("accept"));
		// The immutable copy matches "accept" regardless of case and returns the first of the two
		// Accept values.
		assertEquals("text/html", m.toImutableHttpHeaderMap().tryGetRawHeader("accept"));
		// getRawHeader throws for an absent name, where tryGetRawHeader returns null.
		assertThrows(RuntimeException.class, () -> m.getRawHeader("X-None"));
		// setHeader replaces the earlier 42 instead of adding a second value, leaving the single
		// raw value "7".
		m.setHeader(HttpHeaderKey.contentLength, 7L);
		assertEquals(List.of("7"), m.getRawHeaders("Content-Length"));
		// a blank value reads as no value, not as a number that fails to parse
		assertNull(new MutableHttpHeaderMap().addHeader("Content-Length", "").tryGetHeader(HttpHeaderKey.contentLength));
	}

	@Test
	void statusMethodAndProtocol() {
		// 404 resolves to the NOT_FOUND constant in the client-error class, which is not a
		// success.
		HttpStatus notFound = HttpStatus.valueOf((short) 404);
		assertEquals(StandardHttpStatus.NOT_FOUND, notFound);
		assertEquals(HttpStatusClass.clientError, notFound.statusClass());
		assertFalse(notFound.success());
		// 304 counts as success here. 299, which has no named constant in these checks, still gets
		// the success class.
		assertTrue(HttpStatus.valueOf((short) 304).success());
		assertEquals(HttpStatusClass.success, HttpStatus.valueOf((short) 299).statusClass());

		// Method names are matched regardless of case. An unknown name becomes a
		// NonStandardHttpMethod that equals one built from the upper-case name.
		assertEquals(StandardHttpMethod.GET, HttpMethod.valueOf("get"));
		assertEquals(new NonStandardHttpMethod("PROPFIND"), HttpMethod.valueOf("propfind"));

		// Protocol lookup also ignores case, and https reports port 443.
		assertEquals(StandardHttpProtocol.https, HttpProtocol.valueOf("HTTPS"));
		assertEquals(443, HttpProtocol.valueOf("HTTPS").standardPortNumber());
	}
}
