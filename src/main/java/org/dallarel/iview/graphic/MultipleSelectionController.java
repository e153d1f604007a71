package org.dallarel.iview.graphic;

import android.view.MotionEvent;

/**
 * Rubber-band selection of several shapes, driven by the dragged rectangle.
 */
public class MultipleSelectionController extends DragRectangleController
{
	private SelectionController selectionController;

	public MultipleSelectionController(SelectionController selectionController) {
		this.selectionController = selectionController;
	}

	public SelectionController getSelectionController() {
		return this.selectionController;
	}

	protected void selectObject(ShapeObject shape) {
		this.selectionController.selectObject(shape);
	}

	protected void selectObjects(SimpleRectangle rectangle) {
		// The controller is passed through as o, and each shape inside the rectangle, tested under
		// the current transform, is selected through it.
		getGraphicModel().fireInside(new ShapeProcessing() {
			public final void proceed(ShapeObject shape, Object o) {
				((MultipleSelectionController)o).selectObject(shape);
			}
		}
		, this, rectangle, getTransformer());
	}
  
	protected boolean trigger(MotionEvent e, SimpleRectangle rectangle) {
		
	    GraphicModel model = getGraphicModel();
	    // The shapes are selected under the model's lock, with the notices held back until the
	    // flag is cleared. The redraw and controller removal run outside it.
	    synchronized (model) {
	    	model.setSelectingFlag(true);
	    	model.startRedraw();
	    	selectObjects(rectangle);
	    	model.setSelectingFlag(false);
	    }
	    
	    model.redrawAllView();

	    getGraphicView().removeController();
	    
	    return true;
	}
}
