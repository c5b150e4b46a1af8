/*
 * Loads a property list into plain Java objects in two steps. load checks the file and has
 * dd-plist parse it, then toJava walks the parsed tree recursively, with toList handling arrays
 * and sets. A missing path surfaces as FileNotFoundException, a read failure as IOException, and
 * content that dd-plist rejects, or that parses to nothing, as XmlParseException.
 */
package com.cynerex.steinsgate.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a property list file (XML, binary or ASCII; parsed by dd-plist) into plain Java objects:
 * dict as HashMap&lt;String, Object&gt;, array and set as ArrayList&lt;Object&gt;, string as String,
 * integer as Integer (Long when it does not fit), real as Double, true/false as Boolean, data as
 * byte[] and date as java.util.Date.
 */
public class Plist {

	public static Object load(String path) throws XmlParseException, IOException {
		File file = new File(path);
		if (!file.isFile()) {
			// A directory or a missing path fails here, before the parser is tried.
			throw new FileNotFoundException(path);
		}
		NSObject root;
		try {
			root = PropertyListParser.parse(file);
		} catch (IOException e) {
			// I/O errors pass through unchanged, so callers can tell a read failure from bad
			// content. Any other parser error becomes an XmlParseException.
			throw e;
		} catch (Exception e) {
			throw new XmlParseException("Cannot parse plist " + path, e);
		}
		if (root == null) {
			throw new XmlParseException("Empty plist " + path, null);
		}
		return toJava(root);
	}

	private static Object toJava(NSObject obj) {
		if (obj instanceof NSDictionary) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) obj).entrySet()) {
				Object value = toJava(entry.getValue());
				// A value of a type not handled below maps to null, and its key is left out of the
				// map, unlike an array item.
				if (value != null) {
					map.put(entry.getKey(), value);
				}
			}
			return map;
		}
		if (obj instanceof NSArray) {
			return toList(((NSArray) obj).getArray());
		}
		if (obj instanceof NSSet) {
			return toList(((NSSet) obj).allObjects());
		}
		if (obj instanceof NSString) {
			return ((NSString) obj).getContent();
		}
		if (obj instanceof NSNumber) {
			NSNumber num = (NSNumber) obj;
			if (num.isBoolean()) {
				return Boolean.valueOf(num.boolValue());
			}
			if (num.isInteger()) {
				long value = num.longValue();
				// Example: 42 becomes Integer 42, while 3000000000 is past Integer.MAX_VALUE and
				// stays a Long.
				if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
					return Integer.valueOf((int) value);
				}
				return Long.valueOf(value);
			}
			return Double.valueOf(num.doubleValue());
		}
		if (obj instanceof NSData) {
			return ((NSData) obj).bytes();
		}
		if (obj instanceof NSDate) {
			return ((NSDate) obj).getDate();
		}
		// Any other node type maps to null.
		return null;
	}

	private static ArrayList<Object> toList(NSObject[] items) {
		ArrayList<Object> list = new ArrayList<Object>(items.length);
		for (NSObject item : items) {
			// Kept even when null, so indexes stay those of the file.
			list.add(toJava(item));
		}
		return list;
	}
}
