/*
 * Shows activities full screen in one of three modes chosen from the intent extras. An
 * "activity_id", or an "activity" JSON whose news has a vendor, starts check-in mode. In that mode
 * a window of check-ins around that id is fetched into models, which feeds a swipeable main pager
 * and a thumbnail strip kept in step with it, plus prev/next buttons. Otherwise one
 * FragmentZoomTimeline is added, either for the given activity or for a user's latest picture
 * activity fetched from the server. In check-in mode, reaching the first or last page fetches
 * newer or older items, and a delete-news result removes that page or closes the screen.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterPagerTimeline;
import company.shymap.adapter.AdapterPagerTimelineThumbnail;
import company.shymap.model.ModelActivity;
import company.shymap.model.ModelUser;
import company.shymap.model.PagingArrayList;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDialog;

import java.util.ArrayList;
import java.util.List;

import map.mapchat.widget.CustomMultiViewPager;
import map.mapchat.widget.CustomViewPager;

import retrofit.client.Response;

public class ActivityZoomTimeline extends BaseFragmentActivity {

    /**
     * Request code that onActivityResult requires, together with RESULT_OK, before it deletes the
     * returned activity's news.
     */
    public static final int REQUEST_CODE_DELETE_NEWS = 1;

    private CustomViewPager pager;
    private CustomMultiViewPager thumbnailPager;
    private View buttonPrev, buttonNext;
    private AdapterPagerTimelineThumbnail adapterThumbnail;
    private AdapterPagerTimeline adapter;
    /**
     * Activities shown in check-in mode, in the order the pagers show them: newer items are
     * inserted at index 0 and older ones are appended. The list is handed to both adapters, and
     * every change to it is followed by notifyDataSetChanged on both.
     */
    private List<ModelActivity> models;

    private final static int MODE_CHECKIN = 0;
    private final static int MODE_NOCHECKIN = 1;
    private final static int MODE_CHPIC = 2;
    /**
     * Records which init method ran; the delete handler reads it to choose between closing the
     * screen and removing one page.
     */
    private int mode;

    /**
     * Set once a newer or older request returns no items, so onPageChanged stops asking for more
     * in that direction.
     */
    private boolean noNewer = false, noOlder = false;
    /**
     * True while a request in that direction is in flight, so repeated page selections at an edge
     * send no overlapping requests; reset on both success and failure.
     */
    private boolean loadingNewer = false, loadingOlder = false;

    static final int pagingLimit = Constants.PAGING_LIMIT;

    public ActivityZoomTimeline() {
        super();
        models = new ArrayList<>();
    }

    //action: CHECKIN | NOCHECKIN | CHPIC
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first matching key is used, checked in the order activity_id, activity,
        // user_chpic; with none of them no content is set.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("activity_id")) {
            long activityId = extras.getLong("activity_id");
            initActivityCheckin(activityId);
        }

        else if (extras.containsKey("activity")) {
            ModelActivity activity = Statics.gson.fromJson(extras.getString("activity"), ModelActivity.class);
            // An activity whose news has a vendor is treated as a check-in and shown in the paged
            // timeline by its id; any other activity is shown alone.
            if (activity.news.vendor != null) {
                initActivityCheckin(activity.id);
            }
            else {
                initActivityNocheckin(activity);
            }
        }

        else if (extras.containsKey("user_chpic")) {
            ModelUser user = Statics.gson.fromJson(extras.getString("user_chpic"), ModelUser.class);
            initActivityChpic(user);
        }
    }

    /**
     * Builds both pagers over models, which stays empty until the "center" request below succeeds.
     */
    private void initActivityCheckin(long activityId) {
        mode = MODE_CHECKIN;
        setContentView(R.layout.activity_zoom_user_timeline);
        pager = (CustomViewPager) findViewById(R.id.viewPager);
        adapter = new AdapterPagerTimeline(getSupportFragmentManager(), models);
        pager.setAdapter(adapter);

        thumbnailPager = (CustomMultiViewPager) findViewById(R.id.thumbnailPager);
        // The strip cannot be swiped; it only moves when onPageChanged sets its item.
        thumbnailPager.setSwipeable(false);
        adapterThumbnail = new AdapterPagerTimelineThumbnail(getSupportFragmentManager(), models);
        thumbnailPager.setAdapter(adapterThumbnail);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //thumbail listener
        adapterThumbnail.setListener(new AdapterPagerTimelineThumbnail.Listener() {
            @Override
            public void OnItemClickListener(int position) {
                // Tapping a thumbnail moves the main pager, whose onPageSelected then updates the
                // strip through onPageChanged.
                pager.setCurrentItem(position);
            }
        });

        //buttons prev and next
        buttonPrev = findViewById(R.id.buttonPrev);
        buttonNext = findViewById(R.id.buttonNext);
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons keep the pager index between 0 and models.size()-1.
                if (pager.getCurrentItem()>0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem()<models.size()-1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        // Hidden until the first load finishes and updateButtonPrevNext sets them from the real
        // position.
        buttonPrev.setVisibility(View.GONE);
        buttonNext.setVisibility(View.GONE);

        final ProgressDialog progress = UtilDialog.showProgress(this, "", "Loading");
        // "center" asks for up to pagingLimit items around activityId.
        ShymapClient.getApiService().getCheckinsRelative(activityId, "center", pagingLimit, new ShymapCallback<PagingArrayList<ModelActivity>>() {
            @Override
            public void onSuccess(PagingArrayList<ModelActivity> models, Response response) {
                progress.dismiss();
                // The parameter models shadows the field. The field is still empty here, so an
                // index in the response is also the index in the field and in the pager.
                ActivityZoomTimeline.this.models.addAll(models);
                adapter.notifyDataSetChanged();
                adapterThumbnail.notifyDataSetChanged();
                for (int i=0; i<models.size(); i++) {
                    if (models.get(i).id == activityId) {
                        // Jumps straight to the requested activity without animation. If its id is
                        // not in the response, the pager stays at 0 and onPageChanged is not
                        // called.
                        pager.setCurrentItem(i, false);
                        // Setting index 0 while it is already current does not raise
                        // onPageSelected, so the thumbnail selection and edge loading are started
                        // by hand.
                        if (i==0) {
                            onPageChanged(i);
                        }
                        break;
                    }
                }
                updateButtonPrevNext();
            }

            @Override
            public void onFailure(ShymapError error) {
                progress.dismiss();
                UtilDialog.showAlert(ActivityZoomTimeline.this, "Error", error.message);
            }
        });
    }

    /**
     * A single fragment is added over the window content; this mode has no pager or buttons.
     */
    private void initActivityNocheckin(ModelActivity activity) {
        mode = MODE_NOCHECKIN;

        //add fragment to content
        FragmentZoomTimeline fragment = FragmentZoomTimeline.newInstance(activity, 0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(android.R.id.content, fragment);
        fragmentTransaction.commit();
    }

    private void initActivityChpic(final ModelUser user) {
        mode = MODE_CHPIC;
        ProgressDialog progress = UtilDialog.showProgress(this, "", "Loading");
        // On success the user's latest picture activity is shown in a single fragment. On failure
        // the user's own photo is zoomed instead and this screen closes.
        ShymapClient.getApiService().getUserLastActivityChpic(user.id, new ShymapCallback<ModelActivity>() {
            @Override
            public void onSuccess(ModelActivity activity, Response response) {
                progress.dismiss();
                //add fragment to content
                FragmentZoomTimeline fragment = FragmentZoomTimeline.newInstance(activity, 0);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(android.R.id.content, fragment);
                fragmentTransaction.commit();
            }

            @Override
            public void onFailure(ShymapError error) {
                progress.dismiss();
                //zoom user's pic if no pic has been checked in
                UtilActivityDispatcher.zoomGeneric(ActivityZoomTimeline.this, user.users_oauth_name, user.users_oauth_photo, user.users_oauth_photo);
                finish();
            }
        });
    }

    /**
     * Runs for every selected page in check-in mode. Example: with 10 items, selecting 0 loads
     * newer items and selecting 9 loads older ones; with a single item both loads start at once.
     */
    private void onPageChanged (int position) {

        //mark current thumbnail as selected
        thumbnailPager.setCurrentItem(position);
        adapterThumbnail.setItemSelected(position);
        thumbnailPager.bringToFront();

        if (position==0 && !noNewer) {
            loadNewerItems();
        }
        if (position==adapter.getCount()-1 && !noOlder) {
            loadOlderItems();
        }

        //check and hide overlay prev next buttons
        updateButtonPrevNext();
    }

    private void updateButtonPrevNext() {
        int position = pager.getCurrentItem();

        // Prev is hidden on the first page and Next on the last; with one item both are hidden.
        if (position==0) {
            buttonPrev.setVisibility(View.GONE);
        }
        else {
            buttonPrev.setVisibility(View.VISIBLE);
        }

        if (position==adapter.getCount()-1) {
            buttonNext.setVisibility(View.GONE);
        }
        else {
            buttonNext.setVisibility(View.VISIBLE);
        }
    }

    private void loadNewerItems() {
        if (!loadingNewer) {
            loadingNewer = true;

            Log.i("ActivityZoomTimeline", "loadNewerItems");
            // The first item is the newest one shown, so its id anchors the "newer" request;
            // models must be non-empty here.
            long activityId = models.get(0).id;
            ShymapClient.getApiService().getCheckinsRelative(activityId, "newer", pagingLimit, new ShymapCallback<PagingArrayList<ModelActivity>>() {
                @Override
                public void onSuccess(PagingArrayList<ModelActivity> models, Response response) {
                    if (models.size() > 0) {
                        int position = pager.getCurrentItem();
                        // Example: viewing index 0 when 5 newer items arrive, they go in front and
                        // the pager moves to 5, so the same activity stays on screen.
                        ActivityZoomTimeline.this.models.addAll(0, models);
                        adapter.notifyDataSetChanged();
                        adapterThumbnail.notifyDataSetChanged();
                        pager.setCurrentItem(position + models.size(), false);
                        updateButtonPrevNext();
                    }
                    else {
                        noNewer = true;
                    }
                    loadingNewer = false;
                }

                @Override
                public void onFailure(ShymapError error) {
                    loadingNewer = false;
                }
            });
        }
    }

    private void loadOlderItems() {
        if (!loadingOlder) {
            loadingOlder = true;
            Log.i("ActivityZoomTimeline", "loadOlderItems");
            // The last page is the oldest shown and anchors the "older" request. Appending shifts
            // no existing index, so the current page needs no adjustment.
            long activityId = models.get(adapter.getCount() - 1).id;
            ShymapClient.getApiService().getCheckinsRelative(activityId, "older", pagingLimit, new ShymapCallback<PagingArrayList<ModelActivity>>() {
                @Override
                public void onSuccess(PagingArrayList<ModelActivity> models, Response response) {
                    if (models.size() > 0) {
                        ActivityZoomTimeline.this.models.addAll(models);
                        adapter.notifyDataSetChanged();
                        adapterThumbnail.notifyDataSetChanged();
                        updateButtonPrevNext();
                    }
                    else {
                        noOlder = true;
                    }
                    loadingOlder = false;
                }

                @Override
                public void onFailure(ShymapError error) {
                    loadingOlder = false;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode==REQUEST_CODE_DELETE_NEWS) {
                final ModelActivity activity = Statics.gson.fromJson(data.getStringExtra("activity"), ModelActivity.class);
                final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");
                ShymapClient.getApiService().deleteNews(activity.news.id, new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object o, Response response) {
                        progress.dismiss();
                        AlertDialog alert = UtilDialog.showAlert(ActivityZoomTimeline.this, "Success", "News has been deleted");
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // A single fragment would be left empty, so the screen closes.
                                if (mode == MODE_NOCHECKIN || mode == MODE_CHPIC) {
                                    finish();
                                } else if (mode == MODE_CHECKIN) {
                                    int pos;
                                    // Linear search for the deleted activity's index. pos ends
                                    // equal to models.size() when the activity is not in the list,
                                    // and then nothing changes.
                                    for (pos = 0; pos < models.size() && models.get(pos).id != activity.id; pos++)
                                        ;
                                    if (pos < models.size()) {
                                        if (models.size() == 1) {
                                            finish();
                                        } else {
                                            // If the pager is on the last page, it first steps
                                            // back one so it is not left on an index that is about
                                            // to disappear. Example: with 4 items and page 3
                                            // shown, the pager moves to 2, then the item at pos is
                                            // removed and 3 remain.
                                            if (pager.getCurrentItem() >= models.size() - 1) {
                                                pager.setCurrentItem(models.size() - 2);
                                            }

                                            models.remove(pos);
                                            adapter.notifyDataSetChanged();
                                            adapterThumbnail.notifyDataSetChanged();
                                            updateButtonPrevNext();
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progress.dismiss();
                        UtilDialog.showAlert(ActivityZoomTimeline.this, "Error", "Failed deleting news: "+error.message);
                    }
                });
            }
        }
    }

}
