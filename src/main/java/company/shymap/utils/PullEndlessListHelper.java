/*
 * Connects a ListView, an optional pull-to-refresh layout, a progress container and an error text
 * to an actor that fetches pages. Pull-to-refresh and scrolling near the list's end both go
 * through loadItems. loadItems shows the spinner, hides the error and asks the actor for items
 * from an offset. The caller then reports back with onItemsLoadSuccess or onItemsLoadFailed so the
 * indicators are hidden again.
 */
package company.shymap.utils;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import company.shymap.R;

public class PullEndlessListHelper {
	public enum EndlessScrollType {
		NONE, NORMAL, REVERSE
	}
	
	private PullEndlessListActor actor;
	private ListView listView;
	private ViewGroup containerProgressBar;
	private EndlessScrollListener endlessScrollListener;
	private SwipeRefreshLayout swipeRefreshLayout;
	private boolean showRefreshing = true;
	private TextView errorText;
	
	public PullEndlessListHelper(
		PullEndlessListActor actor,
		ListView listView,
		ViewGroup containerProgressBar,
		EndlessScrollType endlessScrollType,
		SwipeRefreshLayout swipeRefreshLayout,
		TextView errorText
	) {
		this.actor = actor;
		this.listView = listView;
		this.containerProgressBar = containerProgressBar;
		this.swipeRefreshLayout = swipeRefreshLayout;
		this.errorText = errorText;

		if (containerProgressBar != null) {
			containerProgressBar.setVisibility(View.VISIBLE);			
		}
		
		if (errorText != null) {
			errorText.setVisibility(View.GONE);
		}

		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					PullEndlessListHelper.this.refreshItems();
				}
			});
		}
		
		// With NONE no scroll listener is created, so setPagingTotal and the limit passed to
		// onItemsLoadSuccess have no effect.
		if (endlessScrollType != EndlessScrollType.NONE) {
			endlessScrollListener = new EndlessScrollListener(endlessScrollType == EndlessScrollType.REVERSE ? true : false) {
				@Override
			    public void onLoadMore(int page, int totalItemsCount) {
					// totalItemsCount excludes list headers and footers, so it serves as the
					// offset of the next page: after a 20-item first page, the actor is asked for
					// offset 20 with clear false.
					loadItems(totalItemsCount, false);
			    }
			};
			
			listView.setOnScrollListener(endlessScrollListener);			
		}
	}
	
	public void setShowRefreshing(boolean b) {
		showRefreshing = b;
	}
	
	public void refreshItems() {
		loadItems(0, true);	
	}
	
	public void loadItems(int offset, boolean clear) {
		if (swipeRefreshLayout != null && showRefreshing) {
			swipeRefreshLayout.setRefreshing(true);
		}
		
		if (errorText != null) {
			errorText.setVisibility(View.GONE);
		}
		
		actor.onLoadItems(offset, clear);
	}
	
	public void setPagingTotal(int pagingTotal) {
		if (endlessScrollListener != null) {
			endlessScrollListener.setItemCountLimit(pagingTotal);
		}		
	}
	
	/**
	 * pagingTotal becomes the scroll listener's item limit. Until it is set to zero or more, the
	 * limit stays at -1 and no further page is requested; once the loaded count reaches it, paging
	 * stops.
	 */
	public void onItemsLoadSuccess(int pagingTotal) {
		if (endlessScrollListener != null) {
			endlessScrollListener.setItemCountLimit(pagingTotal);
		}
		
		if (containerProgressBar != null) {
			containerProgressBar.setVisibility(View.GONE);			
		}
		
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}		
	}
	
	public void onItemsLoadFailed() {
		onItemsLoadFailed(R.string.shymap_error_network);
	}
	
	/**
	 * Takes a string resource id; the no-argument overload passes the network error string.
	 */
	public void onItemsLoadFailed(int stringError) {
		if (containerProgressBar != null) {
			containerProgressBar.setVisibility(View.GONE);			
		}
		
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
		
		if (errorText != null) {
			errorText.setText(stringError);
			errorText.setVisibility(View.VISIBLE);
		}
	}
	
	public interface PullEndlessListActor {
		public void onLoadItems(int offset, boolean clear);
	}
}
