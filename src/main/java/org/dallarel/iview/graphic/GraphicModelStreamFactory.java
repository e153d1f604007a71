package org.dallarel.iview.graphic;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Makes the streams through which a GraphicModel is read and written.
 */
public interface GraphicModelStreamFactory {

	/**
	 * Returns a RawInputStream reading from the given data stream.
	 */
	RawInputStream createInputStream(DataInputStream in);

	/**
	 * Returns a RawOutputStream writing to the given data stream.
	 */
	RawOutputStream createOutputStream(DataOutputStream out);
}
