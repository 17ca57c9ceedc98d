/*
 * Shows a searchable, paged list of users fetched with getUserBlocks, and hands pull-to-refresh
 * and endless scrolling to PullEndlessListHelper. The helper calls back into onLoadItems with an
 * offset and a clear flag. Each page's server total goes back to the helper, and its items are
 * then added to the adapter, replacing the old rows when clear is set. The searchText field is
 * shared state: onSearch changes it only when the trimmed query differs, and every later page
 * request sends it.
 */
package company.shymap.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.adapter.AdapterListBlock;
import company.shymap.model.ModelUser;
import company.shymap.model.PagingArrayList;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilDevice;

import retrofit.client.Response;

public class ActivityListBlock extends BaseActivity implements PullEndlessListHelper.PullEndlessListActor {

  private ListView listView;
  private AdapterListBlock adapter;
  private PullEndlessListHelper listHelper;
  private EditText textSearch;
  /**
   * The query sent with every page request. It starts empty, so the first load is unfiltered and
   * refreshes the stored block count.
   */
  private String searchText = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list_block);

    textSearch = (EditText) findViewById(R.id.textsearch);
    textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the keyboard's search action runs a query. Returning false for other actions leaves
        // them to the platform's default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          onSearch();
          UtilDevice.closeSoftKeyboard(ActivityListBlock.this, textSearch);
          handled = true;
        }
        return handled;
      }
    });

    this.adapter = new AdapterListBlock(this);
    listView = (ListView) findViewById(R.id.listView);
    listView.setAdapter(adapter);

    RelativeLayout containerProgressBar = (RelativeLayout) findViewById(R.id.containerProgressBar);
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
    TextView errorText = (TextView) findViewById(R.id.errorText);
    // The helper is built after the adapter is attached, because it drives loads into this list
    // through this activity's onLoadItems.
    listHelper = new PullEndlessListHelper(this, listView, containerProgressBar,
        PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume reloads from the first page, so the list reflects changes made on other screens.
    listHelper.refreshItems();
  }

  private void onSearch() {
    String text = textSearch.getText().toString().trim();
    // Comparing the trimmed text means an unchanged query sends no request; for example, "  bob "
    // after "bob" does nothing.
    if (!text.equals(searchText)) {
      this.searchText = text;
      listHelper.refreshItems();
    }
  }

  @Override
  public void onLoadItems(final int offset, final boolean clear) {

    ShymapClient.getApiService().getUserBlocks(searchText, offset, Constants.PAGING_LIMIT,
        new ShymapCallback<PagingArrayList<ModelUser>>() {
          @Override
          public void onSuccess(PagingArrayList<ModelUser> array, Response response) {
            // An unfiltered total is copied into the cached user and persisted, keeping the stored
            // blockcount in step with the list.
            if (searchText.isEmpty()) {
              ShymapClient.getUser().blockcount = array.getPaging().getTotal();
              ShymapClient.getInstance().storeUser(ActivityListBlock.this);
            }
            // The helper gets the server total before the adapter changes. Only a refresh (clear
            // true) empties the adapter, so endless-scroll pages are appended.
            listHelper.onItemsLoadSuccess(array.getPaging().getTotal());

            if (clear) adapter.clear();

            adapter.addAll(array);
            adapter.notifyDataSetChanged();
          }

          @Override
          public void onFailure(ShymapError error) {
            Log.e("ActivityListBlock", error.message);
            listHelper.onItemsLoadFailed();
          }
        });
  }
}
