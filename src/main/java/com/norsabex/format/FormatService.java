/*
 * Contract for listing the content formats and rendering content in one.
 */
package com.norsabex.format;

import java.util.List;

public interface FormatService {
	List<Format> getFormats();
	String formatThis(int format, String content);
}
