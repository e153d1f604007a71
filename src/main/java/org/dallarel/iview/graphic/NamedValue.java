/*
 * Immutable pair of a name and a string value; writeAll emits them in the form RawInputStream.read
 * turns back into NamedValue objects.
 */
package org.dallarel.iview.graphic;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A string value stored in a GraphicModel under a name.
 */
public class NamedValue {

	private String name;
	private String value;

	public NamedValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Writes each NamedValue of the table as the key "namedValue" with the array {name, value}. A
	 * null table writes nothing.
	 */
	static void writeAll(RawOutputStream stream, Hashtable values) throws IOException {
		if (values == null)
			return;
		// Hashtable enumeration order is unspecified, so values may come out in any order; every
		// element must be a NamedValue or the cast throws.
		for (Enumeration e = values.elements(); e.hasMoreElements();) {
			NamedValue v = (NamedValue) e.nextElement();
			stream.write("namedValue", new String[] { v.getName(), v.getValue() });
		}
	}
}
