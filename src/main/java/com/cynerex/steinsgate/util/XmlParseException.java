/*
 * Checked exception that Plist.load throws for unusable content; its cause is the parser's error,
 * or null for an empty result.
 */
package com.cynerex.steinsgate.util;

/**
 * A plist file whose content could not be parsed.
 */
public class XmlParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
