/*
 * Default listener that a model's serializer calls around each top-level shape; both hooks write
 * nothing, so the output keeps the plain layout unless a subclass adds keys.
 */
package org.dallarel.iview.graphic;

import java.io.IOException;

/**
 * Listener of a serializer while a model is written. The hooks run around each top-level shape
 * and do nothing here; subclasses may write extra keys in them.
 */
public class ModelWriter {

	/**
	 * Called before a top-level shape writes its contents.
	 */
	public void beforeWriteObject(ShapeObject object, GraphicModel model, RawOutputStream out)
			throws IOException {
	}

	/**
	 * Called after a top-level shape has written its contents.
	 */
	public void afterWriteObject(ShapeObject object, GraphicModel model, RawOutputStream out)
			throws IOException {
	}

	/**
	 * Returns the name of the class that reads the output back, written in the header.
	 */
	public String readerClassName() {
		// Naming RawInputStream here means a plain reader is expected to read the output back.
		return RawInputStream.class.getName();
	}
}
