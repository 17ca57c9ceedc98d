/*
 * HListView subclass that forwards the code and XML constructors and adds nothing else to the
 * horizontal list.
 */
package map.mapchat.widget;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.widget.HListView;

public class HorizontalListView extends HListView {

	public HorizontalListView(Context context) {
		super(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
