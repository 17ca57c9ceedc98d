/*
 * Horizontal list whose touch scrolling can be switched off with setScrollable, while scrolling
 * started from code keeps working.
 */
package map.mapchat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.widget.HListView;

public class CustomHListView extends HListView {
	/**
	 * Starts true. When false, touch drags are dropped; smoothScrollToPosition still works.
	 */
	private boolean scrollable = true;

	public CustomHListView(Context context) {
		super(context);
	}

	public CustomHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only move events are dropped, so taps and other actions still reach the list while
		// scrolling is off.
		if (!scrollable && ev.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While scrolling is off the list never takes a gesture away from its children, so they
		// keep their own touches.
		if (!scrollable) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
