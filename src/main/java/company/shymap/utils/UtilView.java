/*
 * Finds and rebinds individual on-screen rows of list views, and converts sizes from
 * density-independent pixels. The row helpers map an adapter position to a child view by
 * subtracting the first visible position. They then ask the adapter to rebind that existing child
 * through getView, getGroupView or getChildView, so a single row updates without redrawing the
 * whole list. Off-screen rows are skipped. A lazily cached density ratio backs the dp conversions,
 * and setListViewHeightBasedOnChildren measures every adapter row to give a list a fixed height.
 */
package company.shymap.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.sephiroth.android.library.widget.HListView;

public class UtilView {

	public static View getListViewVisibleItem(int position, ListView listview) {
		int firstVisiblePosition = listview.getFirstVisiblePosition();
		int lastVisiblePosition = listview.getLastVisiblePosition();
		
		// Children are indexed from the first visible row: with rows 10 to 15 visible, position 12
		// is child 2. Positions outside that range give null.
		for (int index = firstVisiblePosition; index <= lastVisiblePosition; index++) {
			if (index == position) {
				return listview.getChildAt(index - firstVisiblePosition);
			}
		}
		
		return null;
	}
	
	public static void refreshListViewItem(int position, ListView listview) {
		int firstVisiblePosition = listview.getFirstVisiblePosition();
		int lastVisiblePosition = listview.getLastVisiblePosition();
		
		for (int index = firstVisiblePosition; index <= lastVisiblePosition; index++) {
			if (index == position) {
				View view = listview.getChildAt(index - firstVisiblePosition);
				// The returned view is discarded, so the row only changes if the adapter rebinds
				// the view passed in as convertView.
				listview.getAdapter().getView(index, view, listview);
				break;
			}
		}
	}
	
	public static void refreshListViewItem(int position, HListView listview) {
		int firstVisiblePosition = listview.getFirstVisiblePosition();
		int lastVisiblePosition = listview.getLastVisiblePosition();
		
		for (int index = firstVisiblePosition; index <= lastVisiblePosition; index++) {
			if (index == position) {
				View view = listview.getChildAt(index - firstVisiblePosition);
				listview.getAdapter().getView(index, view, listview);
				break;
			}
		}
	}
	
	public static View getExpandableListViewVisibleItem(int groupPosition, int childPosition, ExpandableListView lv) {
		int firstVisiblePosition = lv.getFirstVisiblePosition();
		int lastVisiblePosition = lv.getLastVisiblePosition();
		
		for (int index = firstVisiblePosition; index <= lastVisiblePosition; index++) {
			// Flat indices count group headers too, so each index is converted to a packed
			// position. Only child rows whose group and child both match are returned.
			long packedPosition = lv.getExpandableListPosition(index);
			if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int itemGroupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				int itemChildPosition = ExpandableListView.getPackedPositionChild(packedPosition);
				if (itemGroupPosition == groupPosition && itemChildPosition == childPosition) {
					return lv.getChildAt(index - firstVisiblePosition);
				}
			}
		}
		
		return null;
	}
	
	public static void refreshExpandableListViewHeader(int groupPosition, ExpandableListView lv) {
		// After a data change the rows are stale until the pending layout redraws every header.
		if (lv.isLayoutRequested()) return;
		int firstVisiblePosition = lv.getFirstVisiblePosition();
		int lastVisiblePosition = lv.getLastVisiblePosition();
		
		for (int index = firstVisiblePosition; index <= lastVisiblePosition; index++) {
			long packedPosition = lv.getExpandableListPosition(index);
			int type = ExpandableListView.getPackedPositionType(packedPosition);
			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				int itemGroupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				if (itemGroupPosition == groupPosition) {
					View view = lv.getChildAt(index - firstVisiblePosition);
					// The group view is rebound in place with its current expanded state, and the
					// return value is dropped.
					lv.getExpandableListAdapter().getGroupView(groupPosition, lv.isGroupExpanded(groupPosition), view, lv);
					break;
				}
			}
		}
	}
	
	public static void refreshExpandableListViewItem(int groupPosition, int childPosition, ExpandableListView lv) {
		View view = getExpandableListViewVisibleItem(groupPosition, childPosition, lv);
		if (view != null) {
			lv.getExpandableListAdapter().getChildView(groupPosition, childPosition, false, view, lv);
		}
	}
	
	/**
	 * Zero means not yet computed; the value is filled from the system display metrics on the
	 * first call.
	 */
	static float densityRatio = 0;
	
	public static float getDensityRatio() {
		if (densityRatio == 0) {
			DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
			// densityDpi is divided by the 160 dpi baseline, so 480 dpi gives 3.0 and dp2px(10)
			// gives 30. dp2px truncates, so 1 dp at a ratio of 1.5 gives 1.
			densityRatio = displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		}
		return densityRatio;
	}
	
	public static int dp2px(int dp) {
		return (int) (dp * getDensityRatio());
	}
	
	public static void setLayoutMarginsDp(LinearLayout.LayoutParams layoutParams, int left, int top, int right, int bottom) {
		layoutParams.setMargins(dp2px(left), dp2px(top), dp2px(right), dp2px(bottom));
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// UNSPECIFIED mode puts no width limit on rows, though the spec still carries the list's
		// current width. Each row is measured in turn, reusing the previous row as convertView.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		View listItem = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			listItem = listAdapter.getView(i, listItem, listView);
			if(i == 0) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth , ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of rows: three 100 px rows with 2 px dividers give
		// 304.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
