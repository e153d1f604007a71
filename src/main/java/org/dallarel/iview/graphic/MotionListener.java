package org.dallarel.iview.graphic;

import android.view.MotionEvent;

import java.util.EventListener;

/**
 * 펜 이벤트가 발생할 때 처리할 리스너에 대한 정의 
 *
 */
public interface MotionListener extends EventListener
{
	void penPressed(MotionEvent e);
	void penReleased(MotionEvent e);
	void penMoved(MotionEvent e);
	void penDragged(MotionEvent e);

}
