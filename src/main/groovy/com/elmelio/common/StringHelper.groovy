/*
 * String checks shared by the data managers: text that is null, empty or only white space has no
 * text.
 */
package com.elmelio.common

class StringHelper {

	static boolean hasText(String text) {
		text != null && !text.isBlank()
	}
}
