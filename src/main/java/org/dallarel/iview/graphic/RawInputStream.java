/*
 * Parses the output of RawOutputStream through a one-token lookahead: peekToken fills peeked,
 * nextToken hands it out before reading more, and key consumes a key only when it matches. The
 * first byte seen by read fixes the form for the rest of the stream. In binary, tokens and strings
 * are UTF strings and numbers are raw DataInputStream values, while text is split into words,
 * punctuation and quoted strings. Shapes are built by reflection and remembered by id, so later
 * references return the same object.
 */
package org.dallarel.iview.graphic;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads back what RawOutputStream wrote, in the text or the binary form. Shapes read their own
 * keys through the readers below; each reader takes the value only when the next token is its
 * key, and otherwise consumes nothing and throws IllegalStateException.
 */
public class RawInputStream {

	private DataInputStream in;
	/**
	 * Set only by read(GraphicModel); readers called before it treat the stream as text.
	 */
	private boolean binary;
	/** The token looked at but not consumed yet, or null. */
	private String peeked;
	/** A text character read ahead, or -1. */
	private int pushback = -1;
	/** The shapes read so far, by their "obj_N" id. */
	private Hashtable shapes = new Hashtable();

	public RawInputStream(DataInputStream in) {
		this.in = in;
	}

	/**
	 * Reads a model written by GraphicModel.write: its named values, then each layer block into
	 * the model's layer of the same position, adding layers as needed.
	 */
	public void read(GraphicModel model) throws IOException {
		// The text form starts with the zero byte of a writeChars character, the binary with '#'.
		binary = in.readUnsignedByte() == '#';
		if (binary) {
			// The rest of the first line is skipped, then one UTF header string is read and
			// dropped.
			while (in.readByte() != '\n')
				;
			in.readUTF();
		} else {
			int c;
			// Text lines beginning with '#' are skipped whole, and the first other character is
			// pushed back to start the first token.
			while ((c = readChar()) == '#')
				while (readChar() != '\n')
					;
			pushback = c;
		}
		// The token before the model's opening brace is read and ignored.
		nextToken();
		expect("{");
		while ("namedValue".equals(peekToken())) {
			String[] a = readStringArray("namedValue");
			model.setNamedValue(new NamedValue(a[0], a[1]));
		}
		expect("Layers");
		expect("[");
		// Layer blocks fill the model by position, and a layer is added only when the model has
		// too few, so existing layers are read into rather than replaced; the token before each
		// block's brace is discarded, and a comma after a block is optional.
		for (int i = 0; !"]".equals(peekToken()); i++) {
			nextToken();
			expect("{");
			if (i >= model.countLayer())
				model.addLayer(i);
			model.getLayer(i).read(this);
			expect("}");
			if (",".equals(peekToken()))
				nextToken();
		}
		// Consumes the closing ] of the layer list.
		nextToken();
		expect("}");
	}

	/** Reads an int under the key. */
	public int readInt(String key) {
		key(key);
		return intValue();
	}

	/** Reads a colour, an int, under the key. */
	public int readColor(String key) {
		return readInt(key);
	}

	/** Reads a float under the key. */
	public float readFloat(String key) {
		key(key);
		return floatValue();
	}

	/** Reads a point under the key. */
	public SimplePoint readPoint(String key) {
		key(key);
		return new SimplePoint(floatValue(), floatValue());
	}

	/** Reads a float array under the key; the binary form may give null. */
	public float[] readFloatArray(String key) {
		key(key);
		if (binary) {
			int n = intValue();
			// A negative count stands for a null array.
			if (n < 0)
				return null;
			float[] a = new float[n];
			for (int i = 0; i < n; i++)
				a[i] = floatValue();
			return a;
		}
		Vector v = readList();
		float[] a = new float[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = Float.parseFloat((String) v.get(i));
		return a;
	}

	/** Reads a string under the key. */
	public String readString(String key) {
		key(key);
		return stringValue();
	}

	/** Reads a boolean under the key. */
	public boolean readBoolean(String key) {
		key(key);
		try {
			// In text, any token other than true reads as false.
			return binary ? in.readBoolean() : "true".equals(nextToken());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a string array under the key; the binary form may give null. */
	public String[] readStringArray(String key) {
		key(key);
		if (binary) {
			int n = intValue();
			if (n < 0)
				return null;
			String[] a = new String[n];
			for (int i = 0; i < n; i++)
				a[i] = stringValue();
			return a;
		}
		Vector v = readList();
		String[] a = new String[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = ((String) v.get(i)).substring(1);
		return a;
	}

	/**
	 * Reads the list of shapes under the key lazily: each next() reads one shape, so the shapes
	 * read before a failure are kept by the caller.
	 */
	public ShapeIterator readShapes(String key) {
		key(key);
		expect("[");
		return new ShapeIterator() {
			private boolean done;

			public boolean hasNext() {
				// hasNext consumes the separator and the closing ], so calling it twice is
				// harmless; next expects hasNext to have run first, so that the next token starts
				// a shape.
				if (!done && ",".equals(peekToken()))
					nextToken();
				if (!done && "]".equals(peekToken())) {
					nextToken();
					done = true;
				}
				return !done;
			}

			public ShapeObject next() {
				return readShape();
			}
		};
	}

	/** Reads "DEF obj_N class { ... }", or "USE obj_N" for a shape read before. */
	private ShapeObject readShape() {
		String def = nextToken();
		String id = nextToken();
		// USE returns the shape stored under the id, or null for an id never defined.
		if ("USE".equals(def))
			return (ShapeObject) shapes.get(id);
		String className = nextToken();
		expect("{");
		ShapeObject shape;
		try {
			// The named class needs a public constructor taking this stream, and that constructor
			// reads the shape's own keys up to the closing brace.
			shape = (ShapeObject) Class.forName(className).getConstructor(RawInputStream.class)
					.newInstance(this);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// The constructor's own runtime exception is rethrown unchanged, so a failed key match
			// surfaces as the same IllegalStateException.
			throw cause instanceof RuntimeException ? (RuntimeException) cause
					: new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The id is stored only after the constructor has returned.
		shapes.put(id, shape);
		expect("}");
		return shape;
	}

	/** Consumes the key if it is the next token, or throws. */
	private void key(String key) {
		// On a mismatch the token stays peeked, so a caller may catch the exception and try
		// another key, as GraphicLayer.read does for an absent name.
		if (!key.equals(peekToken()))
			throw new IllegalStateException("expected key " + key + ", found " + peeked);
		peeked = null;
	}

	/** Consumes the next token, which must be the given one. */
	private void expect(String token) {
		String t = nextToken();
		if (!token.equals(t))
			throw new IllegalStateException("expected " + token + ", found " + t);
	}

	/** Reads the tokens of a text list "[ a , b ]", without the brackets and commas. */
	private Vector readList() {
		Vector v = new Vector();
		expect("[");
		while (!"]".equals(peekToken())) {
			v.add(nextToken());
			if (",".equals(peekToken()))
				nextToken();
		}
		nextToken();
		return v;
	}

	private int intValue() {
		try {
			return binary ? in.readInt() : Integer.parseInt(nextToken());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private float floatValue() {
		try {
			return binary ? in.readFloat() : Float.parseFloat(nextToken());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String stringValue() {
		try {
			// A text string token keeps its opening quote, so it never equals a bare token.
			return binary ? in.readUTF() : nextToken().substring(1);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String peekToken() {
		if (peeked == null)
			peeked = nextToken();
		return peeked;
	}

	private String nextToken() {
		String t = peeked;
		if (t != null) {
			peeked = null;
			return t;
		}
		try {
			return binary ? in.readUTF() : readTextToken();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a text token: a word ended by white space or punctuation, one of "{}[],", or a
	 * quoted string, returned unescaped after its opening quote.
	 */
	private String readTextToken() throws IOException {
		int c = readChar();
		while (c <= ' ')
			c = readChar();
		if ("{}[],".indexOf(c) >= 0)
			return String.valueOf((char) c);
		StringBuilder b = new StringBuilder();
		if (c == '"') {
			b.append('"');
			while ((c = readChar()) != '"') {
				if (c == '\\') {
					c = readChar();
					// A backslash followed by t, r, n, or u with four hex digits is decoded, and
					// any other escaped character such as a quote or backslash is kept as it is;
					// for example u0041 gives ((0*16+0)*16+4)*16+1 = 65.
					if (c == 't')
						c = '\t';
					else if (c == 'r')
						c = '\r';
					else if (c == 'n')
						c = '\n';
					else if (c == 'u') {
						c = 0;
						for (int i = 0; i < 4; i++)
							c = c * 16 + Character.digit(readChar(), 16);
					}
				}
				b.append((char) c);
			}
			return b.toString();
		}
		// A word ends at white space, punctuation or a quote, and that character is pushed back so
		// the next token starts with it.
		while (c > ' ' && "{}[],\"".indexOf(c) < 0) {
			b.append((char) c);
			c = readChar();
		}
		pushback = c;
		return b.toString();
	}

	/** Reads a text character, skipping the zero bytes of writeChars. */
	private int readChar() throws IOException {
		int c = pushback;
		if (c != -1) {
			pushback = -1;
			return c;
		}
		// Dropping zero bytes removes the high byte that writeChars puts before each ASCII
		// character; end of stream throws EOFException, which the token and value readers wrap in
		// IllegalStateException.
		do
			c = in.readUnsignedByte();
		while (c == 0);
		return c;
	}
}
