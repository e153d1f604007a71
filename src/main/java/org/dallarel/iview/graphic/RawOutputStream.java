/*
 * Gives shapes and layers a keyed writing API over one DataOutputStream and hands every token to a
 * serializer: TextShapeSerializer by default, ShapeSerializer once setBinary is called. Each keyed
 * write emits the key, then the value, then a newline, the pairing RawInputStream's readers rely
 * on when they match a key and read its value.
 */
package org.dallarel.iview.graphic;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a GraphicModel, its layers and shapes as keyed values, in the text form by default or in
 * the binary form after setBinary().
 */
public class RawOutputStream {

	private DataOutputStream out;
	private ShapeSerializer serializer;

	public RawOutputStream(DataOutputStream out) {
		this.out = out;
		// Text is the default; the stream is kept so setBinary can build the binary serializer
		// over the same output.
		serializer = new TextShapeSerializer(this, out);
	}

	/**
	 * Switches to the binary form. Call it before anything is written.
	 */
	public void setBinary() {
		// Replaces the text serializer outright, and nothing it held carries over, so the whole
		// stream must be in one form.
		serializer = new ShapeSerializer(this, out);
	}

	/**
	 * Writes the header and the whole model.
	 */
	public void write(GraphicModel model) throws IOException {
		serializer.model = model;
		// The model's own createModelWriter supplies the listener whose hooks run around each
		// top-level shape, so a model can add keys without a serializer subclass.
		serializer.listener = model.createModelWriter();
		serializer.writeHeader();
		serializer.writeModel();
	}

	/**
	 * Writes a shape in full, or a reference to it if it was written before.
	 */
	public void write(ShapeObject object) throws IOException {
		// RawInputStream reads a repeated shape back as USE of its earlier id and returns the same
		// object.
		serializer.writeShape(object, true);
	}

	/**
	 * Writes the layer blocks of a model.
	 */
	public void writeLayers(GraphicLayer[] layers) throws IOException {
		serializer.writeLayers(layers);
	}

	/**
	 * Flushes the underlying stream.
	 */
	public void flush() throws IOException {
		out.flush();
	}

	/** Writes an int under a key. */
	public void write(String key, int value) throws IOException {
		serializer.writeToken(key);
		serializer.writeInt(value);
		serializer.writeNewline();
	}

	/** Writes a float under a key. */
	public void write(String key, float value) throws IOException {
		serializer.writeToken(key);
		serializer.writeFloat(value);
		serializer.writeNewline();
	}

	/** Writes a boolean under a key. */
	public void write(String key, boolean value) throws IOException {
		serializer.writeToken(key);
		serializer.writeBoolean(value);
		serializer.writeNewline();
	}

	/** Writes a string under a key. */
	public void write(String key, String value) throws IOException {
		serializer.writeToken(key);
		serializer.writeString(value);
		serializer.writeNewline();
	}

	/** Writes a point under a key. */
	public void write(String key, SimplePoint value) throws IOException {
		serializer.writeToken(key);
		serializer.writePoint(value);
		serializer.writeNewline();
	}

	/** Writes a float array under a key. */
	public void write(String key, float[] value) throws IOException {
		serializer.writeToken(key);
		serializer.writeFloatArray(value);
		serializer.writeNewline();
	}

	/** Writes a string array under a key. */
	public void write(String key, String[] value) throws IOException {
		serializer.writeToken(key);
		serializer.writeStringArray(value);
		serializer.writeNewline();
	}

	/** Writes the shapes of an iterator under a key. */
	public void write(String key, ShapeIterator value) throws IOException {
		serializer.writeToken(key);
		serializer.writeIterator(value);
		serializer.writeNewline();
	}
}
