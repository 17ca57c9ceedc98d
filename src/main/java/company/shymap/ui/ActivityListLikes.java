/*
 * Lists the users who liked one news item, promo or archived location, using the same
 * PullEndlessListHelper paging as the other list screens. onCreate rebuilds the liked item from
 * JSON in the launch extras and picks a service wrapper for it. It then turns the shared list
 * layout's header into a back button and a "Likes" title and wires up the list. The helper calls
 * onLoadItems with an offset and a clear flag; each result goes to the helper with the server
 * total and then into the adapter. Tapping a row opens that user's profile.
 */
package company.shymap.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListLikes;
import company.shymap.model.BaseModelLike;
import company.shymap.model.BaseModelLikeCommentable;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelNews;
import company.shymap.model.ModelPromo;
import company.shymap.model.PagingArrayList;
import company.shymap.service.ShymapError;
import company.shymap.service.ShymapLikeCommentServiceWrapper;
import company.shymap.utils.PullEndlessListHelper;

import retrofit.client.Response;

public class ActivityListLikes extends BaseActivity implements PullEndlessListHelper.PullEndlessListActor {

  PullEndlessListHelper listHelper;
  AdapterListLikes adapter;
  /**
   * The liked item, decoded from whichever extra key is present. Its concrete type is passed to
   * createFor when the service wrapper is built.
   */
  BaseModelLikeCommentable model;
  ShymapLikeCommentServiceWrapper serviceWrapper;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    // Keys are checked in the order news, promo, archive, so if several are present the first
    // match wins.
    if (extras.containsKey("news")) {
      model = Statics.gson.fromJson(extras.getString("news"), ModelNews.class);
    } else if (extras.containsKey("promo")) {
      model = Statics.gson.fromJson(extras.getString("promo"), ModelPromo.class);
    } else if (extras.containsKey("archive")) {
      model = Statics.gson.fromJson(extras.getString("archive"), ModelArchivedlocation.class);
    }
    // The wrapper is created once per screen and reused for every page request.
    serviceWrapper = ShymapLikeCommentServiceWrapper.createFor(model);

    setContentView(R.layout.activity_main_list);

    LinearLayout mainListPage = (LinearLayout) findViewById(R.id.mainListPage);
    // activity_main_list is a shared layout. The lines below hide its image header, split header
    // and right header and show a back button and a title instead.
    mainListPage.setBackgroundColor(getResources().getColor(R.color.shymapcolor_bg_shop_list));

    LinearLayout layout = (LinearLayout) findViewById(R.id.headerPageList).findViewById(R.id.leftHeader);
    ImageView imageHeader = (ImageView) findViewById(R.id.imageHeader);
    Button btnBack = (Button) findViewById(R.id.btnBackHeader);
    imageHeader.setVisibility(View.GONE);
    btnBack.setVisibility(View.VISIBLE);
    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
    // This MATCH_PARENT by WRAP_CONTENT params object carries the 20-pixel left margin given to
    // the title.
    LinearLayout.LayoutParams llp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    LinearLayout headerSplit = (LinearLayout) findViewById(R.id.headerSplit);
    headerSplit.setVisibility(View.GONE);

    TextView title = (TextView) findViewById(R.id.titleHeader);
    title.setVisibility(View.VISIBLE);
    title.setText("Likes");
    llp.setMargins(20, 0, 0, 0);
    title.setLayoutParams(llp);

    LinearLayout rightHeader = (LinearLayout) findViewById(R.id.rightHeader);
    rightHeader.setVisibility(View.INVISIBLE);

    ListView list = (ListView) findViewById(R.id.listPage);

    adapter = new AdapterListLikes(this);
    list.setAdapter(adapter);

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseModelLike item = adapter.getItem(position);
        Intent intent = new Intent(ActivityListLikes.this, ActivityProfileUser.class);
        // The tapped user's object is serialized to JSON under "user" for the profile screen to
        // decode.
        intent.putExtra("user", Statics.gson.toJson(item.getUser()));
        startActivity(intent);
      }
    });

    RelativeLayout containerProgressBar = (RelativeLayout) findViewById(R.id.containerProgressBar);
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
    TextView errorText = (TextView) findViewById(R.id.errorText);
    listHelper = new PullEndlessListHelper(this, list, containerProgressBar,
        PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);
  }

  @Override public void onResume() {
    super.onResume();
    // Every resume restarts from the first page, so the rows and the total stay current.
    listHelper.refreshItems();
  }

  @Override public void onLoadItems(final int offset, final boolean clear) {
    serviceWrapper.getLikes(offset, Constants.PAGING_LIMIT,
        new ShymapLikeCommentServiceWrapper.CallbackWrapperLikes() {
          @Override public void onSuccess(PagingArrayList<BaseModelLike> array, Response response) {
            listHelper.onItemsLoadSuccess(array.getPaging().getTotal());

            // Only a refresh (clear true) empties the adapter; later endless-scroll pages are
            // appended after the existing rows.
            if (clear) {
              adapter.clear();
            }

            adapter.addAll(array);
            adapter.notifyDataSetChanged();
          }

          // A failure only notifies the helper; nothing is logged or shown to the user here.
          @Override public void onFailure(ShymapError error) {
            listHelper.onItemsLoadFailed();
          }
        });
  }

}
