// Stand-in for sephiroth's HListView: a horizontal list that keeps a child view for every adapter item, in a row,
// scrolled by dragging; a tap on an item goes to the OnItemClickListener.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {
    private final int touchSlop;
    private ListAdapter adapter;
    private int contentWidth;
    private float downX;
    private int downScrollX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        removeAllViewsInLayout();
        fill();
    }

    /** Every item has a child, so the children are the positions 0 to count - 1. */
    public int getFirstVisiblePosition() {
        return 0;
    }

    public int getLastVisiblePosition() {
        return getChildCount() - 1;
    }

    /** Scrolls just enough to show the item whole. */
    public void smoothScrollToPosition(int position) {
        View child = getChildAt(position);
        if (child != null) {
            int x = getScrollX();
            if (child.getLeft() - getPaddingLeft() < x) {
                x = child.getLeft() - getPaddingLeft();
            } else if (child.getRight() + getPaddingRight() > x + getWidth()) {
                x = child.getRight() + getPaddingRight() - getWidth();
            }
            // Jumps there at once; the library's smoothScrollToPosition scrolls over time.
            scrollTo(clampScroll(x), 0);
        }
    }

    /** The child of each position is given to the adapter again as its convertView. */
    private void fill() {
        int count = adapter == null ? 0 : adapter.getCount();
        boolean reuse = adapter != null && adapter.getViewTypeCount() == 1;
        for (int i = 0; i < count; i++) {
            View old = getChildAt(i);
            View view = adapter.getView(i, reuse ? old : null, this);
            if (view != old) {
                if (old != null) {
                    removeViewsInLayout(i, 1);
                }
                LayoutParams params = view.getLayoutParams();
                addViewInLayout(view, i, params == null ? generateDefaultLayoutParams() : params, true);
            }
        }
        if (getChildCount() > count) {
            removeViewsInLayout(count, getChildCount() - count);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            child.measure(getChildMeasureSpec(unspecified, 0, params.width),
                    getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            // Children sit edge to edge; the library's list puts its divider between items.
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        scrollTo(clampScroll(getScrollX()), 0);
    }

    private int clampScroll(int x) {
        return Math.max(0, Math.min(x, contentWidth - getWidth()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackDrag(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackDrag(ev);
        if (dragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Scrolling stops where the finger lifts; there is no fling, unlike the library's
            // list.
            scrollTo(clampScroll(downScrollX + (int) (downX - ev.getX())), 0);
        } else if (!dragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            int x = (int) ev.getX() + getScrollX();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight()) {
                    performItemClick(child, i, adapter.getItemId(i));
                    break;
                }
            }
        }
        return true;
    }

    private void trackDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downScrollX = getScrollX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
