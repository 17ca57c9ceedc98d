package company.shymap.utils;

import android.util.Log;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

/**
 * Listener for when to load more paginated items into the ListView
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /**
     * Tag for the debug logs this listener writes on every scroll callback.
     */
    private static final String TAG = "EndlessScrollListener";
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 1;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;
    // Sets the maximum limit of items to get more from
    private int itemCountLimit = -1;
    // Reverse list
    private boolean reverse = false;

    public EndlessScrollListener() {
    }

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }
    
    /**
     * Reverse mode asks for more when the top of the list is near rather than the bottom;
     * threshold stays 1 and paging starts at 0.
     */
    public EndlessScrollListener(boolean reverse) {
    	this.reverse = reverse;
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Header and footer views are not counted as loaded items
        int supplementViewCount = 0;
        if (view instanceof ListView) {
        	ListView lv = (ListView)view;
        	supplementViewCount = lv.getHeaderViewsCount() + lv.getFooterViewsCount();
        }

        // Adapter index of the last visible row, e.g. first 10 with 5 visible gives 14.
        int last = firstVisibleItem + visibleItemCount - 1;
        
        // For expandable lists only the children of the last group are paginated
        if (view instanceof ExpandableListView) {
        	ExpandableListView elist = (ExpandableListView) view;
        	ExpandableListAdapter adapter = elist.getExpandableListAdapter();
        	int numgroup = adapter.getGroupCount();
        	boolean ok = elist.isGroupExpanded(numgroup-1);
        	if (!ok) {
        		Log.d(TAG, "last group is collapsed");
        		return;
        	}
        	
        	// From here on both counts refer only to the last group's children, so the threshold
        	// test below compares a child index with that group's size.
        	totalItemCount = adapter.getChildrenCount(numgroup-1);
        	long pos = elist.getExpandableListPosition(last);
            switch(ExpandableListView.getPackedPositionType(pos)){
        	case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
        		int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                int childPosition = ExpandableListView.getPackedPositionChild(pos);
                if (groupPosition != (numgroup-1)) {
                	return;
                }
                last = childPosition;
                break;
        	default:
        		return;
            }
        }

        // If the total item count has dropped, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            // Only an emptied list re-arms loading, so its next growth counts as a finished load
            // and moves to the next page.
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
        	Log.d(TAG, "totalItemCount " + totalItemCount + " prev " + previousTotalItemCount);
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
            Log.d(TAG, "currentPage " + currentPage);
        }

        Log.d(TAG, "" + itemCountLimit + " " + totalItemCount + " " + firstVisibleItem + " " + visibleItemCount);
        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (itemCountLimit >= 0 && !loading && (itemCountLimit > (totalItemCount - supplementViewCount))) {
       		boolean load = false;
       		if (!reverse) {
       			// E.g. 20 rows with the last visible at 17 leaves 2 below, so no load; at 18 it
       			// leaves 1 and loads.
       			if (totalItemCount - 1 - last <= visibleThreshold) {
       				load = true;
       			}
       		} else {
       			if (firstVisibleItem <= visibleThreshold) {
       				load = true;
       			}	
       		}
       		if (load) {
                Log.d(TAG, "Load More: " + itemCountLimit + " " + totalItemCount + " " + last + " " + visibleItemCount);
                // Recording the count here lets the next growth in onScroll end the loading state.
                previousTotalItemCount = totalItemCount;
                // The offset passed on excludes header and footer views.
                onLoadMore(currentPage, totalItemCount - supplementViewCount);
                loading = true;       			
       		}
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't take any action on changed
    }

	public int getItemCountLimit() {
		return itemCountLimit;
	}

	public void setItemCountLimit(int itemCountLimit) {
		this.itemCountLimit = itemCountLimit;
	}
}
