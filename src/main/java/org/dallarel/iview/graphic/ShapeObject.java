/*
 * Base of the model's shapes. Subclasses supply bounds, hit test, drawing, copying, selection and
 * the coordinate transform, and translate, move and setSize here are built only on getMBR and
 * fireTransform. Name, GID and visibility persist through write and the stream constructor. The
 * bag, layer index, paint and attributes are set by the owning model and are never written.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Base class of the shapes held in a GraphicModel. A shape knows its bounds, draws itself and
 * tests whether a point hits it; the model keeps its layer index, bag and attributes on it.
 */
public abstract class ShapeObject implements PersistentShape {

	/** The paint the shape draws with; the objects of a layer share the layer's paint. */
	protected Paint paint;

	/**
	 * A null name means unnamed, and write then leaves it out.
	 */
	private String name;

	/** The graphic id; 0 means none. */
	private int gid = 0;

	private boolean visible = true;

	/** The index of the layer the shape is in. */
	private int index;

	private ShapeObjectBag bag;

	/** Attributes set by the model and by StrokeProperty. */
	private Hashtable attributes;

	public ShapeObject() {
	}

	/**
	 * Copies the name, GID and visibility of another shape. The attributes are not copied: they
	 * hold the model's state and the shared stroke.
	 */
	public ShapeObject(ShapeObject source) {
		name = source.name;
		gid = source.gid;
		visible = source.visible;
	}

	/**
	 * Reads the optional name, GID and visibility written by write.
	 */
	public ShapeObject(RawInputStream in) {
		// Each field is read in its own try. A field that is missing or fails to read keeps its
		// default (null name, GID 0, visible), and the following fields are still read.
		try {
			name = in.readString("name");
		} catch (Exception e) {
		}
		try {
			gid = in.readInt("gid");
		} catch (Exception e) {
		}
		try {
			visible = in.readBoolean("visible");
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the name when set, the GID when not 0 and the visibility when false.
	 */
	public void write(RawOutputStream out) throws IOException {
		// Default values are left out, which matches the stream constructor keeping its defaults
		// when a field is absent.
		if (name != null)
			out.write("name", name);
		if (gid != 0)
			out.write("gid", gid);
		if (!visible)
			out.write("visible", false);
	}

	/**
	 * Returns an attribute, or null if it is not set.
	 */
	public Object getAttribute(String key) {
		return attributes == null ? null : attributes.get(key);
	}

	/**
	 * Sets an attribute; a null value removes it.
	 */
	public void setAttribute(String key, Object value) {
		// A Hashtable rejects null values, so a null is treated as a removal.
		if (value == null) {
			removeAttribute(key);
			return;
		}
		// The table is made on first use. Shapes without attributes keep it null, and getAttribute
		// and removeAttribute both allow for that.
		if (attributes == null)
			attributes = new Hashtable(5);
		attributes.put(key, value);
	}

	/**
	 * Removes an attribute.
	 */
	public void removeAttribute(String key) {
		if (attributes != null)
			attributes.remove(key);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns true if the shape scales with the view's zoom.
	 */
	public boolean getZoomable() {
		return true;
	}

	public ShapeObjectBag getShapeObjectBag() {
		return bag;
	}

	public void setShapeObjectBag(ShapeObjectBag bag) {
		this.bag = bag;
	}

	/**
	 * Returns the index of the shape's layer.
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * Sets the paint; the reference is kept, not copied.
	 */
	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the graphic id, 0 if none.
	 */
	public int getGID() {
		return gid;
	}

	public void setGID(int gid) {
		this.gid = gid;
	}

	/**
	 * Returns the bounds of the shape under a transform, or in model coordinates if it is null.
	 */
	public abstract SimpleRectangle getMBR(Transform2D xform);

	/**
	 * Returns true if the shape is hit at a point.
	 * 
	 * @param modelPoint
	 *            The point in model coordinates.
	 * @param viewPoint
	 *            The same point in view coordinates.
	 * @param xform
	 *            The view's transform.
	 */
	public abstract boolean contains(SimplePoint modelPoint, SimplePoint viewPoint, Transform2D xform);

	/**
	 * Draws the shape under a transform.
	 */
	public abstract void draw(Canvas canvas, Transform2D xform);

	/**
	 * Returns an independent copy of the shape.
	 */
	public abstract ShapeObject copy();

	/**
	 * Applies a transform to the stored coordinates.
	 */
	public abstract void fireTransform(Transform2D xform);

	/**
	 * Returns a new selection for the shape.
	 */
	public abstract ShapeSelection createSelection();

	/**
	 * Returns true if the shape's bounds under the transform lie inside the view rectangle.
	 */
	public boolean inside(SimpleRectangle world, SimpleRectangle screen, Transform2D xform) {
		// The world rectangle is not used, here or in intersects; both test the view-space bounds
		// against the screen rectangle only.
		return screen.contains(getMBR(xform));
	}

	/**
	 * Returns true if the shape's bounds under the transform meet the view rectangle.
	 */
	public boolean intersects(SimpleRectangle world, SimpleRectangle screen, Transform2D xform) {
		return screen.intersects(getMBR(xform));
	}

	/**
	 * Moves the shape by an offset in model coordinates.
	 */
	public void translate(float dx, float dy) {
		// A pure translation (1,0,0,1,dx,dy), applied through the subclass's fireTransform.
		fireTransform(new Transform2D(1, 0, 0, 1, dx, dy));
	}

	/**
	 * Moves the shape so that its bounds start at a point.
	 */
	public void move(float x, float y) {
		SimpleRectangle bounds = getMBR(null);
		// The offset is taken from the current model bounds corner. Bounds at (5,5) and
		// move(20,30) translate by (15,25).
		translate(x - bounds.x, y - bounds.y);
	}

	/**
	 * Scales the shape about the top-left corner of its bounds to a new size. An axis of zero
	 * extent is not scaled.
	 */
	public void setSize(float width, float height) {
		SimpleRectangle bounds = getMBR(null);
		// Scale factors come from the current model bounds. A zero extent keeps factor 1 so
		// nothing is divided by zero.
		float sx = bounds.width == 0 ? 1 : width / bounds.width;
		float sy = bounds.height == 0 ? 1 : height / bounds.height;
		// The translation bounds.x - sx*bounds.x keeps the corner fixed. Bounds x=10, width=20 and
		// a new width of 40 give sx=2 and tx=-10, so x=10 maps to 2*10-10 = 10.
		fireTransform(new Transform2D(sx, 0, 0, sy, bounds.x - sx * bounds.x, bounds.y - sy * bounds.y));
	}
}
