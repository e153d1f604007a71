/*
 * Moves the current selection by dragging one outline around all selected shapes, with grid
 * snapping turned on. On registration it builds that outline from the shapes' bounds in view
 * coordinates. In opaque mode the model is moved on every drag step and no ghost is drawn.
 * Otherwise the ghost is drawn and the whole offset is applied once when the drag ends.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class MoveSelectionController extends MoveRectangleShapeController
{
	private ShapeObject selectedObject;
	private SelectionController selectionController;

	public MoveSelectionController(SelectionController selectionController)  {
	
	    super(new SimpleRectangle());
		
		this.selectionController = selectionController;

		setGridMode(true);
	}

	protected void controllerRegistered(GraphicView view) {
		
		super.controllerRegistered(view);

	    int selectCount = view.getGraphicModel().countSelection(); // selection된 객체 수
	    SimpleRectangle rectangle = getRectangle();
	   
	    rectangle.reshape(0.0F, 0.0F, 0.0F, 0.0F);

	    this.selectedObject = null;

	    ShapeIterator iterator = getGraphicModel().getAllSelection(); // ShapeSelection을 주네. 

	    while (iterator.hasNext()) 
	    {
	    	ShapeObject shape = ((ShapeSelection)iterator.next()).getObject();
	    	// A shape to draw as the moving ghost is kept only when exactly one shape is selected.
	    	if ((this.selectedObject == null) && (selectCount == 1)) {
	    		this.selectedObject = shape;
	    	}

	    	SimpleRectangle mbr = shape.getMBR(getTransformer());

	    	if (rectangle.isEmpty()) {
	    		rectangle.reshape(mbr.x, mbr.y, mbr.width, mbr.height);
	    	}
	    	else {
	    		rectangle.add(mbr); // ghost rectangle 생성
	    	}
	    }

	    setRectangle(rectangle);
	}

	protected void controllerReleased() {
		this.selectedObject = null;
	}
  
	public void drawGhost(Canvas canvas, Paint paint) {
		
		if (this.selectionController.isOpaqueMove()) {
			return;
		}

		if ((this.selectedObject != null) && 
			(this.selectionController.isShowingMovingObject())) {
			
			this.selectionController.drawGhostMove(canvas, this.selectedObject, getRectangle());	
		}
		else
		{
			super.drawGhost(canvas, paint);
		}
		
	}
  
	public SelectionController getSelectionController() {
		return this.selectionController;
	}
  
	protected void rectangleDragged(MotionEvent e, float deltaX, float deltaY) { 

	    if (this.selectionController.isOpaqueMove()) {

	    	GraphicView view = getGraphicView();

	    	getGraphicModel().startRedraw();

	    	int oldMode = view.getRedrawMode();

	    	view.setRedrawMode(1);
	    	translateSelection(deltaX, deltaY);

	    	BoundedRegion region = view.getRegion();
	    	SimpleRectangle mbr = region.getMBR();

	    	region.empty();
	    	region.add(mbr);

	    	getGraphicModel().redrawAllView();

	    	view.setRedrawMode(oldMode);
	    	// Re-basing on the current rectangle makes the next offset count only movement after
	    	// this step, since this step's offset is already in the model.
	    	setRectangle(getRectangle());
	    }
	}
  
	protected void translateSelection(float translateX, float translateY) {
		// Offsets are cut toward zero to whole units, e.g. 2.7 becomes 2 and -2.7 becomes -2.
		getGraphicModel().translateSelection((int)translateX, (int)translateY, getGraphicView());
	}
  
	protected boolean trigger(MotionEvent e, float translateX, float translateY) {

	    // The controller is removed first. In opaque mode the model was already moved step by
	    // step, so only a normal move translates here.
	    getGraphicView().removeController();

	    if (!this.selectionController.isOpaqueMove()) { // 여기서 모델에 적용, 여기서는 일반 이동시.
	    	translateSelection(translateX, translateY);
	    }

	    return true;
	}
}
