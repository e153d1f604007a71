/*
 * Writes a model as tokens and typed values to a DataOutputStream. writeHeader writes the header
 * line and reader class name, and writeModel brackets the model's own contents. Shapes go through
 * writeShape, so each instance is defined once and referred to by id afterwards. Tokens and
 * strings use writeUTF, numbers use DataOutputStream's fixed-size writers, and nested objects are
 * handed to rawOut.
 */
package org.dallarel.iview.graphic;

import android.graphics.Typeface;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Binary form of the model output. It writes the same token sequence as TextShapeSerializer, each
 * token with writeUTF; values go out with DataOutputStream's typed writers, and arrays of values
 * as a count (-1 for null) followed by the items.
 */
class ShapeSerializer {

	/**
	 * The stream given to the write methods of shapes, layers and the model, and used for nested
	 * objects.
	 */
	RawOutputStream rawOut;
	DataOutputStream dataOut;
	GraphicModel model;
	/**
	 * When null, writeShape skips the before and after hooks.
	 */
	ModelWriter listener;
	/** If set, writeLayers writes only the last layer instead of all the others. */
	boolean lastOnly = false;

	/** A shape's index in this vector is its id, as in TextShapeSerializer. */
	private Vector shapeIds = new Vector();

	ShapeSerializer(RawOutputStream rawOut, DataOutputStream dataOut) {
		this.rawOut = rawOut;
		this.dataOut = dataOut;
	}

	/**
	 * Writes nothing, because the binary form has no line separators.
	 */
	void writeNewline() throws IOException {
	}

	void writeFloat(float v) throws IOException {
		dataOut.writeFloat(v);
	}

	void writeIterator(ShapeIterator itr) throws IOException {
		writeToken("[");
		// A "," token goes only between items, so n items get n-1 separators, and an empty
		// iterator writes just the brackets.
		while (itr.hasNext()) {
			rawOut.write(itr.next());
			if (itr.hasNext())
				writeToken(",");
		}
		writeToken("]");
	}

	void writeModel() throws IOException {
		writeToken("org.dallarel.iview.graphic.GraphicModel");
		writeToken("{");
		// The model writes its own contents through rawOut between the braces.
		model.writeContents(rawOut);
		writeToken("}");
	}

	void writeShape(PersistentShape shape, boolean head) throws IOException {
		// indexOf compares with equals, so a shape already written becomes USE with its earlier
		// id. Example: the first shape is DEF obj_0, meeting it again writes USE obj_0, and the
		// next new shape is DEF obj_1.
		int i = shapeIds.indexOf(shape);
		if (i != -1) {
			writeToken("USE");
			writeToken("obj_" + i);
			return;
		}
		writeToken("DEF");
		writeToken("obj_" + shapeIds.size());
		// The shape is recorded before its contents are written, so a reference back to it from
		// inside those contents becomes USE rather than a second definition.
		shapeIds.add(shape);

		writeToken(shape.getClass().getName());
		writeToken("{");
		// The hooks run only when head is true, and the shape is then cast to ShapeObject. The
		// array, range and enumeration writers pass false, so nested shapes get no hooks.
		if (head && listener != null)
			listener.beforeWriteObject((ShapeObject) shape, model, rawOut);
		shape.write(rawOut);
		if (head && listener != null)
			listener.afterWriteObject((ShapeObject) shape, model, rawOut);
		writeToken("}");
	}

	void writePoint(SimplePoint v) throws IOException {
		dataOut.writeFloat(v.x);
		dataOut.writeFloat(v.y);
	}

	void writeRectangle(SimpleRectangle v) throws IOException {
		dataOut.writeFloat(v.x);
		dataOut.writeFloat(v.y);
		dataOut.writeFloat(v.width);
		dataOut.writeFloat(v.height);
	}

	void writeTransform(Transform2D v) throws IOException {
		dataOut.writeFloat(v.getx11());
		dataOut.writeFloat(v.getx12());
		dataOut.writeFloat(v.getx21());
		dataOut.writeFloat(v.getx22());
		dataOut.writeFloat(v.getx0());
		dataOut.writeFloat(v.gety0());
	}

	void writeInt(int n) throws IOException {
		dataOut.writeInt(n);
	}

	/** Writes the style only; the reader never reads typefaces. */
	void writeTypeface(Typeface font) throws IOException {
		dataOut.writeInt(font.getStyle());
	}

	void writeString(String v) throws IOException {
		dataOut.writeUTF(v);
	}

	void writeShapeEnumeration(Enumeration itr) throws IOException {
		writeToken("[");
		while (itr.hasMoreElements()) {
			// Items go through writeShape with head false, so repeats become USE tokens.
			writeShape((PersistentShape) itr.nextElement(), false);
			if (itr.hasMoreElements())
				writeToken(",");
		}
		writeToken("]");
	}

	void writeShort(short v) throws IOException {
		dataOut.writeShort(v);
	}

	void writeBoolean(boolean v) throws IOException {
		dataOut.writeBoolean(v);
	}

	/** Writes the length of an array, or -1 for null. */
	private void writeCount(Object[] v) throws IOException {
		// writeCount takes Object[], so the primitive-array writers below write their count inline
		// with the same -1 rule.
		dataOut.writeInt(v == null ? -1 : v.length);
	}

	void writeFloatArray(float[] v) throws IOException {
		dataOut.writeInt(v == null ? -1 : v.length);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				dataOut.writeFloat(v[i]);
	}

	void writeObjectArray(ShapeObject[] v) throws IOException {
		// After the count, each element goes through rawOut.write rather than writeShape. A null
		// array writes only -1.
		writeCount(v);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				rawOut.write(v[i]);
	}

	void writeObjectRange(ShapeObject[] v, int f, int t) throws IOException {
		// The range is inclusive: f=2 and t=4 write count 3, then v[2] to v[4].
		dataOut.writeInt(t - f + 1);
		for (int i = f; i <= t; i++)
			rawOut.write(v[i]);
	}

	void writeLayers(GraphicLayer[] v) throws IOException {
		writeToken("Layers");
		writeToken("[");
		// All layers but the last, or only the last when lastOnly is set.
		int from = lastOnly ? v.length - 1 : 0;
		int to = lastOnly ? v.length : v.length - 1;
		for (int i = from; i < to; i++) {
			// Commas go between layers, never before the first one written.
			if (i > from)
				writeToken(",");
			writeToken("com.imobile.iview.graphic.GraphicLayer");
			writeToken("{");
			v[i].write(rawOut);
			writeToken("}");
		}
		writeToken("]");
	}

	void writeShapeArray(PersistentShape[] v) throws IOException {
		writeCount(v);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				writeShape(v[i], false);
	}

	void writeShapeRange(PersistentShape[] v, int f, int t) throws IOException {
		dataOut.writeInt(t - f + 1);
		for (int i = f; i <= t; i++)
			writeShape(v[i], false);
	}

	void writePointArray(SimplePoint[] v) throws IOException {
		writeCount(v);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				writePoint(v[i]);
	}

	void writeRectangleArray(SimpleRectangle[] v) throws IOException {
		writeCount(v);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				writeRectangle(v[i]);
	}

	void writeTransformArray(Transform2D[] v) throws IOException {
		writeCount(v);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				writeTransform(v[i]);
	}

	void writeIntArray(int[] v) throws IOException {
		dataOut.writeInt(v == null ? -1 : v.length);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				dataOut.writeInt(v[i]);
	}

	void writeTypefaceArray(Typeface[] v) throws IOException {
		writeCount(v);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				writeTypeface(v[i]);
	}

	void writeStringArray(String[] v) throws IOException {
		writeCount(v);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				dataOut.writeUTF(v[i]);
	}

	void writeShortArray(short[] v) throws IOException {
		dataOut.writeInt(v == null ? -1 : v.length);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				dataOut.writeShort(v[i]);
	}

	void writeBooleanArray(boolean[] v) throws IOException {
		dataOut.writeInt(v == null ? -1 : v.length);
		if (v != null)
			for (int i = 0; i < v.length; i++)
				dataOut.writeBoolean(v[i]);
	}

	void writeToken(String v) throws IOException {
		dataOut.writeUTF(v);
	}

	/** Writes the first text header line byte by byte, then the reader's class name. */
	void writeHeader() throws IOException {
		// writeBytes keeps the low byte of each char, so the line has one byte per character and,
		// unlike the tokens, no length prefix.
		dataOut.writeBytes("#OpenView Views Java " + String.valueOf(1.0F) + "\n");
		dataOut.writeUTF(listener.readerClassName());
	}
}
