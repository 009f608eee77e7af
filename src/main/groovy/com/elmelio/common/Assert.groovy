/*
 * Argument checks: a failed check throws IllegalArgumentException whose message names the
 * argument.
 */
package com.elmelio.common

class Assert {

	static void hasText(String text, String name) {
		if (!StringHelper.hasText(text))
			throw new IllegalArgumentException("$name must have text")
	}

	static void notNull(Object value, String name) {
		if (value == null)
			throw new IllegalArgumentException("$name must not be null")
	}

	// An array or a collection that is null or empty has no elements.
	static void hasElements(Object elements, String name) {
		if (!elements)
			throw new IllegalArgumentException("$name must have elements")
	}
}
