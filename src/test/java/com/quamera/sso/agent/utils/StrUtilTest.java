/*
 * Checks that StrUtil treats a zero-length array as empty, and how splitRC splits on delimiters of
 * one or more characters.
 */
package com.quamera.sso.agent.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StrUtilTest {

	@Test
	void anArrayOfLengthZeroIsEmpty() {
		assertFalse(StrUtil.isNotEmpty(new String[0]));
		assertTrue(StrUtil.isNullOrEmpty(new String[0]));
	}

	@Test
	void splitRCKeepsAFieldWithoutDelimiterAndSkipsTheWholeDelimiter() {
		assertArrayEquals(new String[] { "abc" }, StrUtil.splitRC("abc", "|"));
		// Adjacent delimiters leave an empty field between them, and a two-character delimiter is
		// consumed whole.
		assertArrayEquals(new String[] { "a", "", "b" }, StrUtil.splitRC("a||b", "|"));
		assertArrayEquals(new String[] { "a", "b" }, StrUtil.splitRC("a::b", "::"));
	}
}
