package org.dallarel.iview.graphic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is a view drawing an associated GraphicModel.
 */
public class GraphicView extends View implements View.OnTouchListener,ShapeObjectControllerContext{

  public static final String TAG = "GraphicView";
  
  private transient boolean cacheDirty;
  private int viewWidth = 0;
  private int viewHeight = 0;
  private int backgroundColor;
  private int viewTransparency;
  private Canvas canvas;
  private Bitmap bitmap;
  private Paint paint;
  
  public Bitmap backgroundImage;
  
  private GraphicModel model;
  private Vector transformerListeners;
  private GridSpace gridSpace;
  private Vector controllerListeners;
  private TransformerChangedEvent transformerEvent;
  private Vector controllers;
  private ControllerChangedEvent controllerEvent;
  private Transform2D transformer;
  private int defaultXORColor;
  private int defaultGhostColor;
  private BoundedRegion region;
  private boolean[] layerVisible;
  private int redrawMode = 0; /*!< When to redraw the drawing during a user action. */
  private boolean ratioFlag = false; /*!< True -> Keep ratio when zooming views. */
  private transient boolean bufferInvalid;
  private boolean doubleBuffering;
  private transient Bitmap bufferBitmap; 
  
  // Set of methods to construct it. 
  /**
   * A new empty GraphicView with a new empty model will be generated.
   */
  public GraphicView(Context context) {
    this(context, new GraphicModel(), null);
  }
  
  public GraphicView(Context context, AttributeSet attrs) {
	  this(context, attrs, new GraphicModel(), null);
  }
  
  public GraphicView(Context context, GraphicModel gm) {
	  this(context, gm, null);
  }
  
  public GraphicView(Context context, AttributeSet attrs, GraphicModel gm) {
	  this(context, attrs, gm, null);
  }
  
  public GraphicView(Context context, GraphicModel gm, Transform2D ct) {
	    super(context);
	    initialize(gm, ct);
  }
  
  public GraphicView(Context context, AttributeSet attrs, GraphicModel gm, Transform2D ct) {
	    super(context,attrs);
	    initialize(gm, ct);
}
  
  /**
   * Sets up the view for the model @a gm, starting with the transform
   * @a ct if it is not null.
   * @param gm The model the view is showing.
   * @param ct The initial transform or null.
   */
  private void initialize(GraphicModel gm, Transform2D ct) {
    controllers = new Vector(2);
    transformer = new Transform2D();
    redrawMode = 0;
    ratioFlag = false;
    model = gm;
    region = new BoundedRegion();
    transformerEvent = new TransformerChangedEvent(this,null,null);
    controllerEvent = new ControllerChangedEvent(this,null,null);
    // Only the values of ct are copied; later changes to ct do not reach the view.
    if (ct != null)
      transformer.setValues(ct.getx11(),ct.getx12(),ct.getx21(),ct.getx22(),
			    ct.getx0(),ct.gety0());
    verifyTransformer();
    if (gm != null)
      gm.attachView(this);
    bufferBitmap = null;
    transformerListeners = null;
    controllerListeners = null;
    bufferInvalid = false;
    doubleBuffering = false;
    cacheDirty = false;
    gridSpace = null;
    paint = new Paint();
    // 0xFFFFFFFF means no transparency pass in onDraw.
    viewTransparency = 0xFFFFFFFF;
    setOnTouchListener(this);
  }
  
  /**
   * Returns the model shown by this view.
   */
  public final GraphicModel getGraphicModel()
  {
    return model;
  }

  /**
   * Method to set the model.
   * @param gm The new model for the view.
   */
  public void setGraphicModel(GraphicModel gm)
  {
    model = gm;
    if (model != null)
      model.attachView(this);
  }
  
  public void setViewTransparency(int transparency){
	  viewTransparency = transparency;
  }

  /**
   * You can use this method to set when the view redraws itself
   * during an user action.
   */
  public final void setRedrawMode(int val)
  {
    redrawMode = val;
  }
  
  /**
   * You should use this method to request and set the
   * current redraw mode.
   */ 
  public final int getRedrawMode()
  {
    return redrawMode;
  }
  
  /**
   * You should use this method to set a layer of the view to be visible or not.
   */
  public void setVisible(int layer,boolean value) {
    // Out-of-range layers are ignored; initLayers must have run first.
    if ((layer >= 0) && (layer <layerVisible.length))
      layerVisible[layer] = value;
  }
  
  /**
   * 	Returns the grid space of this GraphicView or null if the view doesn't use one. 
   */
  public GridSpace getGridSpace() {
      return gridSpace;
  }
  
  /**
   * 	Sets a new grid space for the view. 
   */
  public void setGridSpace(GridSpace gs) {
      gridSpace = gs;
  }
  
  /**
   * Returns true if this view uses double buffering.
   */
  public final boolean getDoubleBuffering() {
      return doubleBuffering;
	  }
	 
  public final void setDoubleBuffering(boolean on) {
      bufferInvalid = false;
      if (!on) {
	if (doubleBuffering) {
	    bufferBitmap = null;
	    doubleBuffering = false;
	    
	} 
      } else doubleBuffering = true;
	 
  }
	 
  public void setRect(int left, int top, int right, int bottom) {
      if (doubleBuffering)
	  {
	      bufferBitmap = null;
	  }
  }
	 
  public void setLayerSymbol(int index, Paint symbol, boolean redraw) {
      GraphicLayer layer = model.getLayer(index);
      if (symbol != null) 
	  layer.setPaint(symbol);
      
      if (redraw) {
	  SimpleRectangle viewBounds = new SimpleRectangle();
	  if (model.isVisible(this,index)) {
	      SimpleRectangle layerBounds = layer.calculateMBR(transformer);
	      Rect rect = getRect();
	      // The layer MBR is clipped to a rectangle of the view's size before its area is added to
	      // the damaged region.
	      viewBounds.setSize(rect.right - rect.left, rect.bottom - rect.top);

	      if (viewBounds.intersects(layerBounds)) {
		  layerBounds.intersection(viewBounds);
		  getRegion().add(layerBounds);
	      }
	  }
	  invalidate();
      }
  }
	 
  public final void addTransformerListener(TransformerListener listener) 
  {
      // Listener lists exist only while they have entries; removing the last one sets the list
      // back to null.
      if (transformerListeners == null) transformerListeners = new Vector(2);
      transformerListeners.add(listener);
  }
	
  public final void removeTransformerListener(TransformerListener t) {
	if (transformerListeners == null)
	    return;

		else {
			transformerListeners.remove(t);
			if (transformerListeners.size() == 0) 
				transformerListeners = null;
		}
	 }
  /* ======================================= */
  /* * CONTROLLER LISTENERS METHODS         */
  /* ======================================= */
	 
  public final void addControllerListener(ControllerListener listener)
	 {
      if (controllerListeners == null)
	  controllerListeners = new Vector(2);
      controllerListeners.add(listener);
	 }
  final void growLayers(int count) {
      boolean visible[] = new boolean[count];
      for (int j = 0; j < layerVisible.length - 1; j++)
	  visible[j] = layerVisible[j];
	 
      for (int k = layerVisible.length - 1; k < visible.length - 1; k++)
	  visible[k] = true;
	 
      // The flag of the old last layer always moves to the new last index, so count must be at
      // least the old length.
      visible[count - 1] = layerVisible[layerVisible.length - 1];
      layerVisible = visible;
  }
	 
  final void initLayers(int count) {
      layerVisible = new boolean[count];
      for (int j = 0; j < count; j++)
	  layerVisible[j] = true;
  }
	 
  public final int getDefaultGhostColor() {
      return defaultGhostColor;
  }
	 
  public final int getDefaultXORColor() {
      return defaultXORColor;
  }
	 
  public final void setDefaultGhostColor(int color) {
      defaultGhostColor = color;
  }
	 
  public final void setDefaultXORColor(int color) {
      defaultXORColor = color;
  }
  public void makeVisible(SimplePoint point) {
      int width = getRight() - getLeft();
      int height = getBottom() - getTop();
      float dx = 0.0F;
      float dy = 0.0F;
      // The point is shifted onto the nearest edge, e.g. x=-5 moves by 5 to 0, and x=120 in a
      // 100-wide view moves by -20 to 100.
      if (point.x < 0.0F)
	  dx = -point.x;
      if (point.y < 0.0F)
	  dy = -point.y;
      if (point.x > width)
	  dx = width - point.x;
      if (point.y > height)
	  dy = height - point.y;
      translate(dx, dy, true);
  }
	 
	
  public void makeVisible(SimpleRectangle rectangle) {
	    float height = getBottom() - getTop();
	    float width = getRight() - getLeft();
	    float dx = 0.0F;
	    float dy = 0.0F;
	    // A rectangle wider than the view only has its left edge pulled to the centre or its
	    // centre pulled to 0. A narrower one is moved fully inside, one pixel short of the right
	    // edge: x=80, width 30 in 100 wide moves by -11 to 69..99.
	    if (rectangle.width > width) {
		if (rectangle.x > width / 2F)
		    dx = width / 2F - rectangle.x;
		else
		    if ((rectangle.x + rectangle.width / 2F) < 0F)
			dx = -rectangle.x - rectangle.width / 2F;
	    } else if (rectangle.x < 0F)
		dx = -rectangle.x;
	    else if ((rectangle.x + rectangle.width) > width)
		dx = width - (rectangle.x + rectangle.width) - 1F;
	    if (rectangle.height > height) {
		if (rectangle.y > height / 2F)
		    dy = height / 2F - rectangle.y;
		else
		    if ((rectangle.y + rectangle.height / 2F) < 0F)
			dy = -rectangle.y - rectangle.height / 2F;
	    } else if (rectangle.y < 0F)
		dy = -rectangle.y;
	    else if ((rectangle.y + rectangle.height) > height)
		dy = height - (rectangle.y + rectangle.height) - 1F;
	    translate(dx, dy, true);
  }
  final void insertLayer(int count, int at) {
      boolean visible[] = new boolean[count + 1];
      int k;
      for (k = 0; k < at; k++)
	  visible[k] = layerVisible[k];
      // The new layer at index at starts visible and later flags shift up by one. For [a,b,c],
      // insertLayer(3,1) gives [a,true,b,c]; count must not exceed the old length.
      visible[k] = true;
      for (; k < count; k++)
	  visible[k + 1] = layerVisible[k];
      layerVisible = visible;
  }
  
  public final boolean getRatioFlag()
  {
      return ratioFlag;
  }
  
  /** 
   * Method keeps the ratio at zooming and so on
   */
  public final void keepRatio(boolean flag)
  {
      if (getRatioFlag() != flag) {
	  // The copy is taken before the flag changes so the comparison sees the old transform.
	  Transform2D oldT2d = getTransformer();
	  ratioFlag = flag;
	  verifyTransformer();
	  if (!getTransformer().equals(oldT2d))
	      transformerChanged(getTransformer(), oldT2d);
      }
  }
  
  /**
   * Moves the view by @a x and @a y (rounded down to whole pixels).
   * Listeners are always informed of the change; @a notify indicates
   * whether the uncovered areas are invalidated as well.
   */

  public void translate(float x, float y, boolean notify) {
    Transform2D t2d;
    // Amounts are floored, e.g. -0.5 becomes -1 and 0.9 becomes 0, so shifts below one pixel do
    // nothing and inform nobody.
    int ix = (int)Math.floor(x), iy = (int)Math.floor(y);
    if ((ix == 0) && (iy == 0))
      return;
    
    t2d = new Transform2D(1 , 0,
			  0 , 1,
			  ix, iy);
    applyTransformer(t2d, true);
    if (! notify)
      return;
    Rect r = visibleRect();
    if ((r.right == 0) || (r.bottom == 0))
      return;
    int rectwidth = r.right - r.left;
    int rectheight = r.bottom - r.top;
    // Width and height are what remains of the old content after the shift, e.g. 100 wide with ix
    // = -30 leaves 70. Nothing remaining means the whole view is redrawn.
    int width = (ix < 0) ? rectwidth + ix : rectwidth - ix;
    int height = (iy < 0) ? rectheight + iy : rectheight - iy;

    if ((width <= 0) || (height <= 0)) {
      invalidate();
      return;
      }
    
    if (ix != 0) {
    	if(ix < 0)
    		invalidate(r.left + width, r.top, r.right, r.bottom);
    	else
    		invalidate(r.left, r.top, r.left + ix, r.bottom);
      }
    if (iy != 0) {
    	if(iy < 0)
    		invalidate(r.left, r.top + height, r.left + width, r.bottom);
    	else
    		invalidate(r.left + ix, r.top, r.left + ix + width, r.top + iy);
      }
  }
  
  /**
   * 	Returns the actual size of the view. This isn't the size as beeing set
   * during drawing but as it was computed during layout. 
   */
  public Rect visibleRect() {
	  Rect r = new Rect();
	  computeVisibleRect(this, r);
	  return r;
  }
  
  private static void computeVisibleRect(View component, Rect rect) {
	  ViewParent parent = component.getParent();
	  int width = component.getMeasuredWidth();
	  int height = component.getMeasuredHeight();
	  // Ancestors are handled first, so the rectangle is narrowed from the outermost view inward.
	  if(parent instanceof View)
		  computeVisibleRect((View)parent, rect);
	  else
		  rect.set(0, 0, width, height);

	  // The rectangle is clipped to this view's own bounds.
	  rect.set(Math.max(0, rect.left), Math.max(0, rect.top),
		  Math.min(width, rect.right), Math.min(height, rect.bottom));
  }

  /**
   * You should use this method to check whether a layer of the view
   * is currently visible.  Negative layer indices/indices exceeding
   * the maximum number of layers result in an @b false return value.
   */

  public boolean isVisible(int layer) {
    if (! ((layer >= 0) && (layer <layerVisible.length)))
      return false;
    return layerVisible[layer];
  }
  
  /**
   * You should  call this method to obtain the current transformer
   * of the view.
   */
  public final Transform2D getTransformer()
  {
    // A copy is returned, so changing it does not affect the view.
    return new Transform2D(transformer);
  }
  
  public final BoundedRegion getRegion()
  {
    return region;
  }

  public void setViewToMBR(int x1,int y1,int x2,int y2) {
    Rect r = getRect();
    if ((r.right == 0 ) || (r.bottom == 0))
      return;
    // Model y is negated, so y2 becomes the top edge. With x1=0, y1=0, x2=200, y2=100, an identity
    // transform and a 400x200 view, both factors are 2.
    SimpleRectangle rectMax = new SimpleRectangle(x1, -y2, x2 - x1, y2 - y1);
    Transform2D current = getTransformer();
    current.apply(rectMax);
    Transform2D transForm = new Transform2D();
    float factx = (r.right - r.left) / rectMax.width;
    float facty = (r.bottom - r.top) / rectMax.height;
    // With the ratio flag the smaller factor is used, so the whole rectangle fits on both axes.
    if (getRatioFlag())
      factx = facty = Math.min(factx, facty);
    transForm.setValues(factx, 0, 0, facty, -factx * rectMax.x,
			-facty * rectMax.y);
    applyTransformer(transForm, true);
    invalidate();
  }
  
  /**
   * Method to set the current view to a given rectangular coordinate section
   * in model coordinates.   
   */

  public void setViewToCoord(int x1,int y1,int x2,int y2) {
    Rect r = getRect();
    if ((r.right == 0) || (r.bottom == 0))
      return;
    // Same mapping as setViewToMBR: y is negated and the rectangle is first passed through the
    // current transform.
    SimpleRectangle rectMax = new SimpleRectangle(x1, -y2, x2 - x1, y2 - y1);
    Transform2D current = getTransformer();
    current.apply(rectMax);
    Transform2D transForm = new Transform2D();
    float factx = (r.right - r.left) / rectMax.width;
    float facty = (r.bottom - r.top) / rectMax.height;
    if (getRatioFlag())
      factx = facty = Math.min(factx, facty);
    transForm.setValues(factx, 0, 0, facty, -factx * rectMax.x,
			-facty * rectMax.y);
    applyTransformer(transForm, true);
    invalidate();
  }
  
  /* =========================================== */
  /* * VIEW MANIPULATION METHODS                */
  /* =========================================== */
  public void setViewToSize()
  {
    setViewToSize(null);
  }
  
  /**
   * Scales and translates the view so that the MBR of all visible
   * objects fits into the view. The ratio flag of the view is respected.
   * @param border Not used.
   */
  public void setViewToSize(InputMethodService.Insets border)
  {
    Rect myrect = getRect();
    if (myrect.right == 0 || myrect.bottom == 0)
      return;
    Transform2D oldT2d = getTransformer();
    // The target is the view inset by one pixel on the left and top, e.g. a 400x200 view gives
    // 1,1,399,199.
    SimpleRectangle onto = new SimpleRectangle(
    		1, 1, myrect.right-myrect.left-1,
    		myrect.bottom-myrect.top-1);
    int iterations = 0;
    SimpleRectangle srect = calculateMBR();
    srect = new SimpleRectangle(srect.x, srect.y,
				       srect.width, srect.height);
    // Repeat at most ten times until the MBR matches the view within one pixel.
    while (!(srect.width <= 0 || srect.height <= 0) &&
           !(onto.width <= 0 || onto.height <= 0) &&
           !((srect.x == onto.x) && 
	         (srect.y == onto.y) &&
	         (srect.width == onto.width) && 
	         (srect.height == onto.height))) {
      float scx = onto.width / srect.width;
      float scy = onto.height / srect.height;
      boolean xfrac = false;
      // With a kept ratio the axis with the smaller factor fills the target and the other axis is
      // centred. For a 100x100 MBR onto 399x199, sc = 1.99, so the height fills and x gets (399 -
      // 199) / 2 = 100 extra offset.
      if (ratioFlag){
        float sc = Math.min(scx, scy);
        xfrac = (scx <= scy);
        float cre = onto.x - sc * srect.x
            + ((scx <= scy) ? 0 : (onto.width - sc * srect.width) / 2);
        float cre2 = onto.y - sc * srect.y;
        float cre3 = (scx > scy) ? 0 : (onto.height - sc * srect.height) / 2;
        applyTransformer(new Transform2D(sc, 0, 0, sc, cre, cre2 + cre3), false);
      } else {
        float cre = onto.x - scx * srect.x;
        float cre2 = onto.y - scy * srect.y;
        applyTransformer(new Transform2D(scx, 0, 0, scy, cre, cre2), false);
      }
      srect = calculateMBR();
      srect = new SimpleRectangle(srect.x, srect.y, srect.width, srect.height);
      float diffy = Math.abs(srect.y - onto.y);
      float diffheight = Math.abs(srect.height - onto.height);
      float diffx = Math.abs(srect.x - onto.x);
      float diffwidth = Math.abs(srect.width - onto.width);
      // Only the filling axis is checked under a kept ratio; the centred axis is expected to
      // differ and would otherwise never converge.
      if (ratioFlag)
      {
        if (xfrac) {
          diffheight = 0;
          diffy = 0;
        } else {
          diffx = 0;
          diffwidth = 0;
        }
      }
      // The loop stops after ten passes or once every checked edge is within one pixel. An empty
      // MBR or a zero-size target skips it, leaving the transform unchanged.
      if (++iterations >= 10
          || !(diffx > 1 || diffy > 1 || diffwidth > 1 || diffheight > 1))
        break;
    }
    // Each pass applies its step without notifying, so listeners hear of the change once, measured
    // against the transform before the loop.
    Transform2D newT2d = getTransformer();
    if (!newT2d.equals(oldT2d))
      transformerChanged(newT2d, oldT2d);
  }
  
  
  /**
   * Method to set the symbol @a symbol to @a object and redraw (if
   * necessary) of the object. 
   */
  public void setObjectSymbol(ShapeObject object, Paint symbol, 
    boolean redraw) 
  {
    object.setPaint(symbol);
    if (redraw) {
      SimpleRectangle viewBounds = new SimpleRectangle();
      if (model.isVisible(object, this)) {
        SimpleRectangle bounds = object.getMBR(transformer);
        Rect rect = getRect();
        // As in setLayerSymbol, only the part of the object's MBR inside the view size is added to
        // the region.
        viewBounds.setSize(rect.right - rect.left, rect.bottom - rect.top);
        if (viewBounds.intersects(bounds)) {
          bounds.intersection(viewBounds);
          getRegion().add(bounds);
        }
      }
      invalidate();
    }
  }

  /**
   * Calculates the MBR for the currently visible graphic objects.
   */
  public SimpleRectangle calculateMBR()
  {
    return calculateMBR(transformer);
  }
  
  /**
   * Calculates the MBR of the visible graphic objects under a 
   * given transform.
   * @param t2d The transform.
   */
  public SimpleRectangle calculateMBR(Transform2D t2d)
  {
    SimpleRectangle rectmax = new SimpleRectangle();
    SimpleRectangle rect;

    // The loop stops before the last layer, so that layer never contributes. With nothing visible
    // the result stays empty.
    for (int i = 0; i < model.layers.length - 1; i++) {
      if (model.isVisible(this, i)) {
        rect = model.layers[i].calculateMBR(t2d);
        if (rectmax.isEmpty())
          rectmax.reshape(rect.x, rect.y, rect.width, rect.height);
        else
          if (! rect.isEmpty())
            rectmax.add(rect);
      }
    }
    return rectmax;
  }
  
  /**
   * Redraws all damaged areas of the view.
   */
  public final void redrawAllView()
  {
	  Log.d(TAG,"redrawAllView() called.");
	  // Rectangles are only read here; the region keeps them.
	  Enumeration e = region.iterator();
	  while (e.hasMoreElements()) {
	      SimpleRectangle rect = (SimpleRectangle) e.nextElement();
	      // Each damaged rectangle is widened by one pixel left and top and two right and bottom,
	      // then rounded. x=10.4, width=5 gives 9 to 17.
	      int x1 = (int)Math.rint(rect.x-1);
	      int y1 = (int)Math.rint(rect.y-1);
	      int x2 = (int)Math.rint(rect.x+rect.width+2);
	      int y2 = (int)Math.rint(rect.y+rect.height+2);
	      invalidate(x1,y1,x2,y2);
	  }
  }
  
  /**
   * The live transform: changes made through it skip verifyTransformer and the listeners.
   */
  final Transform2D getTransformerRef()
  {
    return transformer;
  }

  public Rect getRect(){
	  int left = getLeft();
	  int top = getTop();
	  int width = getMeasuredWidth();
	  int height = getMeasuredHeight();
	  // The size from onSizeChanged wins once both sides are positive; before that the measured
	  // size is used.
	  if(viewWidth > 0 && viewHeight > 0){
		  width = viewWidth;
		  height = viewHeight;
	  }
	  Rect rect = new Rect(left,top,left+width,top+height);
	  return rect;
  }
  
  protected void onSizeChanged(int width, int height, int oldw, int oldh){
	  Log.d(TAG,"onSizeChanged() called : "+width+", "+height);
	  // A fresh offscreen bitmap and canvas of the new size replace the old ones; a side of 0
	  // keeps the old ones, as no bitmap can be created. From here on getRect uses this size
	  // instead of the measured one.
	  if(width > 0 && height > 0){
		  Bitmap bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		  Canvas newcanvas = new Canvas();
		  newcanvas.setBitmap(bitmap);
		  this.bitmap = bitmap;
		  this.canvas = newcanvas;
	  }
	  viewWidth = width;
	  viewHeight = height;
  }
  
  private void createImage(int width,int height){
	  Log.d(TAG, "createImage() called : "+width+", "+height);
	  Bitmap bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
	  Canvas newcanvas = new Canvas();
	  newcanvas.setBitmap(bitmap);
	  // The previous bitmap is recycled, so anything still holding it or its canvas must not draw
	  // with it afterwards.
	  if(this.bitmap != null)
		  this.bitmap.recycle();
	  this.bitmap = bitmap;
	  this.canvas = newcanvas;
  }
  
  @Override
  protected void onDraw(Canvas canvas){
	  Log.d(TAG, "onDraw() called.");
	  if(!doubleBuffering){
	      Rect r = getRect();
	      
	      Log.d(TAG, "mysize : "+r.right+", "+r.bottom);
	      
	      Rect rect = new Rect(0,0,(r.right-r.left),(r.bottom-r.top));
	      if(getBackgroundImage()==null){
	    	int bgColor = getBackgroundColor();
	    	int alpha = Color.alpha(bgColor);
	    	if(alpha >= 255){
		    	createImage(r.right,r.bottom);
	    	}
	    	
	    	paint.setColor(getBackgroundColor());
	    	paint.setStyle(Paint.Style.FILL);
	    	canvas.drawRect(rect,paint);
	      } 
	      drawContent(canvas);
	  }
	  else{
		  /* 
		   * Double-buffered drawing into the offscreen bitmap.
		   */
		  Rect r = getRect();
		  Log.d(TAG, "mysize : "+r.right+", "+r.bottom);
		  
	      Rect rect = new Rect(0,0,(r.right-r.left),(r.bottom-r.top));
	      this.canvas.clipRect(rect);
	      // The previous frame is cleared, as a background that is not opaque keeps the bitmap.
	      this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	      if(getBackgroundImage()==null){
	    	int bgColor = getBackgroundColor();
	    	int alpha = Color.alpha(bgColor);
	    	if(alpha >= 255){
		    	createImage(r.right,r.bottom);
	    	}
	    	
	    	paint.setColor(getBackgroundColor());
	    	paint.setStyle(Paint.Style.FILL);
	    	canvas.drawRect(rect,paint);
	      } 
	      drawContent(this.canvas);
	      // Only the low byte is used as alpha. DST_IN keeps what is already drawn, scaled by it:
	      // 0x80 leaves about half opacity. The default 0xFFFFFFFF skips this pass, and it only
	      // happens with double buffering.
	      if(viewTransparency != 0xFFFFFFFF){
	    	  int alphaMask = (viewTransparency & 0x000000FF) << 24;
	    	  this.canvas.drawColor(alphaMask, PorterDuff.Mode.DST_IN);
	      }
	      canvas.drawBitmap(bitmap, 0f, 0f, null);
	  } 
	  super.onDraw(canvas);
  }
  
  private final void drawContent(Canvas canvas){
	  Rect r = getRect();
	  Log.d(TAG, "mysize : "+r.right+", "+r.bottom);
	  if(!(r.right-r.left > 0 && r.bottom-r.top > 0)){
		  return;
	  }
	  if(getBackgroundImage()!=null){
		  // The background image is stretched to the canvas clip bounds.
		  Rect rect = canvas.getClipBounds();
		  canvas.drawBitmap(backgroundImage,null,rect,null);
	  }
	  
	  model.draw(canvas, this);
  }
  
  /**
   * Method to paint the background of the view.
   * 
   * @param canvas the canvas to draw on.
   * @param paint the paint used for the background.
   */
  public void paintBackground(Canvas canvas, Paint paint){
    // The passed paint is changed: its colour and style are left set to the background fill.
    paint.setColor(getBackgroundColor());
    paint.setStyle(Paint.Style.FILL);
    Rect r = getRect();
    canvas.drawRect(0,0,r.right,r.bottom, paint);
  }
  
  /**
   * Returns the background image of the view.
   */
  public final Bitmap getBackgroundImage(){
	  return backgroundImage;
  }
  
  /**
   * Method changes the background image of the view.
   */
  public final void setBackgroundImage(Bitmap img){
	  backgroundImage = img;
  }
  
  public final void setBackgroundImage(Resources res, int id){
	  // A non-positive id clears the background image.
	  if(id > 0){
		  backgroundImage = BitmapFactory.decodeResource(res, id);
	  }
	  else{
		  backgroundImage = null;
	  }
  }

  /** 
   * Returns the background color of the view. 
   */
  public int getBackgroundColor() {
      return backgroundColor;
  }

  /** 
   * Changes the background color of the view. 
   */
  public void setBackgroundColor(int col) {
      backgroundColor = col;
  }
  
  /**
   * You should use this method to adjust the visible part
   * of the view by multiplying with another transform accumulating
   * with the current transform. Listeners regarding changes of the
   * visible part get informed.
   * @param t2d The transform to apply.
   */

  public final void addTransformer(Transform2D t2d)
  {
    applyTransformer(t2d, true);
  }
  
  private final void applyTransformer(Transform2D t2d, boolean notify)
  {
	  if(t2d == null)
		  return;
	  
	  // The old value is a copy, and the comparison is made after verifyTransformer has rounded
	  // the new one. A change that rounds away is not reported.
	  Transform2D oldT2d = getTransformer();
	  transformer.compose(t2d);
	  verifyTransformer();
	  if (notify &&  (!getTransformer().equals(oldT2d))){
		    transformerChanged(getTransformer(), oldT2d);
	  }
  }
  
  protected void transformerChanged(Transform2D newt, Transform2D oldt) 
  {
    if (transformerListeners == null) return;
    // One shared event object is rewritten for each listener, so a listener must not keep it. The
    // Vector iterator is fail-fast, so listeners must not add or remove listeners during the
    // callback.
    for (TransformerListener listener : (Vector<TransformerListener>) transformerListeners) {
      transformerEvent.oldTransformer = oldt;
      transformerEvent.newTransformer = newt;
      listener.transformerChanged(transformerEvent);
    }
  }
  
  /* ====================================================*/
  /* * CONTROLLER HANDLING METHODS
      The user events are routed to the controller
      which has been set last.
      * ==================================================== */
  /**
   * Removes a listener from being informed of current controller changes.
   * @param listener The listener
   */
  public final void removeControllerListener(ControllerListener listener) {
      if (controllerListeners == null)
	  return;
      else {
	  controllerListeners.remove(listener);
	  if (controllerListeners.size() == 0)
	      controllerListeners = null;
      }
  }
  
  /**
   * 	Removes the current controller and returns it, or null if there is none.
   */
  public synchronized GraphicViewController removeController()
  {
    // The controller is fetched before the size check; with no controllers it is null and nothing
    // happens.
    GraphicViewController gvc = getController();
    if (controllers.size() == 0)
      return null;
    // Controllers form a stack: the last one added is current, and removing it makes the previous
    // one current again. It is released before listeners hear of the change.
    controllers.remove(controllers.size() - 1);
    gvc.controllerReleased();
    controllerChanged(getController(), gvc);
    return gvc;
  }
  
  protected void controllerChanged(GraphicViewController newc, GraphicViewController oldc) 
  {
    if (controllerListeners == null) return;
    // The shared controller event is reused the same way as the transformer event.
    for (ControllerListener l : (Vector<ControllerListener>) controllerListeners) {
      controllerEvent.oldController = oldc;
      controllerEvent.newController = newc;
      l.controllerChanged(controllerEvent);
    }
  }
  
  /**
   *  Returns the current controller or @b null in case there are no controllers.  
   */
  public GraphicViewController getController() {
      if (controllers.size() == 0) return null;
      else
	  return  (GraphicViewController) controllers.get(controllers.size()-1);
  }
  
  /**
   *	Sets the current controller to @a gvc.
   *	This can not be used, if @a gvc has already been registered to another 
   *	view.  
   */
  public synchronized void setController(GraphicViewController gvc){
    // A controller that already belongs to a view is ignored silently. It is registered before it
    // is pushed and before listeners are told.
    if (gvc.getGraphicView() != null) 
      return;
    GraphicViewController old = getController();
    gvc.controllerRegistered(this);
    controllers.add(gvc);
    controllerChanged(gvc, old);
  }
  
  /**
   * Snaps a point in view coordinates to the grid, if a grid space is set.
   */
  public final void snapToGrid(SimplePoint snappoint)
  {
      if (gridSpace != null) {
	  // The point is changed in place: it goes to model space, is snapped, then goes back to view
	  // space.
	  transformer.inverse(snappoint);
	  gridSpace.snap(snappoint);
	  transformer.apply(snappoint);
      }
  }
  
  /**
   * 	Sets the current controller to @a gvc.
   *	If the installation was successful, then the @a e event
   *	will be processed. This can not be used, if @a gvc has already been registered to another 
   *	view. 
   */
  public synchronized void setController(GraphicViewController gvc, MotionEvent e) 
  {
    if (gvc.getGraphicView() != null) {
	    Log.d(TAG, "GraphicView.setController : controller already registered.");
    	return; 
    }

    GraphicViewController old = getController();
    gvc.controllerRegistered(this);
    controllers.add(gvc);
    controllerChanged(gvc, old);
    // The event is handled only after the new controller is current.
    if (e != null)
      onTouch(this, e);
  }
  
  public void verifyTransformer(){
    transformer.setValues((int)Math.floor(transformer.getx0()),
			  (int)Math.floor(transformer.gety0()));
    if (! ratioFlag)
      return;
    if (transformer.getx11() != transformer.getx22()) {
      float val = Math.min(transformer.getx11(),transformer.getx22());
      transformer.setValues(val,transformer.getx12(),transformer.getx21(),val);
    }
  }
  
  public Canvas getCanvas(){
	  return canvas;
  }
  
  public Paint getPaint(){
	  return paint;
  }
  

public boolean onTouch(View view, MotionEvent event)
{
	    Log.d(TAG, "onTouch() called.");
    
    GraphicViewController gvc = getController();
    if (gvc != null){
      gvc.processMotionEvent(event);
    }else{
      getGraphicModel().processEvent(event, this);
    }

	// Every touch is reported as consumed, whether a controller or the model handled it.
	return true;
}

}// public class GraphicView
