package com.quamera.sso.servletfilter.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper to which the filter adds headers; the added headers are read back through
 * getHeader, getHeaders and getHeaderNames downstream. Header names match ignoring case, and an
 * added header hides a sent one of the same name.
 */
public class MutableHttpServletRequest extends HttpServletRequestWrapper {
	/**
	 * Ordering ignores case, so a lookup with any casing finds an added header, and putHeader
	 * replaces an earlier value under the same name.
	 */
	private final Map<String, String> customHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public MutableHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	public void putHeader(String name, String value) {
		this.customHeaders.put(name, value);
	}

	@Override
	public String getHeader(String name) {
		String value = this.customHeaders.get(name);
		// A null value, such as one put from a missing parameter, falls through to the header that
		// was sent.
		if (value != null) {
			return value;
		}
		return super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		String value = this.customHeaders.get(name);
		if (value != null) {
			// An added header yields exactly one value and hides every sent value with that name.
			return Collections.enumeration(Collections.singletonList(value));
		}
		return super.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		// Added and sent names are merged ignoring case, so each name appears only once. A null
		// enumeration from the container is tolerated.
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		names.addAll(this.customHeaders.keySet());
		Enumeration<String> e = super.getHeaderNames();
		while (e != null && e.hasMoreElements()) {
			names.add(e.nextElement());
		}
		return Collections.enumeration(names);
	}
}
