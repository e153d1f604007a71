/*
 * Pans the view with one finger and zooms it with a two-finger pinch. On the first touch the press
 * point is stored in model coordinates, and each later one-finger move or release translates the
 * view so that point comes back under the finger. While two fingers are down, changes in their
 * distance become a scale step about the view's centre, passed to the view through addTransformer.
 * lastPointerCount and multiTouchActive stop a pan on the events right after a pinch. When one of
 * two fingers lifts, the other becomes the new press point.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

public class MultiTouchController extends GraphicViewController
{
	public static final String TAG = "MultiTouchController";
	
	public static float MAX_SCALE_RATIO = 5.0f; // 1 / (1-0.8); // 
	public static float MIN_SCALE_RATIO = 0.04f;
	
	public float startX;
	public float startY;
	
	private final SimpleRectangle rectangle;
	
    private float lastDistance; // 마지막 2개의 포인트의 길이
    private int lastPointerCount; // 마지막 포인터 카운트
    private boolean multiTouchActive;
    private float minDistanceChange; // 최소 거리 변화량
    
    public MultiTouchController() {
    	
    	this.rectangle = new SimpleRectangle();

    	this.lastDistance = 0.0f;
    	this.lastPointerCount = 0;
    	this.multiTouchActive = false;
    	this.minDistanceChange = 3.0f; // 이동 시 최소 3픽셀씩 이동한다. 더 작으면 반응하지 않음. 
    	
    	init();
	}
	
	protected void controllerRegistered(GraphicView view) {
		
	    super.controllerRegistered(view);
	}

	protected void controllerReleased() 
	{
	    this.rectangle.width = 0.0f;
	    this.rectangle.height = 0.0f;
	    
	    super.controllerReleased();
	}
  
	protected void drawGhost(Canvas canvas, Paint paint) {
		
		SimpleRectangle transRect = new SimpleRectangle(this.rectangle);
	    Transform2D transform = getTransformer();

	    if (transform != null) {
	    	transform.apply(transRect);
	    }

	    if ((transRect.width > 0.0F) && (transRect.height > 0.0F)) {
	    	paint.setStyle(Paint.Style.STROKE);
	    	canvas.drawRect((int)Math.floor(transRect.x), (int)Math.floor(transRect.y), (int)Math.floor(transRect.x + transRect.width), (int)Math.floor(transRect.y + transRect.height), paint);
	    }
	}
  
	public float getRatio() {
		return ratio;
	}
  
	public void init() {
	    enableEvents(4);
	}

	public final boolean isGridMode() {
		return this.gridMode;
  	}
  
	protected void processMotionEvent(MotionEvent event) {
	  
		Log.d(TAG, "processMotionEvent() called.");

		// The masked action is needed so that a second finger's pointer-down and pointer-up reach
		// their cases.
		int action = event.getActionMasked();
		int curPointerCount = event.getPointerCount();
	 
		Log.d(TAG, "Pointer Count : " + curPointerCount);
	 
		Transform2D transform2D = null; 
		
		// 움직이는 시작점
		SimplePoint touchPoint = null;

		float x = 0.0f, y = 0.0f;
		
	    switch (action) {
	    
	    case MotionEvent.ACTION_POINTER_DOWN:
	    case MotionEvent.ACTION_DOWN:
	    		    	
	    	if(curPointerCount == 1)
	    	{
	    		// 최초 한손가락으로 눌렀을 때
	    		// A new gesture starts without a pinch, also after a cancelled one.
	    		multiTouchActive = false;
	    		startX = event.getX();
				startY = event.getY();
				
	    		transform2D = getTransformer();

	    		touchPoint = downPoint;
	    		touchPoint.move(event.getX(), event.getY());

	    		if (this.gridMode) {
	    			getGraphicView().snapToGrid(touchPoint);
	    		}

	    		// downPoint holds the press in model coordinates and is the fixed anchor every
	    		// later pan measures from.
	    		transform2D.inverse(touchPoint);

	    		movePoint.move(0.0f, 0.0f);
	    	}
	    	else if(curPointerCount == 2)
	    	{
	    		// Start detecting two-finger motion
	    		lastDistance = 0;
				// With lastDistance at zero, the first two-finger move only records a baseline
				// distance.
				multiTouchActive = true;
	    	}
	    	
	      break;
	      
	    case MotionEvent.ACTION_MOVE:
	    {
	    	if(curPointerCount == 1)
	    	{
	    		x = event.getX();
	    		y = event.getY();	    		
	    	
	    		if (multiTouchActive) {
	    			// This break leaves the switch, so lastPointerCount is not updated either.
	    			break;
	    		}
	    		
	    		// A start of exactly 0 is taken as unset: the position is recorded and no pan
	    		// happens. offsetX and offsetY are only logged.
	    		if(startX == 0)
	    		{
	    			startX = x;
	    			startY = y;
	    			break;
	    		}
	    		
	    		float offsetX = startX - x;
	    		float offsetY = startY - y;
	    				
	    		// 직전 이벤트가 두 손가락이었으면 이동하지 않음.
	    		if(lastPointerCount != 2)
	    		{
    				Log.d(TAG, "ACTION_MOVE : " + offsetX + ", " + offsetY);
    				
    				transform2D = getTransformer();

    	    		touchPoint = movePoint;
    	    		touchPoint.move(event.getX(), event.getY());

    	    		if (this.gridMode) {
    	    			getGraphicView().snapToGrid(touchPoint);
    	    		}
    	    		
    	    		makeVisible(new SimplePoint(touchPoint.x, touchPoint.y));
    	    		
    	    		transform2D.inverse(touchPoint);
    		    	// The offset runs from the press point in model coordinates, scaled to view pixels.
    		    	// downPoint is never advanced, so each move brings the pressed point under the finger.
    		    	getGraphicView().translate((touchPoint.x - downPoint.x) * transform2D.getx11(), (touchPoint.y - downPoint.y) * transform2D.getx22(), false);
    	    		getGraphicView().invalidate();
    	    		
    	    		startX = x;
    	    		startY = y;
	    		}
		    	
	    	}
	    	else if(curPointerCount == 2)
	    	{
	    		// 두 손가락이 이동했을 때의 값 처리
	    		float x1 = event.getX(0); 
	            float y1 = event.getY(0);
	            
	            float x2 = event.getX(1); 
	            float y2 = event.getY(1);
	            
	            float absoluteWidth = x1 - x2;
	            float absoluteHeight = y1 - y2;
	            
	            // 두 좌표점 사이의 길이
	    		float curDistance = FloatMath.sqrt(absoluteWidth * absoluteWidth + absoluteHeight * absoluteHeight);
	            
	            if(lastDistance == 0) 
	            {
	    			lastDistance = curDistance;
	    			break;
	    		} 
	    		else 
	    		{
	    			float scaleRatio = 0.0f;
	    			if (curDistance > lastDistance)
	    			{
	    				// 확대
	    				float offsetDistance = curDistance - lastDistance;
	    				// A change under minDistanceChange leaves the switch before lastDistance
	    				// or lastPointerCount is updated. Small changes therefore add up against
	    				// the old baseline until they reach 3 pixels.
	    				if( offsetDistance < minDistanceChange )
	    				{
	    					// 허용범위 이하로 이동한 것이면 처리하지 않음.
	    					break;
	    					
	    				}	
	    				else
	    				{
	    					// Growth gives a ratio between 0 and 0.05 that gets smaller as the
	    					// jump grows: from 200 to 210 it is 0.05 × 200/210 ≈ 0.0476.
	    					scaleRatio = scaleRatio + (0.05f * (lastDistance / curDistance)); // 이동한 거리의 비율을 0~1 사이값으로 한다. 
	    				}
	    				
	    			} 
	    			else if(curDistance < lastDistance)
	    			{
	    				// 축소
	    				float offsetDistance = lastDistance - curDistance;
	    				if( offsetDistance < minDistanceChange )
	    				{
	    					// 허용범위 이하로 이동한 것이면 처리하지 않음.
	    					break;
	    					
	    				}	
	    				else
	    				{
	    					// Shrinking gives a negative ratio: from 200 to 190 it is -0.05 ×
	    					// 190/200 = -0.0475.
	    					scaleRatio = scaleRatio - (0.05f * (curDistance / lastDistance)); // 이동한 거리의 비율을 0~1 사이값으로 한다. 
	    				}
	    			}
	    			
	    			// 허용범위에 넘으면 처리
	    			float distanceRatio = Math.abs(scaleRatio);
		    		// A step is rejected when the ratio's size falls under MIN_SCALE_RATIO. At
		    		// 0.04 that means growth beyond 1.25 times, or shrinkage below 0.8 times, the
		    		// last distance in one event; lastDistance still moves to the new value.
		    		if(distanceRatio < MIN_SCALE_RATIO || distanceRatio > MAX_SCALE_RATIO)
		    		{
		    			Log.d(TAG, "Invalid scaleRatio : " + scaleRatio);
		    		}
		    		else
		    		{
		    			// 거리의 비율이 올바르면
		    			Log.d(TAG, "Distance : "+ curDistance + ", ScaleRatio : " + scaleRatio);
		    			
		    			GraphicView graphicView = getGraphicView();
		    			Rect viewRect = graphicView.getRect();
		    			
		    			// 확대 연산
		    	        
		    			// 현재 위치, 이동된 위치의 차이 값을 구해서 확대/축소 연산한다. 
		    			float reduceWidth = viewRect.width() - (viewRect.width() * scaleRatio);
						float reduceHeight = viewRect.height() - (viewRect.height() * scaleRatio);
						
						// sx is 1/(1 - ratio), and px and py equal half the view size times (1 -
						// sx), so the step scales both axes equally about the view's centre. E.g.
						// width 1000, ratio 0.05: reduceWidth 950, sx ≈ 1.053, px ≈ -26.3.
						float sx = viewRect.width() / reduceWidth;
		    			float sy = sx;
		    			float px = -sx * ((viewRect.width() - reduceWidth) / 2);
		    			float py = -sy * ((viewRect.height() - reduceHeight) / 2);
		    			
		    			Transform2D xform = getTransformer();
		    			xform.setValues(sx, 0, 0, sy, px, py);
		    	        graphicView.addTransformer(xform); 
		                        
		    	        graphicView.invalidate();
		    		}
	    		}
            
	            lastDistance = curDistance;
	    	}
            
	    	}

	    	// Recorded only when the move was not cut short by one of the breaks above.
	    	lastPointerCount = curPointerCount;
	      break;
	    case MotionEvent.ACTION_POINTER_UP:
	    case MotionEvent.ACTION_UP:
	    	
	    	if(curPointerCount == 1)
	    	{
	    		// A release right after a two-finger move does not pan.
	    		if(lastPointerCount == 2)
    			{
	    			break;
    			}
	    		
	    		transform2D = getTransformer();

	    		touchPoint = this.movePoint;
	    		touchPoint.move(event.getX(), event.getY());

	    		if (this.gridMode) {
	    			getGraphicView().snapToGrid(touchPoint);
	    		}

	    		makeVisible(new SimplePoint(touchPoint.x, touchPoint.y));
	    		
	    		transform2D.inverse(touchPoint);
	    		
	    		getGraphicView().translate((touchPoint.x - downPoint.x) * transform2D.getx11(), (touchPoint.y - downPoint.y) * transform2D.getx22(), false);
	    		getGraphicView().invalidate();
	    	}
	    	else
	    	{
	    		multiTouchActive = false;
	    		// The finger that stays becomes the pan's press point, so the pan goes on from there.
	    		int stays = (event.getActionIndex() == 0) ? 1 : 0;
	    		downPoint.move(event.getX(stays), event.getY(stays));
	    		getTransformer().inverse(downPoint);
	    		break;
	    	}
	    	
	      break;
	    }

	    super.processMotionEvent(event);
	}

	public final void setGridMode(boolean gridMode) {
	  
		this.gridMode = gridMode;
	}
	
	public void setRatio(float ratio) {
		this.ratio = ratio;
	}
	
	/**
	 * ratio is only stored by setRatio and returned by getRatio.
	 */
	private float ratio = 0.0f;
	private boolean gridMode = false;
    /**
     * downPoint is the pan anchor in model coordinates; movePoint is reused scratch for the
     * current touch.
     */
    private final SimplePoint downPoint = new SimplePoint();
    private final SimplePoint movePoint = new SimplePoint();

}
