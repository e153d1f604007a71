/*
 * Drags a rectangle outline across a view and reports how far it moved. A touch-down starts the
 * drag at the press point. Each move shifts the ghost rectangle by the finger's change and snaps
 * its corner when grid mode is on. It then calls makeVisible with the finger position and remaps
 * the stored points if the transformer changed. Release or cancel ends the drag. Subclasses get
 * each step through rectangleDragged and the end through trigger, both passed the offset from
 * pressPoint to lastPoint; setRectangle during a drag resets that offset to zero.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public abstract class MoveRectangleShapeController extends GraphicViewController
{
	private boolean dragging = false;
	private boolean gridMode = false;
	private final SimpleRectangle ghostRectangle = new SimpleRectangle();
	
	
	/**
	 * Scratch point for snapping, shared by every instance because it is static.
	 */
	private static SimplePoint snapPoint = new SimplePoint();
    private final SimplePoint pressPoint = new SimplePoint();
    private final SimplePoint lastPoint = new SimplePoint();

  	public MoveRectangleShapeController(SimpleRectangle rect) {
  		
  		init(rect);
  	}
  
  	public void drawGhost(Canvas canvas, Paint paint) {
  		
  		if (this.dragging) {
  			
  			canvas.drawRect((int)this.ghostRectangle.x, (int)this.ghostRectangle.y, (int)(this.ghostRectangle.x + this.ghostRectangle.width), (int)(this.ghostRectangle.y + this.ghostRectangle.height), paint);
  		}
  	}

  	public final SimpleRectangle getRectangle() {
  		
  		return new SimpleRectangle(
  				(int)this.ghostRectangle.x, 
  				(int)this.ghostRectangle.y, 
  				(int)this.ghostRectangle.width, 
  				(int)this.ghostRectangle.height);
  	}

  	public void init(SimpleRectangle rectangle) {
  		
  		setRectangle(rectangle);
  		enableEvents(4);
  	}

  	public final boolean isGridMode() {
  		return this.gridMode;
  	}

  	protected void processMotionEvent(MotionEvent event) {

	    Transform2D transform2D = null;
	    SimplePoint point = null;

	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:

	      // A second down while a drag is under way is ignored, so the first press point is kept.
	      if (this.dragging) {
	    	  break;
	      }

	      this.dragging = true;
		
	      point = new SimplePoint(event.getX(), event.getY());
	      this.pressPoint.move(point.x, point.y);
	      this.lastPoint.move(point.x, point.y);

	      drawGhost();

	      break;
	    case MotionEvent.ACTION_MOVE:
	      if (this.dragging) {
	    	  
	    	point = new SimplePoint(event.getX(), event.getY());
	        
	        drawGhost();

	        float beforeX = this.ghostRectangle.x;
	        float beforeY = this.ghostRectangle.y;

	        this.ghostRectangle.x += point.x - this.lastPoint.x;
	        this.ghostRectangle.y += point.y - this.lastPoint.y;

	        snapRectangleToGrid();

	        // lastPoint advances only by what the ghost really moved after snapping, so a finger
	        // shift swallowed by the grid stays pending and counts on the next event. E.g. ghost x
	        // 10, last x 100, finger 103: the ghost goes to 13, and if the snap returns 10,
	        // lastPoint stays 100, so a move to 106 offers 16.
	        this.lastPoint.x += this.ghostRectangle.x - beforeX;
	        this.lastPoint.y += this.ghostRectangle.y - beforeY;

	        transform2D = getTransformer();

	        makeVisible(new SimplePoint((int) point.x, (int) point.y));

	        Transform2D newTransform2D = getTransformer();

	        // the view scrolled: map the dragged points into the new view coordinates
	        if (!transform2D.equals(newTransform2D)) {
	        	
	          point.move(this.ghostRectangle.x, this.ghostRectangle.y);

	          transform2D.inverse(point);
	          newTransform2D.apply(point);

	          this.ghostRectangle.x = point.x;
	          this.ghostRectangle.y = point.y;

	          transform2D.inverse(this.lastPoint);
	          newTransform2D.apply(this.lastPoint);

	          transform2D.inverse(this.pressPoint);
	          newTransform2D.apply(this.pressPoint);
	        }

	        drawGhost();

	        // The offset is lastPoint minus pressPoint, so it counts only snapped movement since
	        // the press or since the last setRectangle call.
	        rectangleDragged(event, lastPoint.x - pressPoint.x, lastPoint.y - pressPoint.y);
	      }

	      break;
	    case MotionEvent.ACTION_UP:
	      if (this.dragging) {
	    	  
	        drawGhost();
	        
	        this.dragging = false;
	        
	        point = new SimplePoint(event.getX(), event.getY());
 
	        float beforeX = this.ghostRectangle.x;
	        float beforeY = this.ghostRectangle.y;

	        this.ghostRectangle.x += point.x - this.lastPoint.x;
	        this.ghostRectangle.y += point.y - this.lastPoint.y;

	        snapRectangleToGrid();

	        this.lastPoint.x += this.ghostRectangle.x - beforeX;
	        this.lastPoint.y += this.ghostRectangle.y - beforeY;

	        trigger(event, this.lastPoint.x - this.pressPoint.x, this.lastPoint.y - this.pressPoint.y);
	      }

	      break;
	    case MotionEvent.ACTION_CANCEL:
	      // A cancelled drag ends with the ghost cleared and no further offset.
	      if (this.dragging) {
	        drawGhost();
	        this.dragging = false;
	        trigger(event, 0, 0);
	      }

	      break;
	    }

	    super.processMotionEvent(event);
  	}

  	protected void rectangleDragged(MotionEvent e, float deltaX, float deltaY) {
  	}

  	public final void setGridMode(boolean gridMode) {
  		this.gridMode = gridMode;
  	}

  	public final void setRectangle(SimpleRectangle rect) {
  		
  		this.ghostRectangle.reshape(rect.x, rect.y, rect.width, rect.height);

  		// During a drag the press point jumps to the last point, so later offsets count only
  		// movement after this call; a caller that has already applied the offset so far does not
  		// apply it twice.
  		if (this.dragging) {
  			this.pressPoint.move(this.lastPoint.x, this.lastPoint.y);
  		}

  	}

  	private void snapRectangleToGrid() { // grid는 화면의 보이는 그리드, snap되게.
	    
  		if (!this.gridMode) { // grid가 아니면 안한다.
  			return;
  		}

  		// Only the top-left corner is snapped; width and height keep their values. With no view
  		// attached the corner stays as it is.
  		snapPoint.x = this.ghostRectangle.x;
  		snapPoint.y = this.ghostRectangle.y;

  		if( getGraphicView() != null )
  		{
  			getGraphicView().snapToGrid(snapPoint);
  		}
  		
  		this.ghostRectangle.x = snapPoint.x;
  		this.ghostRectangle.y = snapPoint.y;
  	}

  	protected boolean trigger(MotionEvent e, float deltaX, float deltaY) {
  		
	    return true;
  	}
}
