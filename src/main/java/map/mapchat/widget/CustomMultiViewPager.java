/*
 * A pager whose swipe paging can be switched off: while the flag is false, move events are not
 * passed on and touches are never intercepted, so pages keep their touches.
 */
package map.mapchat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pixplicity.multiviewpager.MultiViewPager;

public class CustomMultiViewPager extends MultiViewPager {
	/**
	 * Defaults to false, so swiping stays off until setSwipeable(true) is called.
	 */
	private boolean swipeable;

	public CustomMultiViewPager(Context context) {
		super(context);
	}

	public CustomMultiViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (swipeable) {
				return super.onTouchEvent(ev);
			} else {
				// Always false here, so the move is neither consumed nor paged.
				return swipeable;
			}
		default:
			return super.onTouchEvent(ev);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		if (swipeable) {
			return super.onInterceptTouchEvent(arg0);
		} else {
			return false;
		}
	}
}
