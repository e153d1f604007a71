package org.dallarel.iview.graphic;

import java.io.IOException;

/**
 * A shape that can write itself to a RawOutputStream. A persistent shape class also has a public
 * constructor taking a RawInputStream, through which it is read back.
 */
public interface PersistentShape {

	/**
	 * Writes the shape's keys and values to the stream.
	 */
	void write(RawOutputStream out) throws IOException;
}
