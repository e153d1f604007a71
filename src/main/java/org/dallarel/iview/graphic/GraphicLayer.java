/*
 * Holds one layer's shapes twice: a list that gives drawing order and iteration, and a quadtree
 * that answers point and rectangle queries. addObject and removeObject update both, while the
 * quadtree-only methods let a shape be taken out and put back without losing its place in drawing
 * order. draw paints the visible shapes in list order under the view's transform with the shared
 * paint, and write and read move the name, flags and shapes through the raw streams in one fixed
 * key order.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;

import org.ubiworks.mobile.protocol.mdbc.android.MTable;

/**
 * One layer of a GraphicModel: its objects in drawing order, a quadtree of the same objects for
 * queries, a paint shared by its objects, and its visible and selectable flags.
 */
public class GraphicLayer {

	private final GraphicModel model;
	private int index;
	private String name;
	private MTable table;

	/** The paint shared by the objects of this layer. */
	private final Paint paint = new Paint();

	/** The paint filling the layer's bounds before its objects are drawn, or null. */
	private Paint background;

	/**
	 * Both flags start true and are saved and restored by write and read.
	 */
	private boolean selectable = true;
	private boolean visible = true;

	/** The objects in drawing order. */
	private final ShapeObjectContainer objects;

	private final SimpleQuadtree quadtree;

	/**
	 * Creates an empty layer.
	 * 
	 * @param model
	 *            The model of the layer.
	 * @param index
	 *            The index of the layer in the model.
	 * @param capacity
	 *            The initial capacity of the object list.
	 * @param maxInList
	 *            The number of objects at which a quadtree node splits.
	 */
	public GraphicLayer(GraphicModel model, int index, int capacity, int maxInList) {
		this.model = model;
		this.index = index;
		objects = new ShapeObjectContainer(capacity);
		quadtree = new SimpleQuadtree(maxInList, null);
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Sets the index of the layer and of each of its objects.
	 */
	public void setIndex(int index) {
		// Each object carries the layer index too, so moving the layer within the model must
		// update every object to keep them equal.
		this.index = index;
		for (ShapeIterator iter = objects.elements(); iter.hasNext();)
			iter.next().setIndex(index);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MTable getTable() {
		return table;
	}

	public void setTable(MTable table) {
		this.table = table;
	}

	/**
	 * Returns the paint shared by the objects of the layer.
	 */
	public Paint getPaint() {
		return paint;
	}

	/**
	 * Copies the settings of a paint into the layer's paint, so they show on its objects.
	 */
	public void setPaint(Paint p) {
		// Paint.set copies the settings, so later changes to p do not reach this layer.
		paint.set(p);
	}

	/**
	 * Sets the colour of the layer's paint and the background filled behind its objects, or none
	 * if background is null.
	 */
	public void setColor(Color color, Color background) {
		// color must not be null; a null background removes the fill, otherwise a new Paint is
		// made on each call.
		paint.setColor(color.toArgb());
		if (background == null) {
			this.background = null;
		} else {
			this.background = new Paint();
			this.background.setColor(background.toArgb());
		}
	}

	public boolean getSelectionFlag() {
		return selectable;
	}

	public void setSelectableFlag(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisibleFlag(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns true if the layer is visible in a view.
	 */
	public boolean isVisible(GraphicView view) {
		// Unlike isVisible(), this asks the view by the layer's index, so the answer can differ
		// from view to view.
		return view.isVisible(index);
	}

	/**
	 * Adds an object to the list and the quadtree.
	 */
	public void addObject(ShapeObject object) {
		objects.addElement(object);
		quadtree.insert(object);
	}

	/**
	 * Removes an object from the list and the quadtree and tells the model.
	 */
	public void removeObject(ShapeObject object) {
		// Both structures are updated before the model is told, so the model sees the layer
		// already without the object.
		objects.removeElement(object);
		quadtree.remove(object);
		model.notifyObjectRemoved(object);
	}

	/**
	 * Adds an object to the quadtree only.
	 */
	public void addToQuadtree(ShapeObject object) {
		// Together with removeFromQuadtree, this lets an object be re-indexed while it keeps its
		// place in drawing order.
		quadtree.insert(object);
	}

	/**
	 * Removes an object from the quadtree only.
	 */
	public void removeFromQuadtree(ShapeObject object) {
		quadtree.remove(object);
	}

	public int countObject() {
		return objects.size();
	}

	/**
	 * Returns an iterator over the objects in drawing order.
	 */
	public ShapeIterator getIterator() {
		return objects.elements();
	}

	/**
	 * Returns the first object with a GID, or null.
	 */
	public ShapeObject getObjectWithGID(int gid) {
		// A linear scan in drawing order, so with duplicate GIDs the earliest-added object wins.
		for (ShapeIterator iter = objects.elements(); iter.hasNext();) {
			ShapeObject object = iter.next();
			if (object.getGID() == gid)
				return object;
		}
		return null;
	}

	/**
	 * Returns the topmost visible object hit at a point, or null.
	 */
	public ShapeObject getObject(SimplePoint modelPoint, SimplePoint viewPoint, Transform2D t) {
		return quadtree.pick(modelPoint, viewPoint, t);
	}

	/**
	 * Applies an action to every object of the layer.
	 */
	public void fire(ShapeProcessing action, Object param) {
		// Runs over the list, so every object is visited in drawing order, whatever its
		// visibility.
		for (ShapeIterator iter = objects.elements(); iter.hasNext();)
			action.proceed(iter.next(), param);
	}

	/**
	 * Applies an action to every object inside a rectangle.
	 */
	public void fireInside(SimpleRectangle world, SimpleRectangle screen, ShapeProcessing action,
			Object param, Transform2D t) {
		quadtree.processInside(world, screen, action, param, t);
	}

	/**
	 * Applies an action to every object meeting a rectangle.
	 */
	public void fireIntersects(SimpleRectangle world, SimpleRectangle screen, ShapeProcessing action,
			Object param, Transform2D t) {
		quadtree.processIntersecting(world, screen, action, param, t);
	}

	/**
	 * Returns the bounds of the visible objects under a transform.
	 */
	public SimpleRectangle calculateMBR(Transform2D t) {
		SimpleRectangle bounds = new SimpleRectangle();
		// Starts from an empty rectangle that the quadtree grows to the union of the visible
		// bounds; a null transform leaves model coordinates.
		quadtree.unionVisibleBounds(bounds);
		if (t != null)
			t.apply(bounds);
		return bounds;
	}

	/**
	 * Called before an object's visibility changes, so the cached visible bounds are rebuilt.
	 */
	public void visibilityChanging(ShapeObject object) {
		// The node is located through the object's untransformed bounds; when no node is found,
		// nothing is invalidated.
		SimpleQuadtree node = quadtree.findNode(object, object.getMBR(null));
		if (node != null)
			node.invalidateVisibleBounds();
	}

	/**
	 * Draws the visible objects in list order, over the background if one is set.
	 */
	public void draw(Canvas canvas, GraphicView view) {
		// A layer hidden in this view draws nothing, background included.
		if (!model.isVisible(view, index))
			return;
		Transform2D t = view.getTransformerRef();
		if (background != null) {
			SimpleRectangle bounds = calculateMBR(t);
			// The background covers only the bounds of the visible objects, under the same
			// transform as the objects.
			canvas.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, background);
		}
		for (ShapeIterator iter = objects.elements(); iter.hasNext();) {
			ShapeObject object = iter.next();
			if (!object.isVisible())
				continue;
			// The paint is shared and a shape may set its own colour on it, so the colour is put
			// back after each draw.
			int color = object.getPaint().getColor();
			object.draw(canvas, t);
			object.getPaint().setColor(color);
		}
	}

	/**
	 * Writes the name, the flags and the objects.
	 */
	public void write(RawOutputStream out) throws IOException {
		// A null name is left out; read tolerates its absence.
		if (name != null)
			out.write("name", name);
		out.write("visible", visible);
		out.write("selectable", selectable);
		// Keys are written in the order read expects them.
		out.write("objects", getIterator());
	}

	/**
	 * Reads what write wrote, adding each object to the model in this layer.
	 */
	public void read(RawInputStream in) {
		// readString throws when the next key is not "name" without consuming it, so a missing
		// name is skipped and the visible key is still there to read.
		try {
			name = in.readString("name");
		} catch (Exception e) {
		}
		visible = in.readBoolean("visible");
		selectable = in.readBoolean("selectable");
		// Objects go through model.addObject with this layer's index rather than straight into the
		// list.
		for (ShapeIterator iter = in.readShapes("objects"); iter.hasNext();)
			model.addObject(iter.next(), index, false);
	}
}
