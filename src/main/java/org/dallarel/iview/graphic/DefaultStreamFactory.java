/*
 * Supplies a plain RawInputStream or RawOutputStream around a model's data stream, adding nothing
 * to them; each call makes a new wrapper.
 */
package org.dallarel.iview.graphic;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The stream factory of a model that has not set its own: plain RawInputStream and
 * RawOutputStream.
 */
class DefaultStreamFactory implements GraphicModelStreamFactory {

	public RawInputStream createInputStream(DataInputStream in) {
		return new RawInputStream(in);
	}

	public RawOutputStream createOutputStream(DataOutputStream out) {
		return new RawOutputStream(out);
	}
}
