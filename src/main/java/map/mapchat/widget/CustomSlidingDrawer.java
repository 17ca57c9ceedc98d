/*
 * SlidingDrawer subclass that forwards only the two XML inflation constructors, so it can be used
 * in layouts in the same way as its base class.
 */
package map.mapchat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * SlidingDrawer has no (Context) constructor: it needs the handle and content ids from XML.
 */
public class CustomSlidingDrawer extends SlidingDrawer {

	public CustomSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
