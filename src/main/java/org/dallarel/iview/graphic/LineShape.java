package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Color;

import java.io.IOException;

/**
 * A straight segment between two points. Width, maximum width, end decoration and dash style live
 * in StrokeProperty, keyed by this shape; only the points and the colour are stored here. The
 * point count is fixed at 2.
 */
public class LineShape extends ShapeObject implements PointShapeSet
{
	private SimplePoint startPoint;
	private SimplePoint endPoint;
	/**
	 * -1 means no colour is set, and getForeground then returns black.
	 */
	private int foreground = -1;

	public LineShape(float startPointX, float startPointY, float endPointX, float endPointY) {
		
		this.startPoint = new SimplePoint();
		this.endPoint = new SimplePoint();
		
		startPoint.move(startPointX, startPointY);
		endPoint.move(endPointX, endPointY);
	}

	/**
	 * The given points are kept by reference, so movePoint, fireTransform and the setters change
	 * the caller's objects too.
	 */
	public LineShape(SimplePoint startPoint, SimplePoint endPoint) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	/**
	 * Fresh points are created so the copy and the original never share coordinates.
	 */
	public LineShape(LineShape line) {
		super(line);
		
		this.startPoint = new SimplePoint();
		this.endPoint = new SimplePoint();
		
		startPoint.move(line.startPoint.x, line.startPoint.y);
		endPoint.move(line.endPoint.x, line.endPoint.y);
		
		setForeground(line.getForeground());
		setLineWidth(line.getLineWidth());
		setMaximumLineWidth(line.getMaximumLineWidth());
		setEndDecoration(line.getEndDecoration());
		setLineStyle(line.getLineStyle());
	}

	/**
	 * Foreground, from and to must be present. The remaining keys are optional.
	 */
	public LineShape(RawInputStream in) {
    	super(in);
    	
		this.startPoint = new SimplePoint();
		this.endPoint = new SimplePoint();

	    int foreground = in.readColor("foreground");
	    SimplePoint from = in.readPoint("from");
	    SimplePoint to = in.readPoint("to");

		setForeground(foreground);
		startPoint.move(from.x, from.y);
		endPoint.move(to.x, to.y);

	    // optional properties: missing or invalid values are ignored
	    try
	    {
			setLineWidth(in.readFloat("lineWidth"));
	    }
	    catch (Exception e) {
	    }
	    try {
	    	setMaximumLineWidth(in.readFloat("maximumLineWidth"));
	    } catch (Exception e) {
	    }
	    try {
			setEndDecoration(in.readInt("endCap"));
	    }
	    catch (Exception e) {
	    }
	    try {
	    	setLineStyle(in.readFloatArray("lineStyle"));
	    }
	    catch (Exception e) {
	    }
    }
	
	public void write(RawOutputStream out) throws IOException {
		super.write(out);

		out.write("foreground", this.getForeground());

		out.write("from", this.startPoint);
		out.write("to", this.endPoint);

		/* 
		 * write any other properties 
		 */
		// A value equal to one of these defaults (width 0, maximum width 0, end cap 2) is not
		// written. On reading, a missing key leaves the new shape's own value in place.
		float width = getLineWidth();
		if (width != 0.0F) {
			out.write("lineWidth", width);
		}

		float maximumLineWidth = getMaximumLineWidth();
		if (maximumLineWidth != 0.0F) {
			out.write("maximumLineWidth", maximumLineWidth);
		}

		int endCap = getEndDecoration();
		if (endCap != 2) {
			out.write("endCap", endCap);
		}

		float[] lineStyle = getLineStyle();
		if (lineStyle != null)
			out.write("lineStyle", lineStyle);
	}

	public final boolean getPointAddFlag() {
		return false;
	}

	public final boolean getPointRemoveFlag() {
		return false;
	}

	/**
	 * Changes the stored points in place, so the transform becomes part of the shape's
	 * coordinates.
	 */
	public void fireTransform(Transform2D xform) {
		
		xform.apply(this.startPoint);
		xform.apply(this.endPoint);
	}

	
	/**
	 * With no width, the box spans the two transformed endpoints. For example, (10,20) and (4,30)
	 * give x=4, y=20, width 6, height 10. Otherwise the width is capped and truncated to int (2.7
	 * becomes 2) before computing the stroked bounds.
	 */
	public SimpleRectangle getMBR(Transform2D xform) {
		
		SimpleRectangle result = null;
	    float width = getLineWidth();

	    if (width == 0.0F) {
	    	
	      result = new SimpleRectangle();

	      SimplePoint start = new SimplePoint(this.startPoint.x, this.startPoint.y);

	      if (xform != null) {
	    	  xform.apply(start);
	      }

	      float x1 = start.x;
	      float y1 = start.y;

	      start.x = this.endPoint.x;
	      start.y = this.endPoint.y;

	      if (xform != null) {
	    	  xform.apply(start);
	      }

	      float x2 = start.x;
	      float y2 = start.y;

	      result.move(Math.min(x1, x2), Math.min(y1, y2));
	      result.setSize(Math.abs(Math.max(x1, x2) - result.x), 
	    		  Math.abs(Math.max(y1, y2) - result.y));
	    }
	    else 
	    {
	    	width = adjustLineWidth(width, xform, true);
	    	SimplePoint[] arrayPoint = new SimplePoint[2];
	    	
	    	arrayPoint[0] = this.startPoint;
	    	arrayPoint[1] = this.endPoint;
	    	
	    	result = PolylineGeometry.getBounds(arrayPoint, 2, (int)width, 1, getEndDecoration(), xform);
	    }

	    // Near-zero or negative sizes are clamped to exactly 0.
	    if (result.height < 1.E-20F) {
	    	result.height = 0.0F;
	    }

	    if (result.width < 1.E-20F) {
	    	result.width = 0.0F;
	    }

	    return result;
	}

	/**
	 * xform is applied without a null check here, unlike getMBR and draw, so it must not be null.
	 */
	public boolean contains(SimplePoint modelPoint, SimplePoint viewPoint, Transform2D xform) {
		
		boolean result;
	    float width = getLineWidth();

	    if (width == 0.0F) {

	      SimplePoint start = new SimplePoint(this.startPoint.x, this.startPoint.y);
	      xform.apply(start);

	      float x1 = start.x;
	      float y1 = start.y;

	      start.x = this.endPoint.x;
	      start.y = this.endPoint.y;
	      xform.apply(start);
	      
	      float x2 = start.x;
	      float y2 = start.y;

	      result = SegmentMath.isPointOnSegment(viewPoint.x, viewPoint.y, x1, y1, x2, y2, false);
	    }
	    else 
	    {
	    	float newWidth = adjustLineWidth(width, xform, false);
	    	SimplePoint[] array = new SimplePoint[2];
	    	
	    	array[0] = this.startPoint;
	    	array[1] = this.endPoint;
	    	
	    	// The capped width is passed as a float here, not truncated as in getMBR.
	    	result = PolylineGeometry.hitTest(viewPoint, array, 2, newWidth, 1, getEndDecoration(), xform);
	    }
	   
	    return result;
	}

	public ShapeObject copy() {
		return new LineShape(this);
	}

	/**
	 * Only the endpoints are compared; colour and stroke properties are ignored. This overloads
	 * rather than overrides Object.equals, so code that calls equals(Object) does not reach it.
	 */
	public boolean equals(ShapeObject shape) {
		
		// shape가 LineShape의 인스턴스이면서
		if ((shape instanceof LineShape)) {

			// AND startPoint와 endPoint 값이 모두 같으면 true!
			LineShape line = (LineShape)shape;
			if ((line.startPoint.equals(this.startPoint)) && 
				(line.endPoint.equals(this.endPoint))) {
				return true;
			}

		}

		return false;
	}

	public void draw(Canvas canvas, Transform2D xform) {
		
		float width = getLineWidth(xform);
		float[] lineStyle = getLineStyle();

		// The shape colour is applied only while the paint is still black. Any other colour
		// already on the paint is kept.
		if( paint.getColor() == Color.BLACK )
		{
			paint.setColor(getForeground());
		}
		paint.setStrokeWidth(width);
		
		// shape transformation!
		SimplePoint start = new SimplePoint(this.startPoint.x, this.startPoint.y);
    	
    	if (xform != null) {
	    	xform.apply(start);
    	}

    	float x1 = start.x;
    	float y1 = start.y;

    	start.x = this.endPoint.x;
    	start.y = this.endPoint.y;
    	
    	if (xform != null) {
	    	xform.apply(start);
    	}
    	
    	float x2 = start.x;
    	float y2 = start.y;
    	
    	// transform된 좌표값을 이용해서 그리기
    	canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public final void removePoint(int index, Transform2D xform) {
	}

	public final void insertPoint(int index, float x, float y, Transform2D xform) {
	}

	/**
	 * Drops the StrokeProperty entries keyed by this shape, since they are not held in fields.
	 */
	protected void finalize() throws Throwable {
		
		// release this shape's stroke properties
		StrokeProperty.releaseStroke(this);
	}

	public int getEndDecoration() {
		
		// retrieve this shape's end decoration
	    // (see StrokeProperty.getJoin method).
		
		return StrokeProperty.getJoin(this);
	}

	public int getForeground() {
		
		if( foreground != -1 )
		{
			return foreground;
		}
		// no foreground set: black is used
		return Color.BLACK;
	}

	public SimplePoint getFromPoint() {
		return new SimplePoint(this.startPoint.x, this.startPoint.y);
	}

	public float[] getLineStyle() {
		
		// retrieve this link's preference for the line style (any),
	    // if it has one. 
	    //
	    // @return      a float array, or null if none 
	    //              (see StrokeProperty.getDashes method).
		
		return StrokeProperty.getDashes(this);
	}

	public float getLineWidth() {
		
		// retrieve this link's preference for the line width,
	    // if it has one. 
	    //
	    // @return      a positive float, or 0f if none 
	    //              (see StrokeProperty.getWidth method).
		
		return StrokeProperty.getWidth(this);
	}

	/**
	 * An unset width draws as 1. Otherwise the capped width is scaled by zoom and floored at 1, so
	 * width 4 at zoom 0.1 gives 0.4, which becomes 1.
	 */
	public float getLineWidth(Transform2D xform) {
		
		float width = getLineWidth();

		if (width == 0.0F) {
			return 1.0F;
		}

		float newWidth = adjustLineWidth(width, xform, false);

		float zf = xform == null ? 1.0F : xform.zoomFactor();

		return Math.max(1.0F, newWidth * zf);
	}

	public float getMaximumLineWidth() {
		
		// retrieve this link's maximum line width,
	    // if it has one. 
	    //
	    // @return      a positive float, or 0f if none 
	    //              (see StrokeProperty.getDashPhase method).
	    
		return StrokeProperty.getDashPhase(this);
	}

	/**
	 * Index 0 is the start and 1 is the end. A copy is returned, so applying xform leaves the
	 * shape untouched.
	 */
	public SimplePoint getPointAt(int index, Transform2D xform) {
		
		SimplePoint point = null;
	    switch (index) { 
	    case 0: point = getFromPoint(); break;
	    case 1: point = getEndPoint(); break;
	    default: throw new IllegalArgumentException("bad index: " + index);	    
	    }

	    if (xform != null) {
	    	xform.apply(point);
	    }

	    return point;
	}
	
	public int countPoint() {
		return 2;
	}

	public SimplePoint getEndPoint() {
		return new SimplePoint(this.endPoint.x, this.endPoint.y);
	}

	public ShapeSelection createSelection() {
		return new PointSetSelection(this);
	}

	/**
	 * Coordinates are stored as given; xform is not applied.
	 */
	public void movePoint(int index, float x, float y, Transform2D xform) {
		switch (index) { 
		case 0: this.startPoint.x = x; this.startPoint.y = y; break;
		case 1: this.endPoint.x = x; this.endPoint.y = y; break;
		default:
			throw new IllegalArgumentException("bad index: " + index);
		}
	}

	public boolean checkAllVisible() {
		return true;
	}

	public void setEndDecoration(int decoration) {
		
	    // set this shape's end decoration.
	    //
	    // @param decoration      0, 1 or 2.
	
		switch (decoration) { 
		// The value is validated before anything is stored, and StrokeProperty is written only
		// when the value changes.
		case 0: case 1: case 2: 
			break;
		default:
			throw new IllegalArgumentException("bad end cap");
		}
		
		if (decoration != getEndDecoration()) {
			StrokeProperty.setJoin(this, decoration);
		}
	}

	public void setForeground(int color) {
		
	    // set this shape's color.
	    // 
	    // @param color	a Color value, or -1 for no foreground. 
		
		this.foreground = color;
	}

	public void setStartPoint(SimplePoint startPoint) {
		
		this.startPoint.move(startPoint.x, startPoint.y);
	}

	public void setLineStyle(float[] style) {
		
		// set this link's preference for the dash intervals,
	    // or sets this polyline's or polygon's preference for the 
	    // dash intervals.
	    //
	    // @param style           an array of lengths for dashes and 
	    //                        dashes, or null for no dash.
	    
		StrokeProperty.setDashes(this, style);
	}

	public void setLineWidth(float width) {
		
		// set this link's or object's preference for a line width.
	    //
	    // @param width           a non-negative float.
		
		if (width < 0.0F) {
			throw new IllegalArgumentException("bad line Width " + width);
		}

	    // 0 means no width. StrokeProperty is written only on change.
	    if (width != getLineWidth())
	    {
	    	StrokeProperty.setWidth(this, width);
	    }
	}

	public void setMaximumLineWidth(float limit) {
	
		// set this link's maximum line width; 0 means no limit.
	    //
	    // @param limit           a non-negative float.

		if (limit < 0.0F) {
			throw new IllegalArgumentException("limit must be greater than 0 " + limit);
		}

	    if (limit != getMaximumLineWidth()) {
	    	StrokeProperty.setDashPhase(this, limit);
	    }
	}

	public void setEndPoint(SimplePoint endPoint) {
		
		this.endPoint.move(endPoint.x, endPoint.y);
	}
	
	// limits the width to the maximum line width at the transform's zoom factor
	private float adjustLineWidth(float width, Transform2D xform, boolean flag) {
		
		float maximumLineWidth = getMaximumLineWidth();
		if (maximumLineWidth == 0.0F) {
			return width;
		}
		float zoom = xform != null ? xform.zoomFactor() : 1.0F;

		if (((flag) && (!(maximumLineWidth > width))) || 
				(!(maximumLineWidth < zoom * width))) {
			return width;
		}

		return maximumLineWidth / zoom;
	}
}
