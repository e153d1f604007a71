/*
 * Writes a graphic model as indented text, with one method per kind of value, each emitting a
 * literal, a bracketed list or a braced object body. Nested objects are written through rawOut and
 * through the model's, shape's or layer's own write methods. List and body writers raise
 * indentLevel so that writeNewline indents their contents one step deeper, and they lower it again
 * before the closing mark. Shapes and typefaces are numbered in the order they are first written:
 * the first occurrence is written in full after a DEF label, and each later one becomes a USE
 * reference; these numbers are kept for the serializer's whole lifetime.
 */
package org.dallarel.iview.graphic;

import android.graphics.Typeface;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

final class TextShapeSerializer extends ShapeSerializer {

	private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Current nesting depth; writeNewline writes two spaces per level after each line break.
	 */
	private int indentLevel = 0;
	/**
	 * Shapes already written. A shape's position here is the number in its obj_ label, and the
	 * vector is never cleared, so a shape met again later in the same serializer is written as a
	 * USE reference.
	 */
	private Vector shapeIds;
	/**
	 * Typefaces already written, numbered for font_ labels in the same way as shapeIds.
	 */
	private Vector typefaceIds;


	TextShapeSerializer(RawOutputStream output, DataOutputStream data) {
		super(output, data);
		shapeIds = new Vector();
		typefaceIds = new Vector();
	}

	@Override
	final void writeNewline() throws IOException {
		dataOut.writeChars("\n");
		for (int i = 0; i < indentLevel; i++)
			dataOut.writeChars("  ");
	}

	/**
	 * Only the low four bits are kept, so callers can pass a shifted char without masking; for
	 * 0x00E9, ch >> 4 is 0xE and gives 'E'.
	 */
	private static final char toHexDigit(int n) {
		return HEX_DIGITS[n & 0xF];
	}

	@Override
	final void writeFloat(float v) throws IOException {
		dataOut.writeChars(String.valueOf(v));
	}

	private void writeFloatValue(float v) throws IOException {
		dataOut.writeChars(String.valueOf(v));
	}

	@Override
	final void writeIterator(ShapeIterator itr) throws IOException {
		dataOut.writeChars("[ ");
		indentLevel++;
		while (itr.hasNext()) {
			rawOut.write(itr.next());
			if (itr.hasNext())
				dataOut.writeChars(" , ");
			writeNewline();
		}
		// The separator goes before the newline and is omitted after the last element. Depth is
		// lowered before the final newline so the closing bracket lines up with the enclosing
		// level.
		indentLevel--;
		writeNewline();
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeModel() throws IOException {
		// Depth is reset so the model body starts at column zero, whatever an earlier write left
		// behind.
		indentLevel = 0;

		dataOut.writeChars("org.dallarel.iview.graphic.GraphicModel {");
		indentLevel++;

		writeNewline();
		model.writeContents(rawOut);

		indentLevel--;
		dataOut.writeByte('}');
	}

	@Override
	final void writeShape(PersistentShape shape, boolean head) throws IOException {
		int i = shapeIds.indexOf(shape);

		// Vector.indexOf matches by equals. Writing shapes A, B, A yields "DEF obj_0", "DEF
		// obj_1", then "USE obj_0" with no body.
		if (i != -1) {
			dataOut.writeChars("USE obj_" + i);
			return;
		} else {
			dataOut.writeChars("DEF obj_" + shapeIds.size() + " ");
			shapeIds.add(shape);
		}

		dataOut.writeChars(shape.getClass().getName());
		dataOut.writeChars(" { ");
		indentLevel++;
		writeNewline();

		// Only a top-level call (head true) notifies the listener. Shapes reached through
		// enumerations and arrays pass false, so the hooks bracket only the outer shape.
		if (head && listener != null)
			listener.beforeWriteObject((ShapeObject)shape, model, rawOut);

		shape.write(rawOut);

		if (head && listener != null)
			listener.afterWriteObject((ShapeObject)shape, model, rawOut);

		indentLevel--;
		dataOut.writeChars(" }");
	}

	@Override
	final void writePoint(SimplePoint v) throws IOException {
		writeFloatValue(v.x);
		dataOut.writeByte(' ');
		writeFloatValue(v.y);
	}

	@Override
	final void writeRectangle(SimpleRectangle v) throws IOException {
		writeFloatValue(v.x);
		dataOut.writeByte(' ');
		writeFloatValue(v.y);
		dataOut.writeByte(' ');
		writeFloatValue(v.width);
		dataOut.writeByte(' ');
		writeFloatValue(v.height);
	}

	@Override
	final void writeTransform(Transform2D v) throws IOException {
		// Transform values are written in the order x11 x12 x21 x22 x0 y0, separated by single
		// spaces.
		writeFloat(v.getx11());
		dataOut.writeByte(' ');
		writeFloat(v.getx12());
		dataOut.writeByte(' ');
		writeFloat(v.getx21());
		dataOut.writeByte(' ');
		writeFloat(v.getx22());
		dataOut.writeByte(' ');
		writeFloat(v.getx0());
		dataOut.writeByte(' ');
		writeFloat(v.gety0());
	}

	/**
	 * Unlike writeShort and writeFloat, this appends a trailing space after the number.
	 */
	@Override
	final void writeInt(int n) throws IOException {
		dataOut.writeChars(String.valueOf(n));
		dataOut.writeByte(' ');
	}

	@Override
	final void writeTypeface(Typeface font) throws IOException {
		int i = typefaceIds.indexOf(font);
		if (i != -1) {
			dataOut.writeChars("USE font_" + i);
			return;
		} else
			dataOut.writeChars("DEF font_" + typefaceIds.size() + " ");
		typefaceIds.add(font);

		// The numeric style is quoted first and isBold is written last. The middle label is PLAIN
		// for NORMAL and BOLD for BOLD; any other style, BOLD_ITALIC included, is labelled ITALIC.
		if(font.getStyle() == Typeface.NORMAL)
			dataOut.writeChars("\"" + font.getStyle() + "\""+ " PLAIN " +font.isBold());
		else if(font.getStyle() == Typeface.BOLD)
			dataOut.writeChars("\"" + font.getStyle() + "\""+" BOLD " +font.isBold());
		else
			dataOut.writeChars("\"" + font.getStyle() + "\""+" ITALIC " +font.isBold());
	}

	@Override
	final void writeString(String v) throws IOException {
		int n = v.length();

		dataOut.writeByte('"');

		for (int i = 0; i < n; i++) {
			char ch = v.charAt(i);
			// Quote, tab, carriage return, newline and backslash become two-character backslash
			// escapes, so the written string stays on one line inside its quotes.
			switch (ch) {
			case '"':
				dataOut.writeByte('\\');
				dataOut.writeByte('"');
				break;

			case '\t':
				dataOut.writeByte('\\');
				dataOut.writeByte('t');
				break;

			case '\r':
				dataOut.writeByte('\\');
				dataOut.writeByte('r');
				break;

			case '\n':
				dataOut.writeByte('\\');
				dataOut.writeByte('n');
				break;

			case '\\':
				dataOut.writeByte('\\');
				dataOut.writeByte('\\');
				break;

			default:
				if (ch >= ' ' && ch < 127)
					dataOut.writeByte(ch);
				else {
					dataOut.writeByte('\\');
					dataOut.writeByte('u');
					dataOut.writeByte(toHexDigit(ch >> 12));
					dataOut.writeByte(toHexDigit(ch >> 8));
					dataOut.writeByte(toHexDigit(ch >> 4));
					dataOut.writeByte(toHexDigit(ch));
				}
				break;
			}
		}

		dataOut.writeByte('"');
	}

	@Override
	final void writeShapeEnumeration(Enumeration itr) throws IOException {
		dataOut.writeChars("[ ");
		indentLevel++;

		while (itr.hasMoreElements()) {
			PersistentShape shape = (PersistentShape)itr.nextElement();
			writeShape(shape, false);

			if (itr.hasMoreElements())
				dataOut.writeChars(" , ");

			writeNewline();
		}

		indentLevel--;
		writeNewline();
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeShort(short v) throws IOException {
		dataOut.writeChars(String.valueOf(v));
	}

	@Override
	final void writeBoolean(boolean v) throws IOException {
		if (v)
			dataOut.writeChars("true");
		else
			dataOut.writeChars("false");
	}

	@Override
	final void writeFloatArray(float[] v) throws IOException {
		dataOut.writeChars("[ ");
		// A null array is written as an empty bracket pair, the same as a zero-length array.
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writeFloatValue(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
			}
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeObjectArray(ShapeObject[] v) throws IOException {
		dataOut.writeChars("[ ");
		indentLevel++;
		writeNewline();

		if (v != null)
			for (int i = 0; i < v.length; i++) {
				rawOut.write(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
				writeNewline();
			}

		indentLevel--;
		writeNewline();
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeObjectRange(ShapeObject[] v, int f, int t) throws IOException {
		dataOut.writeChars("[ ");
		indentLevel++;

		// The range is inclusive at both ends, with commas between elements only. If f is greater
		// than t, just the brackets and newlines are written.
		for (int i = f; i <= t; i++) {
			rawOut.write(v[i]);
			if (i != t)
				dataOut.writeChars(" , ");
			writeNewline();
		}

		indentLevel--;
		writeNewline();
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeLayers(GraphicLayer[] v) throws IOException {
		dataOut.writeChars("Layers [");
		indentLevel++;
		writeNewline();

		// lastOnly chooses between writing every layer except the last and writing only the last.
		// With three layers, n is 2, so layers 0 and 1 are written with one comma after layer 0.
		// An empty array gives n = -1 and writes no layer.
		if(!lastOnly) {
			// every layer except the last one
			for (int i = 0, n = v.length - 1; i < n; i++) {
				dataOut.writeChars("com.imobile.iview.graphic.GraphicLayer {");
				indentLevel++;
				writeNewline();
	
				v[i].write(rawOut);
	
				indentLevel--;
				dataOut.writeByte('}');
	
				if (i < n - 1)
					dataOut.writeChars(" , ");
			}
		} else{
			dataOut.writeChars("com.imobile.iview.graphic.GraphicLayer {");
			indentLevel++;
			writeNewline();

			v[v.length - 1].write(rawOut);

			indentLevel--;
			dataOut.writeByte('}');
		}

		indentLevel--;
		dataOut.writeByte(']');
	}

	@Override
	final void writeShapeArray(PersistentShape[] v) throws IOException {
		dataOut.writeChars("[ ");
		indentLevel++;
		writeNewline();

		// Elements are written with head false, so listener hooks do not fire for them. Shapes
		// already written anywhere by this serializer become USE references.
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writeShape(v[i], false);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
				writeNewline();
			}

		indentLevel--;
		writeNewline();
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeShapeRange(PersistentShape[] v, int f, int t) throws IOException {
		dataOut.writeChars("[ ");
		indentLevel++;

		for (int i = f; i <= t; i++) {
			writeShape(v[i], false);
			if (i != t)
				dataOut.writeChars(" , ");
			writeNewline();
		}

		indentLevel--;
		writeNewline();
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writePointArray(SimplePoint[] v) throws IOException {
		dataOut.writeChars("[ ");
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writePoint(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
			}
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeRectangleArray(SimpleRectangle[] v) throws IOException {
		dataOut.writeChars("[ ");
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writeRectangle(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
			}
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeTransformArray(Transform2D[] v) throws IOException {
		dataOut.writeChars("[ ");
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writeTransform(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
			}
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeIntArray(int[] v) throws IOException {
		dataOut.writeChars("[ ");
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writeInt(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
			}
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeTypefaceArray(Typeface[] v) throws IOException {
		dataOut.writeChars("[ ");
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writeTypeface(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
			}
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeStringArray(String[] v) throws IOException {
		dataOut.writeChars("[ ");
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writeString(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
			}
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeShortArray(short[] v) throws IOException {
		dataOut.writeChars("[ ");
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writeShort(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
			}
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeBooleanArray(boolean[] v) throws IOException {
		dataOut.writeChars("[ ");
		if (v != null)
			for (int i = 0; i < v.length; i++) {
				writeBoolean(v[i]);
				if (i < v.length - 1)
					dataOut.writeChars(" , ");
			}
		dataOut.writeChars(" ] ");
	}

	@Override
	final void writeToken(String v) throws IOException {
		dataOut.writeChars(v + " ");
	}

	@Override
	final void writeHeader() throws IOException {
		// Both header lines end with a newline; the second names the reader class reported by the
		// listener.
		dataOut.writeChars("#OpenView Views Java " + String.valueOf(1.0F) + "\n");
		dataOut.writeChars("#Reader : " + listener.readerClassName() + "\n");
	}
}
