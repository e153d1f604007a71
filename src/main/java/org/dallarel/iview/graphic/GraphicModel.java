package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.ubiworks.mobile.protocol.mdbc.android.MTable;

/**
 * Managed set of shape objects. GraphicModels are designed to be displayed by
 * GraphicViews and provide event dispatch facilities. Objects are held in
 * layers; one additional layer, always the last one, is reserved for the
 * selections of selected objects.
 */

public class GraphicModel implements ShapeObjectBag {

	public static final String TAG = "GraphicModel";

	static boolean logEnabled = false;

	static boolean verboseLogging = false;

	/** Optional manager for selections. */
	private ShapeSelectionFactory selectionFactory;

	/** Views on this GraphicModel. */
	private transient Vector views = new Vector(2);

	/** The layers associated with GraphicModel; the last one holds selections. */
	GraphicLayer layers[];
	private int currentLayer = 0;

	/** The object hit by the last ACTION_DOWN. */
	private transient ShapeObject touchedObject;

	private boolean touchActive = false;

	/** The last touch position. */
	private transient float touchX;
	private transient float touchY;

	/** Notifies selection listeners. */
	private transient SelectionNotifier selectionNotifier;

	/** A count on redraw nesting to manage view recalculation. */
	private transient int redrawDepth;

	/** Passed to new layers as their list limit. */
	private int maxInList = 1000;

	/** Accumulates pending change bits. */
	private int objectChangeBits = 0;

	/** The capacity passed to newly created layers. */
	private int layerCapacity = 1000;

	/** Collection of table models. */
	private Vector tables;

	/** A flag set when an object change is pending. */
	private boolean objectChangePending = false;

	/** A flag to suppress/enable all fireObjectChange calls. */
	private boolean objectChangeEnabled;

	private transient ModelState modelState = null;

	/** Set while a pending selection is notified in setSelectingFlag. */
	boolean notifyingDeselect;

	private static DefaultStreamFactory defaultStreamFactory;
	private Vector dispatchers = new Vector(2);
	private Paint paint;
	private transient String filePath = null;

	/** If set, selection notifications are delayed until cleared again. */
	private transient boolean selectingFlag = false;

	/** The pending selection (if any) while the selecting flag is set. */
	private transient ShapeObject pendingSelection;

	/** Named values associated with this GraphicModel. */
	private Hashtable namedValues = null;

	private GraphicModelStreamFactory streamFactory = null;

	public GraphicModel() {
		this(1);
	}

	public GraphicModel(int layerCount) {
		this(layerCount, 1000);
	}

	public GraphicModel(int layerCount, int maxInList) {
		this(layerCount, maxInList, 1000);
	}

	public GraphicModel(int layerCount, int maxInList,
			int defaultLayerCapacity) {

		// Set before init, which creates the first layers with this capacity.
		this.layerCapacity = defaultLayerCapacity;
		try {
			init(layerCount, maxInList);
		} catch (Exception ex) {
			// invalid parameters leave the model uninitialized
		}

		objectChangeEnabled = true;
		selectionFactory = null;
		tables = new Vector();

		paint = new Paint();

	}

	/**
	 * Subclass initialization. This method fails if the requested parameters
	 * are illegal.
	 * 
	 * @param layerCount
	 *            The number of layers (not counting selection layer).
	 * @param maxInList
	 *            The maximum objects maintained in the GraphicLayer lists.
	 * @exception Exception
	 *                if maxInList or the layer count is illegal.
	 */
	protected void init(int layerCount, int maxInList) throws Exception {
		if (maxInList <= 0)
			throw new Exception("maxInList must be > 0");
		// This is stored before any layer is created because createLayer passes it to every new
		// layer.
		this.maxInList = maxInList;

		if (layerCount < 1)
			throw new Exception("A manager must have a least one layer");

		/*
		 * Create the set of default layers. One extra layer is reserved for
		 * selected objects.
		 */
		layers = new GraphicLayer[layerCount + 1];
		for (int i = 0; i < layers.length; i++)
			layers[i] = createLayer(i);

		notifyingDeselect = false;

		// One factory instance is shared by all models that have not set their own.
		if (defaultStreamFactory == null)
			defaultStreamFactory = new DefaultStreamFactory();
		streamFactory = defaultStreamFactory;
	}

	/**
	 * Sets a table model in a layer.
	 * 
	 * @param layerIndex
	 *            The index of the layer.
	 */
	public void setTableForLayer(int layerIndex, MTable table) {
		GraphicLayer layer = getLayer(layerIndex);
		layer.setTable(table);
	}

	/**
	 * Returns table model set in a layer.
	 */
	public MTable getTableForLayer(int layerIndex) {
		GraphicLayer layer = getLayer(layerIndex);
		return layer.getTable();
	}

	/**
	 * Adds a table to the Vector.
	 */
	public void addTable(MTable table) {
		tables.add(table);
	}

	/**
	 * Returns one table model corresponding to the index.
	 * 
	 * @param index
	 *            The index of the table.
	 */
	public MTable getTable(int index) {
		return (MTable) tables.get(index);
	}

	/**
	 * Removes a previously added table model from the model.
	 * 
	 * @param index
	 *            The index of the removed table.
	 */
	public void removeTable(int index) {
		tables.remove(index);
	}

	/**
	 * Returns the number of the table model saved in the Vector.
	 */
	public int countTable() {
		return tables.size();
	}

	/**
	 * Returns all table models stored in the Vector.
	 */
	public Vector getAllTable() {
		return tables;
	}

	/**
	 * Draws the layers objects on the screen, then lets the view's controller
	 * draw over them.
	 * 
	 * @param canvas
	 *            The canvas to draw on.
	 * @param view
	 *            The view through which the GraphicModel is visible.
	 */
	protected synchronized void draw(Canvas canvas, GraphicView view) {
		Log.d(TAG, "layer count in model : " + layers.length);
		// Layers are drawn in index order, so the selection layer is drawn over all objects. The
		// controller draws last, over everything.
		for (int i = 0; i < layers.length; i++)
			layers[i].draw(canvas, view);

		if (view.getController() != null) {
			view.getController().handleExpose(canvas, paint);
		}
	}

	/**
	 * Reads the model from a DataInputStream. Change notification is
	 * suppressed while reading.
	 * 
	 * @param inStream
	 *            A DataInputStream from which the model is read.
	 */
	public synchronized void read(DataInputStream inStream) {
		RawInputStream raw = createInputStream(inStream);
		// Change notification is off while reading, and the previous setting is restored even on
		// failure. Restoring it may fire changes recorded during the read. Read errors are
		// printed, not thrown.
		boolean save = getObjectChangeFlag();
		setObjectChangeFlag(false);
		try {
			raw.read(this);
		} catch (Exception excep) {
			excep.printStackTrace();
		} finally {
			setObjectChangeFlag(save);
		}
	}

	/**
	 * Reads the model from a file with a specified path.
	 */
	public synchronized void read(String inPath) {
		File inFile = new File(inPath);
		FileInputStream rawStream = null;
		BufferedInputStream bufStream = null;
		DataInputStream inStream = null;
		try {
			rawStream = new FileInputStream(inFile);
			bufStream = new BufferedInputStream(rawStream);
			inStream = new DataInputStream(bufStream);

			read(inStream);
			filePath = inPath;
		} catch (Exception excep) {
			excep.printStackTrace();
		} finally {
			filePath = null;
			// The streams are closed from the outermost wrapper inward.
			try {
				if (inStream != null)
					inStream.close();
				if (bufStream != null)
					bufStream.close();
				if (rawStream != null)
					rawStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Writes the contents of this GraphicModel to the output.
	 */
	public synchronized void write(DataOutputStream dos) throws IOException {
		write(dos, false);
	}

	/**
	 * Writes the contents of this GraphicModel to the output, optionally in
	 * binary format.
	 */
	public synchronized void write(DataOutputStream dos, boolean binary)
			throws IOException {
		RawOutputStream raw = createOutputStream(dos);
		if (binary)
			raw.setBinary();
		raw.write(this);
		// The flush pushes buffered output into the caller's stream. The caller still owns and
		// closes that stream.
		raw.flush();
	}

	/**
	 * Writes the contents of the model to a file with a specified path.
	 */
	public synchronized void write(String outPath) {
		write(outPath, false);
	}

	/**
	 * Writes the contents of the model to a file with a specified path,
	 * optionally in binary format.
	 */
	public synchronized void write(String outPath, boolean binary) {
		File outFile = new File(outPath);

		FileOutputStream rawStream = null;
		BufferedOutputStream bufStream = null;
		DataOutputStream outStream = null;
		try {
			rawStream = new FileOutputStream(outFile);
			bufStream = new BufferedOutputStream(rawStream);
			outStream = new DataOutputStream(bufStream);

			write(outStream, binary);
		} catch (Exception excep) {
			excep.printStackTrace();
		} finally {
			try {
				if (outStream != null)
					outStream.close();
				if (bufStream != null)
					bufStream.close();
				if (rawStream != null)
					rawStream.close();
			} catch (Exception excep) {
				excep.printStackTrace();
			}
		}
	}

	/**
	 * Inserts a new (empty) layer at a specified location. The new layer is
	 * not made current.
	 * 
	 * @param at
	 *            The index at which to insert the new (empty) layer.
	 */
	public synchronized void addLayer(int at) {
		addLayer(createLayer(at));
	}

	/**
	 * Adds a pre-existing GraphicLayer at the index given by its getIndex().
	 * If that index is out of range, the layer is inserted directly below the
	 * selection layer. The indices of all layers above the insertion point are
	 * incremented.
	 * 
	 * @param layer
	 *            The layer to be inserted.
	 */
	public synchronized void addLayer(GraphicLayer layer) {
		// 레이어가 추가되는 위치를 layer의 index에 따라 결정
		// 음수이거나 전체 레이어 개수보다 크면 가장 위로 설정
		int at = layer.getIndex();
		// An index outside the range places the new layer directly below the selection layer. For
		// example, with 3 layers plus selection (length 4), any out-of-range index becomes 3. The
		// old selection layer is shifted to 4 and renumbered.
		if (at < 0 || at > layers.length - 1)
			at = layers.length - 1;

		// 기존 layer 배열을 다른 변수에 저장하고 길이가 1 증가된 새로운 layer 배열 생성
		GraphicLayer oldLayers[] = layers;
		layers = new GraphicLayer[layers.length + 1];
		for (int i = 0; i < at; i++)
			layers[i] = oldLayers[i];
		// 새로 생성된 배열에 다시 기존의 layer 객체를 추가
		// 설정된 위치에 새로운 객체 삽입
		// 레이어 추가 시 기존의 것보다 인덱스 하나 올림
		for (int i = at; i < oldLayers.length; i++) {
			layers[i + 1] = oldLayers[i];
			layers[i + 1].setIndex(i + 1);
		}
		layers[at] = layer;
		layer.setIndex(at);

		// 모든 화면에 대해 insertLayer 메소드 호출
		for (Iterator allViews = getAllView(); allViews.hasNext();) {
			GraphicView view = (GraphicView) allViews.next();
			// After the array has grown, length - 1 is the new count of non-selection layers.
			view.insertLayer(layers.length - 1, at);
		}
	}

	/**
	 * Sets the colors of a layer.
	 * 
	 * @param index
	 *            The layer to change.
	 * @param color
	 *            The new color.
	 * @param background
	 *            The new second color.
	 */
	public synchronized void setLayerColor(int index, Color color, Color background) {
		getLayer(index).setColor(color, background);
	}

	/**
	 * Sets the color of a layer.
	 * 
	 * @param index
	 *            The layer to change.
	 * @param color
	 *            The new color.
	 */
	public synchronized void setLayerColor(int index, Color color) {
		getLayer(index).setColor(color, null);
	}

	/**
	 * Sets the paint for a layer.
	 * 
	 * @param index
	 *            The layer to change.
	 * @param paint
	 *            The new paint.
	 */
	public synchronized void setLayerPaint(int index, Paint paint) {
		getLayer(index).setPaint(paint);
	}

	public final void setCurrentLayer(int currentLayer) {
		this.currentLayer = currentLayer;
	}

	/**
	 * Returns a RawInputStream on the given input data stream, created by the
	 * stream factory.
	 */
	protected RawInputStream createInputStream(DataInputStream inStream) {
		return streamFactory.createInputStream(inStream);
	}

	/**
	 * Returns a RawOutputStream on the given output data stream, created by the
	 * stream factory.
	 */
	protected RawOutputStream createOutputStream(DataOutputStream outStream) {
		return streamFactory.createOutputStream(outStream);
	}

	public GraphicModelStreamFactory getStreamFactory() {
		return streamFactory;
	}

	public void setStreamFactory(GraphicModelStreamFactory streamFactory) {
		this.streamFactory = streamFactory;
	}

	/**
	 * Creates a helper object for writing of ShapeObjects.
	 */
	protected ModelWriter createModelWriter() {
		return new ModelWriter();
	}

	public final NamedValue getNamedValue(String name) {
		if (namedValues != null)
			return (NamedValue) namedValues.get(name);
		else
			return null;
	}

	public final void removeNamedValue(String name) {
		if (namedValues != null)
			namedValues.remove(name);
	}

	public final NamedValue setNamedValue(NamedValue value) {
		if (namedValues == null)
			namedValues = new Hashtable(10);
		// Returns the value previously stored under the same name, or null. Hashtable rejects a
		// null name.
		NamedValue ret = (NamedValue) namedValues.get(value.getName());
		namedValues.put(value.getName(), value);
		return ret;
	}

	final synchronized boolean isPropertyEnabled(ShapeObject object) {
		ShapeObjectProperty property = (ShapeObjectProperty) object
				.getAttribute("$ObjectProperty");
		if (property != null)
			return property.isSelectable();
		else
			return true;
	}

	/**
	 * Writes the named values and the layers to the stream.
	 */
	final synchronized void writeContents(RawOutputStream stream) throws IOException {
		NamedValue.writeAll(stream, namedValues);
		stream.writeLayers(layers);
	}

	public final synchronized ShapeIterator getSelectedObjects() {
		return new ShapeSelectionIterator(this);
	}

	public void addDispatcher(AbstractGraphicNode dp) {
		dispatchers.add(dp);
	}

	public Iterator getAllDispatcher() {
		return dispatchers.iterator();
	}

	public void removeDispatcher(AbstractGraphicNode dp) {
		dispatchers.remove(dp);
	}

	public synchronized void setMoveFlag(ShapeObject object, boolean f) {
		ShapeObjectProperty p = (ShapeObjectProperty) object
				.getAttribute("$ObjectProperty");
		if (p != null)
			p.setMovable(f);
	}

	public synchronized void setEditable(ShapeObject object, boolean f) {
		ShapeObjectProperty p = (ShapeObjectProperty) object
				.getAttribute("$ObjectProperty");
		if (p != null)
			p.setEditable(f);
	}

	public final int getCurrentLayer() {
		return currentLayer;
	}

	/**
	 * Sets the selection flag for the indicated layer. The selection layer
	 * cannot be changed with this method.
	 * 
	 * @param index
	 *            The index of the layer.
	 * @param selectable
	 *            If true, the layer can be selected.
	 * @see #getSelectionFlag(int)
	 */
	public synchronized void setSelectable(int index, boolean selectable) {
		// The selection layer is excluded, so its selectable flag cannot be changed here.
		if (index >= 0 && index < layers.length - 1)
			layers[index].setSelectableFlag(selectable);
		else
			Log.d(TAG, "There is no layer matching");
	}

	/**
	 * Sets the selection flag for an object that has an object property.
	 * 
	 * @see #getSelectionFlag(ShapeObject)
	 */
	public synchronized void setSelectable(ShapeObject object, boolean selectable) {
		ShapeObjectProperty property = (ShapeObjectProperty) object
				.getAttribute("$ObjectProperty");
		if (property != null)
			property.setSelectable(selectable);
	}

	/**
	 * Sets the visible flag of a layer in one view and optionally invalidates
	 * the view if the layer itself is visible.
	 * 
	 * @param view
	 *            The view to change.
	 * @param index
	 *            The index of the layer.
	 * @param visible
	 *            If true, the layer is visible in the view.
	 * @param redraw
	 *            If true, invalidates the view.
	 */
	public synchronized void setVisible(GraphicView view, int index,
			boolean visible, boolean redraw) {
		// Unlike setSelectable, this accepts the selection layer's index too.
		if (index >= 0 && index < layers.length) {
			view.setVisible(index, visible);
			if (redraw && isVisible(index))
				view.invalidate();
		} else
			Log.d(TAG, "There is no layer matching");
	}

	/**
	 * Sets the visible flag for the indicated layer. If redraw is set,
	 * invalidates all views in which the layer is (or was) showing.
	 * 
	 * @param index
	 *            The index of the layer.
	 * @param visible
	 *            If true, the layer objects are visible.
	 * @param redraw
	 *            If true, invalidate the affected views.
	 * @see #isVisible(int)
	 */
	public synchronized void setVisible(int index, boolean visible,
			boolean redraw) {
		if (index < 0 || index >= layers.length)
			Log.d(TAG, "There is no layer matching");
		boolean current = isVisible(index);
		if (current == visible)
			return;
		// Views are collected before the layer flag changes, because isVisible(view, index)
		// includes that flag and would report false once the layer is hidden.
		Vector invalidate = null;
		if (redraw && !visible) {
			for (Iterator anIter = getAllView(); anIter.hasNext();) {
				GraphicView view = (GraphicView) anIter.next();
				if (isVisible(view, index)) {
					if (invalidate == null)
						invalidate = new Vector(5);
					invalidate.add(view);
				}
			}
		}
		// Update the layer visibility, then invalidate the affected views
		layers[index].setVisibleFlag(visible);
		if (!redraw)
			return;
		if (visible) {
			for (Iterator anIter = getAllView(); anIter.hasNext();) {
				GraphicView view = (GraphicView) anIter.next();
				if (isVisible(view, index))
					view.invalidate();
			}
		} else if (invalidate != null) {
			for (Iterator anIter = invalidate.iterator(); anIter.hasNext();) {
				GraphicView view = (GraphicView) anIter.next();
				view.invalidate();
			}
		}
	}

	/**
	 * Sets the visible flag for the specified object and optionally invalidates
	 * the region. Objects without an object property are not changed.
	 * 
	 * @param object
	 *            The object to be acted on.
	 * @param visible
	 *            If true, the object is to be visible.
	 * @param redraw
	 *            If on, invalidates object region.
	 * @see #setVisible(int,boolean,boolean)
	 */
	public void setVisible(ShapeObject object, boolean visible, boolean redraw) {
		boolean fireContent = false;
		synchronized (this) {
			ShapeObjectProperty prop = (ShapeObjectProperty) object
					.getAttribute("$ObjectProperty");
			if (prop == null)
				return;

			/*
			 * Nothing to do if the object already has the visibility being
			 * requested.
			 */
			if (object.isVisible() == visible)
				return;

			ShapeSelection selection = getSelection(object);

			/* Invalidate the region before hiding */
			boolean prevVis = prop.layer.isVisible();
			if (!visible && redraw && prevVis) {
				if (selection != null)
					invalidateRegion(selection);
				invalidateRegion(object);
			}
			// The layer is told about the change while the object still has its old visibility.
			prop.layer.visibilityChanging(object);
			/* Invalidate the region after showing */
			object.setVisible(visible);
			if (visible && redraw && prevVis) {
				if (selection != null)
					invalidateRegion(selection);
				invalidateRegion(object);
			}
			fireContent = true;
		}
		if (fireContent)
			fireObjectChange(8); // visibility changed
	}

	/**
	 * Returns the GraphicLayer in this GraphicModel that this object belongs
	 * to, or null if the object is not in this model.
	 * 
	 * @param object
	 *            The object to get information about.
	 * @return The GraphicLayer for this object.
	 */

	public final synchronized GraphicLayer getLayerForShape(ShapeObject object) {
		ShapeObjectProperty property = (ShapeObjectProperty) object
				.getAttribute("$ObjectProperty");
		if (property == null || object.getShapeObjectBag() != this) {
			Log.d(TAG, "The object is not in this model");
			return null;
		}
		return property.layer;
	}

	/**
	 * Returns the object in a specified GraphicLayer at a specified view
	 * point, or null if there is none or the layer is not visible in the view.
	 * 
	 * @param point
	 *            The point (in view coordinates) to test.
	 * @param layerIndex
	 *            The index of the layer.
	 * @return The specified object, or null if none.
	 */
	public synchronized ShapeObject getObject(SimplePoint point, int layerIndex,
			GraphicView view) {
		if (layerIndex < 0 || layerIndex >= layers.length)
			throw new IllegalArgumentException("There is no layer matching");

		// Transform the point
		Transform2D transformer = view.getTransformerRef();
		// The point is copied before the inverse transform. The layer receives both the
		// model-space point and the original view point.
		SimplePoint gp = new SimplePoint(point.x, point.y);
		if (transformer != null) {
			transformer.inverse(gp);
		}
		// Search for the object, if any
		if (isVisible(view, layerIndex)) {
			ShapeObject object = layers[layerIndex].getObject(gp, point,
					transformer);
			return (object);
		} else
			return (null); // excluded by filter
	}

	/**
	 * Returns the topmost object in the model at a specified view point, or
	 * null if there is none. Only layers visible in the view are searched; the
	 * selection layer is not.
	 * 
	 * @param point
	 *            The point (in view coordinates) to test.
	 * @return The specified object, or null if none.
	 */
	public synchronized ShapeObject getObject(SimplePoint point, GraphicView view) {
		Transform2D transformer = view.getTransformerRef();
		SimplePoint gp = new SimplePoint(point.x, point.y);
		if (transformer != null)
			transformer.inverse(gp);
		// Scan layers from top to 0, skipping the selection layer
		for (int layerIndex = layers.length - 2; layerIndex >= 0; layerIndex--) {
			if (!isVisible(view, layerIndex))
				continue; // excluded by filter

			ShapeObject object = layers[layerIndex].getObject(gp, point,
					transformer);
			if (object != null)
				return object;
		}
		return null;
	}

	/**
	 * Invokes any dispatchers added by addDispatcher().
	 * 
	 * @param e
	 *            The event to dispatch.
	 * @param view
	 *            The view through which the GraphicModel is visible.
	 */
	public boolean fireDispatcher(MotionEvent e, GraphicView view) {
		return handleDispatchers(e, view);
	}

	/**
	 * Returns the move flag for an object. Objects without an object property
	 * are always movable.
	 * 
	 * @see #setMoveFlag(ShapeObject,boolean)
	 */
	public synchronized boolean getMoveFlag(ShapeObject object) {
		ShapeObjectProperty p = (ShapeObjectProperty) object
				.getAttribute("$ObjectProperty");
		if (p == null)
			return true;
		else
			return p.isMovable();
	}

	/**
	 * Passes the event along the registered dispatchers.
	 * 
	 * @param e
	 *            The event.
	 * @param view
	 *            The view through which the GraphicModel is visible.
	 * @return Returns true if the event is a key event and a dispatcher exists.
	 */
	protected boolean handleDispatchers(MotionEvent e, GraphicView view) {
		Iterator iter = dispatchers.iterator();
		while (iter.hasNext()) {
			iter.next();
			if ((Object) e instanceof KeyEvent)
				return true;
		}
		return false;
	}

	/**
	 * Returns the controller for an object.
	 * 
	 * @param object
	 *            The object.
	 * @return The controller for this object.
	 * @see #setObjectController(ShapeObject,ShapeObjectController)
	 * @see ShapeObjectController
	 */
	public final synchronized ShapeObjectController getObjectController(
			ShapeObject object) {
		return (ShapeObjectController) object
				.getAttribute("$ObjectControllerProperty");
	}

	/**
	 * Sets the controller for an object.
	 * 
	 * @param object
	 *            The object.
	 * @param controller
	 *            A controller which may be null to remove it.
	 * @see #getObjectController(ShapeObject)
	 */
	public final synchronized void setObjectController(ShapeObject object,
			ShapeObjectController controller) {
		object.setAttribute("$ObjectControllerProperty", controller);
	}

	/**
	 * Returns the edit flag for an object. Objects without an object property
	 * are always editable.
	 * 
	 * @see #setEditable(ShapeObject,boolean)
	 */
	public synchronized boolean getEditFlag(ShapeObject object) {
		ShapeObjectProperty p = (ShapeObjectProperty) object
				.getAttribute("$ObjectProperty");
		return p != null ? (p.isEditable()) : true;
	}

	public ShapeSelectionFactory getSelectionFactory() {
		return selectionFactory;
	}

	public void setSelectionFactory(ShapeSelectionFactory factory) {
		selectionFactory = factory;
	}

	/**
	 * Returns the selection flag for the indicated layer.
	 * 
	 * @param index
	 *            The index of the layer.
	 * @see #setSelectable(int,boolean)
	 */
	public synchronized boolean getSelectionFlag(int index) {
		if (index >= 0 && index < layers.length - 1)
			return layers[index].getSelectionFlag();
		else
			throw new IllegalArgumentException("There is no layer matching");
	}

	/**
	 * Returns the selection flag for the object.
	 * 
	 * @return True if the object and its layer are selectable.
	 * @see #setSelectable(ShapeObject,boolean)
	 */
	public synchronized boolean getSelectionFlag(ShapeObject object) {
		ShapeObjectProperty property = (ShapeObjectProperty) object
				.getAttribute("$ObjectProperty");
		if (property == null)
			return true;
		// An object with a property is selectable only if both its layer and the object itself
		// allow it. Objects without a property are always selectable.
		return property.layer.getSelectionFlag()
				&& property.isSelectable();
	}

	/**
	 * Deregisters a selection listener.
	 * 
	 * @see SelectionListener
	 * @see #addSelectionController(SelectionListener)
	 */
	public synchronized void removeSelectionListener(SelectionListener sl) {
		if (selectionNotifier == null)
			return;
		selectionNotifier.listeners.remove(sl);
		// The notifier is dropped when it has no listeners left, so selectionChanged does nothing
		// until a listener is added again.
		if (selectionNotifier.listeners.size() == 0)
			selectionNotifier = null;
	}

	/**
	 * Registers a selection listener.
	 * 
	 * @see SelectionListener
	 * @see #removeSelectionListener(SelectionListener)
	 */
	public synchronized void addSelectionController(SelectionListener listener) {
		if (selectionNotifier == null)
			selectionNotifier = new SelectionNotifier(this);

		selectionNotifier.listeners.add(listener);
	}

	/**
	 * Applies a ShapeProcessing to all of the objects in the GraphicModel,
	 * excluding the selection layer.
	 * 
	 * @param action
	 *            The process applied to each object.
	 * @param param
	 *            A parameter to pass to proceed.
	 */
	public synchronized void fire(ShapeProcessing action, Object param) {
		// The selection layer (the last one) is excluded, so the action sees only real objects.
		for (int i = 0; i < layers.length - 1; i++)
			layers[i].fire(action, param);
	}

	/**
	 * Applies a ShapeProcessing to all objects inside a rectangle.
	 * 
	 * @param action
	 *            The process applied to each object.
	 * @param param
	 *            A parameter to pass to proceed.
	 * @param selectArea
	 *            The area in view coordinates.
	 */
	public synchronized void fireInside(ShapeProcessing action, Object param,
			SimpleRectangle selectArea, Transform2D transform) {
		// The area is converted to model coordinates on a copy. Layers receive both the converted
		// and the original rectangle.
		SimpleRectangle tRect = new SimpleRectangle(selectArea);
		if (transform != null)
			transform.inverse(tRect);

		for (int i = 0; i < layers.length - 1; i++)
			layers[i].fireInside(tRect, selectArea, action, param, transform);
	}

	/**
	 * Applies a ShapeProcessing to all objects intersecting a rectangle.
	 * 
	 * @param action
	 *            The process applied to each object.
	 * @param param
	 *            A parameter to pass to proceed.
	 * @param selectArea
	 *            The area in view coordinates.
	 */
	public synchronized void fireIntersects(ShapeProcessing action, Object param,
			SimpleRectangle selectArea, Transform2D transform) {
		SimpleRectangle tRect = new SimpleRectangle(selectArea);
		if (transform != null)
			transform.inverse(tRect);

		for (int i = 0; i < layers.length - 1; i++)
			layers[i].fireIntersects(tRect, selectArea, action, param, transform);
	}

	/**
	 * Returns true if the object currently has a selection.
	 * 
	 * @param object
	 *            The object being tested.
	 */
	public synchronized boolean isSelectable(ShapeObject object) {
		return getSelection(object) != null;
	}

	/**
	 * Sends a "selection change" notification for a given object to all
	 * registered selection listeners.
	 */
	protected synchronized void selectionChanged(ShapeObject object) {
		if (selectionNotifier != null) {
			SelectionNotifier notifier = selectionNotifier;
			// The same event instance is reused for every notification, so its fields change with
			// the next call.
			notifier.event.object = object;
			notifier.event.selecting = notifier.model.getSelectingFlag();
			notifier.event.deselecting = notifier.model.notifyingDeselect;
			for (Iterator e = notifier.listeners.iterator(); e.hasNext();) {
				SelectionListener listener = (SelectionListener) e.next();
				listener.selectionChanged(notifier.event);
			}
		}
	}

	/**
	 * Sets or unsets the selecting flag in the model. While the flag is set,
	 * selection notifications are delayed; on clearing, the pending selection
	 * is notified.
	 */
	public void setSelectingFlag(boolean on) {
		if (on == selectingFlag)
			return;
		if (!on && pendingSelection != null) {
			/*
			 * Set the flag in case the selection message is dependent on it
			 * turning false.
			 */
			notifyingDeselect = true;
			selectionChanged(pendingSelection);
			notifyingDeselect = false;
			pendingSelection = null;
		}
		selectingFlag = on;
	}

	/**
	 * Returns true if changes are pending.
	 */
	public final boolean getObjectChangePending() {
		return objectChangePending;
	}

	/**
	 * Returns whether change notification is enabled.
	 */
	public boolean getObjectChangeFlag() {
		return objectChangeEnabled;
	}

	/**
	 * Sets the change flag; clearing it suppresses change notification.
	 * Pending changes are fired when it is set again.
	 */
	public void setObjectChangeFlag(boolean on) {
		boolean fire = false;
		synchronized (this) {
			objectChangeEnabled = on;
			// The decision is made under the lock, but the pending bits are delivered outside it.
			// Clearing the flag never fires; setting it fires only if something was recorded
			// meanwhile.
			fire = on && objectChangePending;
		}
		if (fire)
			fireObjectChange(0);
	}

	/**
	 * Notifies about a change in the model contents.
	 */
	public void fireObjectChange() {
		fireObjectChange(0);
	}

	/**
	 * Issues a change notification with the given bits, or records them as
	 * pending if notification is disabled.
	 * 
	 * @param bit
	 *            Change bits.
	 * @see #setObjectChangeFlag
	 */
	public void fireObjectChange(int bit) {
		int bits = 0;
		boolean set = false;
		synchronized (this) {
			boolean on = getObjectChangeFlag();
			if (on) {
				objectChangeBits |= bit;
				objectChangePending = false;
				// Hands back everything accumulated since the last notification and resets it. For
				// example, a removal (2) and then a move (4) while notification is disabled leave 6
				// pending, and re-enabling delivers 6 in a single contentsChanged call.
				bits = objectChangeBits;
				objectChangeBits = 0;
			} else {
				objectChangePending = true;
				objectChangeBits |= bit;
			}
			set = on;
		}
		// contentsChanged runs outside this method's lock. If the caller holds the model's
		// monitor, as removeAllSelection does when it restores the flag, the lock is still held
		// during the call.
		if (set)
			contentsChanged(bits);
	}

	/*
	 * Removes an object and its selection from the quadtrees, optionally
	 * invalidating their regions.
	 */
	private synchronized void detachFromQuadtree(ShapeObject object, boolean redraw) {
		GraphicLayer layer = getLayerForShape(object);
		ShapeSelection selection = getSelection(object);

		// Invalidate all starting regions
		if (redraw) {
			if (selection != null)
				invalidateRegion(selection);
			invalidateRegion(object);
		}

		layer.removeFromQuadtree(object);
		if (selection != null)
			layers[layers.length - 1].removeFromQuadtree(selection);
	}

	/*
	 * Adds an object and its selection to the quadtrees, optionally
	 * invalidating their regions.
	 */
	private synchronized void attachToQuadtree(ShapeObject object, boolean redraw) {
		GraphicLayer layer = getLayerForShape(object);
		ShapeSelection selection = getSelection(object);

		// Invalidate all ending regions
		if (redraw) {
			if (selection != null)
				invalidateRegion(selection);
			invalidateRegion(object);
		}

		layer.addToQuadtree(object);

		if (selection != null) {
			layers[layers.length - 1].addToQuadtree(selection);
		}
	}

	/**
	 * Translates all selected objects by an amount in view coordinates.
	 * 
	 * @param x
	 *            Translate amount horizontally.
	 * @param y
	 *            Translate amount vertically.
	 */
	public void translateSelection(int x, int y, GraphicView view) {
		translateSelection((float) x, (float) y, view);
	}

	/**
	 * Translates all selected objects by an amount in view coordinates. If the
	 * view has a transform, the amount is converted to object coordinates
	 * around the center of each object.
	 */
	public void translateSelection(float dx, float dy, GraphicView view) {
		synchronized (this) {
			SimplePoint point = new SimplePoint();
			// Returning here, before startRedraw, keeps the redraw depth balanced. It also skips
			// the change notification at the end.
			if (dx == 0 && dy == 0)
				return; // no movement

			startRedraw();
			try {
				Transform2D transform = view.getTransformerRef();
				for (ShapeIterator anIter = getAllSelection(); anIter
						.hasNext();) {
					ShapeSelection selection = (ShapeSelection) anIter.next();
					ShapeObject object = selection.getObject();

					// Skip objects that may not be moved
					if (!getMoveFlag(object)) {
						ShapeObjectProperty property = (ShapeObjectProperty) object
								.getAttribute("$ObjectProperty");
						if (property == null || !property.canTranslate())
							continue;
					}

					// The object is taken out of the quadtrees before it changes and put back
					// afterward, so lookups match its new bounds. With redraw on, both the old and
					// new regions are invalidated.
					detachFromQuadtree(object, true);

					// Under a transform, the delta is applied in view space around the object's
					// center and then converted back. For example, with a uniform scale of 2,
					// center (10, 10) maps to (20, 20). A dx of 5 gives (25, 20), which maps back
					// to (12.5, 10), so the object moves by 2.5.
					if (transform != null) {
						SimpleRectangle bounds = object.getMBR(null);
						float cx = bounds.x + bounds.width / 2.0f;
						float cy = bounds.y + bounds.height / 2.0f;
						point.move(cx, cy);

						/*
						 * Translate in view space then transform back into
						 * object space
						 */
						transform.apply(point);
						point.translate(dx, dy);
						transform.inverse(point);

						float stepdx = point.x - cx;
						float stepdy = point.y - cy;
						object.translate(stepdx, stepdy);
					} else
						object.translate(dx, dy);

					// Re-add to quadtree under new position
					attachToQuadtree(object, true);
				}
			} finally {
				redrawAllView();
			}
		}

		/*
		 * Fire after releasing the lock.
		 */
		fireObjectChange(4); // objects moved
	}

	/**
	 * Gets the number of selected objects.
	 */
	public final synchronized int countSelection() {
		// This is the number of entries in the selection layer, one per selected object.
		return layers[layers.length - 1].countObject();
	}

	protected void contentsChanged() {
		contentsChanged(0);
	}

	protected void contentsChanged(int bits) {
	}

	/**
	 * Returns an iterator over all objects in the model.
	 */
	public final synchronized ShapeIterator getAllObject() {
		return new ObjectIterator(this);
	}

	/**
	 * Returns an iterator over all objects on a particular GraphicLayer.
	 * 
	 * @see #getAllObject()
	 * @param layerIndex
	 *            The index of the layer for which to get objects.
	 */
	public final synchronized ShapeIterator getAllObject(int layerIndex) {
		return layers[layerIndex].getIterator();
	}

	/**
	 * Returns an iterator over the selection layer.
	 */
	public final synchronized ShapeIterator getAllSelection() {
		return layers[layers.length - 1].getIterator();
	}

	/**
	 * Returns the value of the selecting flag.
	 */
	public boolean getSelectingFlag() {
		return selectingFlag;
	}

	/**
	 * Deselects all objects. Change notification and selection notification
	 * are held back until done.
	 * 
	 * @see #setSelected(ShapeObject,boolean,boolean)
	 * @see #removeAllSelection(boolean)
	 */
	public synchronized void releaseAll(boolean redraw) {
		boolean wasOn = getObjectChangeFlag();

		// The flag is only set, and later cleared, when it was not already on, so nested calls
		// leave the outer caller's state alone. While it is on, each setSelected reports the
		// previous object and holds back the latest one.
		boolean setFlag = getSelectingFlag() == false;
		if (setFlag)
			setSelectingFlag(true);

		setObjectChangeFlag(false);
		if (redraw)
			startRedraw();
		try {
			for (ShapeIterator iter = getAllSelection(); iter.hasNext();) {
				ShapeSelection selection = (ShapeSelection) iter.next();
				setSelected(selection.getObject(), false, redraw);

				// the selection layer changed; start over
				iter = getAllSelection();
			}
		} finally {
			// Order matters here. Views are redrawn first, then restoring the change flag may fire
			// the accumulated change bits. Clearing the selecting flag comes last and reports the
			// final pending object with notifyingDeselect set.
			if (redraw)
				redrawAllView();
			setObjectChangeFlag(wasOn);

			if (setFlag)
				setSelectingFlag(false);
		}
	}

	/**
	 * Removes all selected objects from the model.
	 * 
	 * @see #releaseAll(boolean)
	 * @see #removeObject(ShapeObject,boolean)
	 * @param redraw
	 *            if true, redraw region.
	 */

	public synchronized void removeAllSelection(boolean redraw) {
		// Suppress contents changing
		boolean wasOn = getObjectChangeFlag();
		setObjectChangeFlag(false);
		if (redraw)
			startRedraw();
		try {
			// Objects are collected first because removeObject deselects each one, and that
			// changes the selection layer while it would be iterated.
			ShapeObjectContainer objectsToDelete = new ShapeObjectContainer(100);
			for (ShapeIterator iter = getAllSelection(); iter
					.hasNext();) {
				ShapeSelection selection = (ShapeSelection) iter.next();
				objectsToDelete.addElement(selection.getObject());
			}
			for (ShapeIterator iter = objectsToDelete.elements(); iter.hasNext();) {
				ShapeObject object = iter.next();
				// An object may already have left this model by the time it is reached. Removing
				// it again would index into the wrong layer.
				if (object.getShapeObjectBag() == this)
					removeObject(object, redraw);
			}
		} finally {
			setObjectChangeFlag(wasOn);
			if (redraw)
				redrawAllView();
		}
	}

	/**
	 * Returns true if and only if the object is in this bag.
	 * 
	 * @param object
	 *            The ShapeObject being tested.
	 */
	public synchronized boolean checkObject(ShapeObject object) {
		return object.getShapeObjectBag() == this;
	}

	/**
	 * Returns the selection of an object, or null if it is not selected.
	 */
	public final synchronized ShapeSelection getSelection(ShapeObject object) {
		return (ShapeSelection) object.getAttribute("$Selection");
	}

	/**
	 * Returns the selection at a view point, or null if there is none or the
	 * layer of its object is not visible in the view.
	 */
	public synchronized ShapeSelection getSelection(SimplePoint point, GraphicView view) {
		Log.d(TAG, "getSelection() called. layer count : " + layers.length);
		Transform2D transformer = view.getTransformerRef();
		SimplePoint gp = new SimplePoint(point.x, point.y);
		if (transformer != null)
			transformer.inverse(gp);
		ShapeSelection selection = (ShapeSelection) layers[layers.length - 1]
				.getObject(gp, point, transformer);
		// getLayerIndexForShape throws if the selected object is no longer in this model.
		if (selection != null
				&& isVisible(view, getLayerIndexForShape(selection.getObject())))
			return selection;
		return null;
	}

	/**
	 * Returns the index of the layer an object belongs to.
	 * 
	 * @exception IllegalArgumentException
	 *                if the object is not in this model.
	 */
	public final synchronized int getLayerIndexForShape(ShapeObject object) {
		ShapeObjectProperty property = (ShapeObjectProperty) object
				.getAttribute("$ObjectProperty");
		if (property != null && object.getShapeObjectBag() == this)
			return property.layer.getIndex();
		throw new IllegalArgumentException("The object is not in this model");
	}

	private synchronized void setSelectionAttribute(ShapeObject object, ShapeSelection selection) {
		object.setAttribute("$Selection", selection);
	}

	/**
	 * Selects or deselects an object and notifies the selection listeners,
	 * or keeps the object pending while the selecting flag is set.
	 * 
	 * @param object
	 *            The object.
	 * @param selected
	 *            If true, the object is selected.
	 * @param redraw
	 *            If true, the selection region is redrawn.
	 */
	public synchronized void setSelected(ShapeObject object, boolean selected,
			boolean redraw) {
		if (object == null)
			throw new IllegalArgumentException("Object cannot be null");
		if (!checkObject(object))
			throw new IllegalArgumentException("The object is not in this model");

		ShapeSelection selection = getSelection(object);
		if (selected) {
			if (selection != null || !getSelectionFlag(object))
				return;
			// Selection creation falls through in order: the installed factory, then this model if
			// it is itself a factory, then the object's own createSelection.
			if (selectionFactory != null)
				selection = selectionFactory.makeSelection(object);
			if (selection == null && this instanceof ShapeSelectionFactory)
				selection = ((ShapeSelectionFactory) this).makeSelection(object);
			if (selection == null)
				selection = object.createSelection();
			// The attribute is set before the selection is added, so getSelection already answers
			// non-null while the selection layer is updated.
			setSelectionAttribute(object, selection);
			// Selections are forced into the last layer by addObject and do not fire an
			// object-added change.
			addObject(selection, layers.length - 1, false);
			if (redraw)
				redrawObject(selection);
		} else {
			if (selection == null)
				return;
			layers[layers.length - 1].removeObject(selection);
			setSelectionAttribute(object, null);
			if (redraw)
				redrawObject(selection);
		}

		// The previously held-back object is always reported now, whether or not the flag is still
		// on. While the flag is set, notifications therefore lag one call behind and only the
		// latest object waits.
		if (pendingSelection != null)
			selectionChanged(pendingSelection);
		if (selectingFlag) {
			pendingSelection = object;
			return;
		}
		pendingSelection = null;
		selectionChanged(object);
	}

	/**
	 * Creates the object property attached to an object added to the model.
	 * 
	 * @see ShapeObjectProperty
	 */
	public ShapeObjectProperty createObjectProperty(ShapeObject object) {
		return new ShapeObjectProperty();
	}

	/**
	 * Invalidates the area covered by the object and redraws it.
	 */
	public synchronized void redrawObject(ShapeObject object) {
		startRedraw();
		try {
			invalidateRegion(object);
		} finally {
			redrawAllView();
		}
	}

	/**
	 * Ends one startRedraw(); when the nesting count returns to zero, all
	 * views are redrawn.
	 * 
	 * @see #startRedraw()
	 * @see #isInvalidating()
	 */
	public synchronized void redrawAllView() {
		if (redrawDepth == 0)
			Log.d(TAG, "model.redrawAllView without startRedraw");

		// A call without a matching start only logs. Views are redrawn only when the outermost
		// level ends.
		if (redrawDepth != 0) {
			redrawDepth--;

			// Revalidate each GraphicView
			if (redrawDepth == 0) {
				for (Iterator anIter = getAllView(); anIter.hasNext();) {
					GraphicView view = (GraphicView) anIter.next();
					view.redrawAllView();
				}
			}
		}
	}

	public synchronized boolean isInvalidating() {
		return redrawDepth != 0;
	}

	/**
	 * Starts invalidation for subsequent operations. Each call must be
	 * balanced by one redrawAllView() call.
	 * <p>
	 * Usage:
	 * 
	 * <pre>
	 *    model.startRedraw();
	 *    try {
	 *       .
	 *       .
	 *       .
	 *    } finally {
	 *       model.redrawAllView();
	 *    }
	 * </pre>
	 * 
	 * @see #redrawAllView()
	 * @see #isInvalidating()
	 */
	public synchronized void startRedraw() {
		// Only the outermost start clears the views' accumulated regions. Nested starts, such as
		// redrawObject inside removeObject, add to the same regions.
		++redrawDepth;

		if (redrawDepth == 0)
			Log.d(TAG, "Error in GraphicModel : no startRedraw()");

		/*
		 * On the outermost call, the accumulated regions of all views are
		 * cleared.
		 */
		if (redrawDepth == 1) {
			for (Iterator anIter = getAllView(); anIter.hasNext();) {
				GraphicView view = (GraphicView) anIter.next();
				view.getRegion().empty();
			}
		}
	}

	/**
	 * Applies a ShapeProcessing to a particular object, keeping the quadtrees
	 * up to date and firing a change if its visibility or bounds changed.
	 * 
	 * @param object
	 *            The object to manipulate.
	 * @param action
	 *            The process applied to the object.
	 * @param param
	 *            A parameter to pass to proceed.
	 * @param redraw
	 *            Region containing object is invalidated if redraw is on.
	 */
	public void processObject(ShapeObject object, ShapeProcessing action,
			Object param, boolean redraw) {
		int nchange = 0;
		synchronized (this) {
			if (redraw)
				startRedraw();
			try {
				boolean wasVisible = object.isVisible();

				// Save geometry of object before action
				SimpleRectangle oldBounds = object.getMBR(null);

				detachFromQuadtree(object, redraw);

				action.proceed(object, param);

				attachToQuadtree(object, redraw);

				SimpleRectangle newBounds = object.getMBR(null);
				if (wasVisible != object.isVisible())
					nchange |= 8; // visibility changed

				if ((oldBounds.width != newBounds.width)
						|| (oldBounds.height != newBounds.height)
						|| (oldBounds.x != newBounds.x)
						|| (oldBounds.y != newBounds.y)) {
					nchange |= 4; // bounds changed
				}
			} finally {
				if (redraw)
					redrawAllView();
			}
		}
		if (nchange != 0)
			fireObjectChange(nchange);
	}

	/**
	 * Moves an object, keeping the quadtrees up to date.
	 * 
	 * @param dx
	 *            First move argument.
	 * @param dy
	 *            Second move argument.
	 * @param redraw
	 *            Region containing object is invalidated if redraw on.
	 */
	public void moveObject(ShapeObject object, float dx, float dy, boolean redraw) {
		synchronized (this) {
			if (object == null)
				throw new IllegalArgumentException("Object cannot be null");
			if (redraw)
				startRedraw();
			try {
				detachFromQuadtree(object, redraw);

				object.move(dx, dy);

				attachToQuadtree(object, redraw);
			} finally {
				if (redraw)
					redrawAllView();
			}
		}
		fireObjectChange(4); // objects moved
	}

	/**
	 * Invalidates the rectangles of a BoundedRegion in all views and redraws.
	 * 
	 * @param regions
	 *            The regions to redraw.
	 */
	public synchronized void redrawRegion(BoundedRegion regions) {
		startRedraw();
		try {
			for (Enumeration iter = regions.iterator(); iter.hasMoreElements();)
				invalidateRegion((SimpleRectangle) iter.nextElement());
		} finally {
			redrawAllView();
		}
	}

	/**
	 * Removes the object with a given GID from a layer.
	 * 
	 * @see #removeObject(ShapeObject,boolean)
	 */
	public void removeObject(int index, int id, boolean redraw) {
		GraphicLayer layer = layers[index];
		ShapeObject object = layer.getObjectWithGID(id);
		if (object != null)
			removeObject(object, redraw);
	}

	/**
	 * Removes an object from the model, deselecting it first if it is
	 * selected. Selections themselves are ignored.
	 * 
	 * @param object
	 *            The object to remove.
	 * @param redraw
	 *            set if redraw region.
	 * @see #addObject(ShapeObject,boolean)
	 * @see #removeAllSelection(boolean)
	 */
	public void removeObject(ShapeObject object, boolean redraw) {
		if (object == null)
			throw new IllegalArgumentException("Object cannot be null");
		// Selections are removed only through setSelected(object, false, ...). Passing one here
		// does nothing and fires no change.
		if (object instanceof ShapeSelection)
			return;
		synchronized (this) {
			ShapeSelection selObject = getSelection(object);

			if (redraw)
				startRedraw();
			try {
				// Regions must be invalidated before deselecting, because afterwards getSelection
				// returns null and the selection's area would be missed.
				if (redraw) {
					if (selObject != null)
						invalidateRegion(selObject);
					invalidateRegion(object);
				}

				if (selObject != null)
					setSelected(object, false, false);

				int index = object.getIndex();

				layers[index].removeObject(object);
			} finally {
				if (redraw)
					redrawAllView();
			}
		}
		fireObjectChange(2); // object removed
	}

	/**
	 * Moves an object to the position of a rectangle and sets its size to the
	 * rectangle's size.
	 * 
	 * @param object
	 *            The object to resize.
	 * @param newBounds
	 *            The new position and size.
	 * @param redraw
	 *            Redraw this object if on.
	 */
	public void resizeObject(ShapeObject object, SimpleRectangle newBounds, boolean redraw) {
		boolean changeGeo = false;

		if (object != null)
			synchronized (this) {
				if (redraw)
					startRedraw();
				try {
					detachFromQuadtree(object, redraw);

					object.move(newBounds.x, newBounds.y);
					object.setSize(newBounds.width, newBounds.height);

					attachToQuadtree(object, redraw);
					changeGeo = true;
				} finally {
					if (redraw)
						redrawAllView();
				}
			}

		if (changeGeo)
			fireObjectChange(4); // objects moved
	}

	/**
	 * Sets the name of an object. Not supported by this model.
	 * 
	 * @return Always false.
	 */
	public synchronized boolean setObjectName(ShapeObject object, String name) {
		return false;
	}

	/**
	 * Ensures that more than "newSize" layers are present, keeping the
	 * selection layer last.
	 */
	private void ensureLayerCount(int newSize) {
		if (newSize < layers.length)
			return;
		// The extra slot is for the selection layer, which must stay last. For example, with 2
		// slots (layer 0 plus selection) and a request for 4, the array grows to 5. The selection
		// layer moves to index 4, and layers 1 to 3 are created fresh.
		newSize++;
		GraphicLayer oldLayers[] = layers;
		layers = new GraphicLayer[newSize];
		for (int i = 0; i < oldLayers.length; i++)
			layers[i] = oldLayers[i];

		// Move the selection layer to the end
		layers[newSize - 1] = layers[oldLayers.length - 1];
		layers[newSize - 1].setIndex(newSize - 1);

		// Create the layers in between
		for (int i = oldLayers.length - 1; i < newSize - 1; i++)
			layers[i] = createLayer(i);

		// Grow all Views to accommodate new layers.
		for (Iterator anIter = getAllView(); anIter.hasNext();) {
			GraphicView view = (GraphicView) anIter.next();
			view.growLayers(newSize);
		}
	}

	/**
	 * Creates a new GraphicLayer for the given index.
	 * 
	 * @see #addLayer(int)
	 */
	protected GraphicLayer createLayer(int layerIndex) {
		return new GraphicLayer(this, layerIndex, layerCapacity,
				maxInList);
	}

	/**
	 * Returns a particular layer.
	 * 
	 * @param index
	 *            The index of the layer; the last index is the selection
	 *            layer.
	 * @see #getLayer(String)
	 */
	public final synchronized GraphicLayer getLayer(int index) {
		if (index >= 0 && index < layers.length)
			return (layers[index]);
		throw new IllegalArgumentException("There is no layer matching");
	}

	/**
	 * Returns the first layer with the given name, if any.
	 * 
	 * @param name
	 *            The name of the layer.
	 * @return The matching GraphicLayer or null if no such layer.
	 * @see #getLayer(int)
	 */
	public synchronized GraphicLayer getLayer(String name) {
		int n = layers.length;
		// The search runs in index order and includes the selection layer. The lowest index with a
		// matching name wins.
		for (int i = 0; i < n; i++) {
			String layerName = layers[i].getName();
			if (layerName != null && layerName.equals(name))
				return layers[i];
		}
		return null;
	}

	/**
	 * Returns the visible flag of the object itself.
	 * 
	 * @param object
	 *            The object being tested.
	 */
	public synchronized boolean isVisible(ShapeObject object) {
		return object.isVisible();
	}

	/**
	 * Returns the visible flag for a layer.
	 * 
	 * @param index
	 *            The index of the layer.
	 * @see #setVisible(int,boolean,boolean)
	 */
	public synchronized boolean isVisible(int index) {
		if (index >= 0 && index < layers.length)
			return layers[index].isVisible();
		throw new IllegalArgumentException("There is no layer matching");
	}

	/**
	 * Returns whether the object is visible in a view. For objects of this
	 * model, the visibility of their layer in the view is also considered.
	 * 
	 * @param object
	 *            The object being tested.
	 * @param view
	 *            The view of interest.
	 */
	public synchronized boolean isVisible(ShapeObject object, GraphicView view) {
		// For objects of another bag, only the object's own flag counts.
		if (object.isVisible() && object.getShapeObjectBag() == this)
			return isVisible(view, object.getIndex());
		else
			return object.isVisible();
	}

	/**
	 * Returns the visible flag for a layer in a particular view.
	 * 
	 * @param view
	 *            The view of interest.
	 * @param index
	 *            The index of the layer.
	 * @see #setVisible(int,boolean,boolean)
	 */
	public synchronized boolean isVisible(GraphicView view, int index) {
		if (index >= 0 && index < layers.length)
			return isVisible(index) && layers[index].isVisible(view);
		throw new IllegalArgumentException("There is no layer matching");
	}

	/**
	 * Attaches a view to the GraphicModel and initializes its layers.
	 */
	final void attachView(GraphicView view) {
		// views is transient and becomes null after deserialization. It is recreated on demand
		// here and in getAllView.
		if (views == null)
			views = new Vector(2);
		synchronized (views) {
			views.add(view);
			view.initLayers(layers.length);
		}
	}

	final void notifyObjectRemoved(ShapeObject object) {
		objectRemoved(object);
	}

	/**
	 * Called when an object is removed; detaches it from the model and
	 * removes the model's attributes.
	 */
	protected synchronized void objectRemoved(ShapeObject object) {
		// After this, checkObject is false and getSelection returns null for the object.
		object.setShapeObjectBag(null);
		object.removeAttribute("$Selection");
		object.removeAttribute("$ObjectProperty");
	}

	/**
	 * Returns the number of layers, not counting the selection layer.
	 */
	public synchronized int countLayer() {
		// The selection layer is not counted. For example, a model built with the default
		// constructor reports 1.
		return layers.length - 1;
	}

	/**
	 * Adds an object to the model. Selections always go to the selection
	 * layer; for other objects, a negative index means layer 0 and the layer
	 * count grows as needed.
	 * 
	 * @see #setSelected(ShapeObject,boolean,boolean)
	 * @param object
	 *            The object to add.
	 * @param index
	 *            layer index to use.
	 * @param redraw
	 *            Region containing object is redrawn if redraw on.
	 */
	public void addObject(ShapeObject object, int index, boolean redraw) {
		if (object == null)
			throw new IllegalArgumentException("Object cannot be null");
		// An object can belong to only one bag at a time. It must be removed from the other bag
		// first.
		if (object.getShapeObjectBag() != null)
			throw new IllegalArgumentException("Object is already in a bag.");

		boolean fireAdded = false;

		synchronized (this) {
			// Selections always go to the last layer, whatever index is passed. Ordinary objects
			// with a negative index go to layer 0, and an index at or past the selection layer
			// grows the layer count.
			if (object instanceof ShapeSelection) {
				index = layers.length - 1;
			} else {
				if (index < 0)
					index = 0;

				if (index >= layers.length - 1)
					ensureLayerCount(index + 1);
			}

			ShapeObjectProperty property = createObjectProperty(object);

			object.setShapeObjectBag(this);
			object.setIndex(index);
			// An object without its own paint takes the destination layer's paint.
			if (object.getPaint() == null)
				object.setPaint(layers[index].getPaint());

			object.setAttribute("$ObjectProperty", property);

			// Record the layer in the object property
			GraphicLayer destLayer = layers[index];
			ShapeObjectProperty attached = (ShapeObjectProperty) object
					.getAttribute("$ObjectProperty");
			if (attached != null && object.getShapeObjectBag() == this)
				attached.layer = destLayer;
			else
				Log.d(TAG, "The object is not in this model");

			layers[index].addObject(object);

			String name = object.getName();
			if (null != name) {
				setObjectName(object, name);
			}
			if (redraw)
				redrawObject(object);
			// Only non-selection objects report an added change (bit 1).
			fireAdded = (index != layers.length - 1);
		}

		if (fireAdded)
			fireObjectChange(1); // object added
	}

	/**
	 * Returns an iterator over all attached views.
	 */
	public final Iterator getAllView() {
		if (views == null)
			views = new Vector(2);
		return views.iterator();
	}

	/**
	 * Adds an object to the current layer.
	 */
	public void addObject(ShapeObject object, boolean redraw) {
		addObject(object, currentLayer, redraw);
	}

	/**
	 * Keeps the number of rectangles in a region small by replacing them with
	 * their bounding rectangle.
	 */
	private static void limitRegionSize(BoundedRegion region) {
		// A region with more than 32 rectangles is replaced by one bounding rectangle. This trades
		// a larger repaint area for fewer rectangles.
		if (region.countObject() > 32) {
			SimpleRectangle bounds = region.getMBR();
			region.empty();
			region.add(bounds);
		}
	}

	/**
	 * Invalidates the region of an object in all views in which it is
	 * visible, clipped to the view rectangle.
	 */
	public synchronized void invalidateRegion(ShapeObject object) {
		SimpleRectangle viewingBounds = new SimpleRectangle();

		for (Iterator itor = getAllView(); itor.hasNext();) {
			GraphicView view = (GraphicView) itor.next();
			if (!isVisible(object, view))
				continue;

			// These bounds are in view coordinates. Only this variant clips them to the view's
			// width and height before adding them to the region.
			SimpleRectangle bounds = object.getMBR(view.getTransformerRef());

			// Clip to the visible area of the view
			Rect viewingRect = view.getRect();
			viewingBounds.setSize(viewingRect.right - viewingRect.left,
					viewingRect.bottom - viewingRect.top);
			if (viewingBounds.intersects(bounds)) {
				bounds.intersection(viewingBounds);
				view.getRegion().add(bounds);

				limitRegionSize(view.getRegion());
			}
		}
	}

	/**
	 * Invalidates a rectangle (in model coordinates) in one view if it
	 * intersects the view rectangle.
	 */
	public synchronized void invalidateRegion(GraphicView view,
			SimpleRectangle newBounds) {
		SimpleRectangle viewingBounds = new SimpleRectangle();

		Transform2D transformer = view.getTransformerRef();

		SimpleRectangle bounds = new SimpleRectangle(newBounds);

		// Convert to view coordinates
		if (transformer != null) {
			transformer.apply(bounds);
		}

		Rect viewingRect = view.getRect();
		viewingBounds.setSize(viewingRect.right - viewingRect.left,
				viewingRect.bottom - viewingRect.top);

		// Unlike the object variant, the rectangle is added unclipped once it touches the view.
		if (viewingBounds.intersects(bounds)) {
			view.getRegion().add(bounds);

			limitRegionSize(view.getRegion());
		}
	}

	/**
	 * Invalidates a rectangle (in model coordinates) in every view whose
	 * rectangle it intersects.
	 */
	public synchronized void invalidateRegion(SimpleRectangle newBounds) {
		SimpleRectangle viewingBounds = new SimpleRectangle();
		for (Iterator anIter = getAllView(); anIter.hasNext();) {
			GraphicView view = (GraphicView) anIter.next();
			Transform2D transformer = view.getTransformerRef();
			SimpleRectangle bounds = new SimpleRectangle(newBounds);
			if (transformer != null)
				transformer.apply(bounds);

			Rect viewingRect = view.getRect();
			viewingBounds.setSize(viewingRect.right - viewingRect.left,
					viewingRect.bottom - viewingRect.top);
			if (viewingBounds.intersects(bounds)) {
				view.getRegion().add(bounds);

				limitRegionSize(view.getRegion());
			}
		}
	}

	/**
	 * Dispatches a motion event from a view, first to the touched object's
	 * controller, then to the dispatchers.
	 * 
	 * @param e
	 *            The MotionEvent
	 * @param view
	 *            The view through which the GraphicModel is visible.
	 * @return Returns true if the event is handled.
	 */
	public boolean processEvent(MotionEvent e, GraphicView view) {
		Log.d(TAG, "processEvent() called.");
		// Dispatchers are consulted only when no object controller handled the event.
		if (!dispatchToObjects(e, view))
			return fireDispatcher(e, view);
		return true;
	}

	/**
	 * Passes a motion event to the controller of an object. Returns false if
	 * the object is null or has no controller.
	 */
	protected boolean processMotionEvent(ShapeObject object, MotionEvent e,
			GraphicView view) {
		if (object != null) {
			ShapeObjectController controller = getObjectController(object);
			if (controller != null)
				return controller.processMotionEvent(object, e, view);
		}
		return false;
	}

	/**
	 * Tracks the touched object: ACTION_DOWN looks up the object under the
	 * touch point, ACTION_UP clears it. The event is then passed to the
	 * touched object's controller.
	 * 
	 * @param e
	 *            The motion event.
	 * @param view
	 *            The view through which the GraphicModel is visible.
	 * @return Returns true if the object's controller handled the event.
	 * @see ShapeObjectController
	 * @see #setObjectController(ShapeObject,ShapeObjectController)
	 */
	protected boolean dispatchToObjects(MotionEvent e, GraphicView view) {
		Log.d(TAG, "dispatchToObjects() called.");
		// An object removed from the model since ACTION_DOWN has no bag. It no longer receives
		// events.
		if (touchedObject != null
				&& touchedObject.getShapeObjectBag() == null)
			touchedObject = null;

		int control = e.getAction();
		// The object is captured before the switch, so ACTION_UP is still delivered to the object
		// hit on ACTION_DOWN even though touchedObject is cleared below.
		ShapeObject currObject = touchedObject; // Null iff not touched

		switch (control) {
		case MotionEvent.ACTION_DOWN:
			touchActive = true;
			touchX = e.getX();
			touchY = e.getY();

			touchedObject = getObject(new SimplePoint(touchX, touchY), view);
			Log.d(TAG, "getObject on ACTION_DOWN : " + touchedObject);

			currObject = touchedObject;
			break;
		case MotionEvent.ACTION_UP:
			if (touchActive) {
				touchActive = false;

				touchX = e.getX();
				touchY = e.getY();

				touchedObject = null;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = e.getX();
			touchY = e.getY();
			break;
		default:
			break;
		}

		if (currObject != null) {
			if (!processMotionEvent(currObject, e, view))
				return false;
			return true;
		} else
			return false;
	}

}
