package com.weldevex.php.debug.core.communication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a flat JSON object. Values are put raw (already JSON), so strings must go through
 * {@link #quote(String)} first; the keys keep their insertion order.
 */
public class JSONDescriptor {

	private Map<String, String> values = new LinkedHashMap<String, String>();

	public void put(String key, String rawValue) {
		values.put(key, rawValue);
	}

	/**
	 * Returns the JSON string literal of the given text, e.g. <code>a"b</code> gives
	 * <code>"a\"b"</code>; null gives <code>null</code>.
	 */
	public static String quote(String text) {
		if (text == null) {
			return "null"; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"':
			case '\\':
				sb.append('\\').append(c);
				break;
			case '\n':
				sb.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				sb.append("\\r"); //$NON-NLS-1$
				break;
			case '\t':
				sb.append("\\t"); //$NON-NLS-1$
				break;
			case '\b':
				sb.append("\\b"); //$NON-NLS-1$
				break;
			case '\f':
				sb.append("\\f"); //$NON-NLS-1$
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * Returns the object, e.g. <code>{"debug_host":"h","debug_port":10137}</code>.
	 */
	public String getString() {
		StringBuilder sb = new StringBuilder("{"); //$NON-NLS-1$
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(quote(entry.getKey())).append(':').append(entry.getValue());
		}
		return sb.append('}').toString();
	}
}
