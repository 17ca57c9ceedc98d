/*
 * Shows one commentable item (a news entry taken from an activity, a promo, or an archived
 * location) with its comment thread, a row of liker avatars and a box for posting. onCreate picks
 * the model from whichever intent extra is present, and that model decides which adapter draws the
 * item, which service wrapper is called and what goes back on back press. Pages of comments come
 * through the PullEndlessListHelper callback onLoadItems, while loadNewItems fetches only comments
 * after the latest known one on later resumes, on a matching push broadcast and after a successful
 * post. Posted text shows at once as a pending comment until the server's copy arrives or the post
 * fails.
 */
package company.shymap.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListHistory;
import company.shymap.adapter.AdapterListTimeline;
import company.shymap.adapter.AdapterNewsComments;
import company.shymap.adapter.AdapterShopTimeline;
import company.shymap.model.BaseModelComment;
import company.shymap.model.BaseModelLike;
import company.shymap.model.BaseModelLikeCommentable;
import company.shymap.model.BaseModelUserVendor;
import company.shymap.model.ModelAccount;
import company.shymap.model.ModelActivity;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelArchivedlocationcomment;
import company.shymap.model.ModelNews;
import company.shymap.model.ModelNewscomment;
import company.shymap.model.ModelPromo;
import company.shymap.model.ModelPromocomment;
import company.shymap.model.ModelUser;
import company.shymap.model.ModelVendor;
import company.shymap.model.PagingArrayList;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.ShymapLikeCommentServiceWrapper;
import company.shymap.uihelper.ViewLikeCommentBarHelper;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;

import java.util.Date;

import retrofit.client.Response;

public class ActivityNewsComments extends BaseActivity implements PullEndlessListHelper.PullEndlessListActor {
	private static final String TAG = "ActivityNewsComments";
	private PullEndlessListHelper listHelper;
	private AdapterNewsComments adapter;
	/**
	 * Set only when the screen was opened with an "activity" extra; then model is this activity's
	 * news object, so like and comment counts written to model are also inside activity when it is
	 * serialized.
	 */
	private ModelActivity activity;
	/**
	 * The item whose likes and comments are shown; every type-specific branch below tests it with
	 * instanceof against ModelNews, ModelPromo and ModelArchivedlocation.
	 */
	private BaseModelLikeCommentable model;
	private ListView listView;
	private EditText textMessage;
	private Button buttonPost;
	private TextView textLikeCount, textMoreCommentCount;
	private ImageView[] imageLikes;
	private View containerLikes, containerImageLikes;
	private View containerMoreComments;
	/**
	 * Built once from model in onCreate; all like and comment requests go through it.
	 */
	ShymapLikeCommentServiceWrapper serviceWrapper;

	/**
	 * Reacts to local push broadcasts while the screen is started, loading new comments only when
	 * the notification's type and target id match the shown item.
	 */
	private BroadcastReceiver pushNotifReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String payload = intent.getExtras().getString("payload");
			// The payload extra is JSON; the branches below cast the parsed object to the subclass
			// matching its type.
			PushNotifPayload notif = Statics.gson.fromJson(payload, PushNotifPayload.class);
			// TYPE_COMMENT is a promo comment
			if(notif.type == PushNotifPayload.TYPE_COMMENT && model instanceof ModelPromo) {
				PushNotifPayload.CommentNotif commentNotif = (PushNotifPayload.CommentNotif)notif;
				if(commentNotif.data.promo_id == ((ModelPromo)model).id) {
					loadNewItems();
				}
			} else if(notif.type == PushNotifPayload.TYPE_NEWSCOMMENT && model instanceof ModelNews) {
				PushNotifPayload.NewscommentNotif newscommentNotif = (PushNotifPayload.NewscommentNotif)notif;
				if(newscommentNotif.data.news_id == ((ModelNews)model).id) {
					loadNewItems();
				}
			} else if(notif.type == PushNotifPayload.TYPE_ARCHIVEDLOCATIONCOMMENT && model instanceof ModelArchivedlocation) {
				PushNotifPayload.ArchivedlocationcommentNotif archivenotif = (PushNotifPayload.ArchivedlocationcommentNotif)notif;
				// Archived locations are matched by getUniqueId() with equals rather than by a
				// numeric id.
				if(archivenotif.data.getUniqueId().equals(((ModelArchivedlocation)model).getUniqueId())) {
					loadNewItems();
				}
			}
		}
	};

	private ViewGroup containerNews;
	private ViewLikeCommentBarHelper.Holder holderLikeCommentBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Exactly one branch runs, checked in this order: activity, then promo, then archive.
		if(extras.containsKey("activity")) {
			activity = Statics.gson.fromJson(extras.getString("activity"), ModelActivity.class);
			model = activity.news;
		} else if(extras.containsKey("promo")) {
			model = Statics.gson.fromJson(extras.getString("promo"), ModelPromo.class);
		} else if(extras.containsKey("archive")) {
			model = Statics.gson.fromJson(extras.getString("archive"), ModelArchivedlocation.class);
		}
		// The wrapper and model must exist before initHeader and initNewsOrPromo, since both read
		// model.
		serviceWrapper = ShymapLikeCommentServiceWrapper.createFor(model);


		setContentView(R.layout.activity_news_comments);
		initHeader();

		listView = (ListView)findViewById(R.id.listView);
		View headerView = getLayoutInflater().inflate(R.layout.activity_news_comments_header, null);
		// The header row is added before setAdapter, which older Android versions require for
		// ListView headers.
		listView.addHeaderView(headerView);

		this.containerNews = (ViewGroup)findViewById(R.id.containerNews);
		initNewsOrPromo();

		textLikeCount = (TextView)findViewById(R.id.textLikeCount2);
		// Initial count from the passed model; updateImageLikes later replaces it with the server
		// total.
		textLikeCount.setText(Integer.toString(model.like));
		textMessage = (EditText)findViewById(R.id.textMessage);
		buttonPost = (Button)findViewById(R.id.buttonPost);
		buttonPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPost();
			}
		});


		containerLikes = findViewById(R.id.containerLikes);
		containerLikes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The likes list is opened only when at least one like is counted; the model goes
				// along as JSON under the key matching its type.
				if(model.like > 0) {
					Intent intent = new Intent(ActivityNewsComments.this, ActivityListLikes.class);
					if(model instanceof ModelNews) {
						intent.putExtra("news", Statics.gson.toJson(model));
					} else if(model instanceof ModelPromo) {
						intent.putExtra("promo", Statics.gson.toJson(model));
					} else if(model instanceof ModelArchivedlocation) {
						intent.putExtra("archive", Statics.gson.toJson(model));
					}
					startActivity(intent);
				}
			}
		});
		containerImageLikes = findViewById(R.id.containerImageLikes);
		// Five avatar slots; updateImageLikes requests exactly this many likes, so the array
		// length sets the request size.
		imageLikes = new ImageView[5];
		imageLikes[0] = (ImageView)findViewById(R.id.imageLike0);
		imageLikes[1] = (ImageView)findViewById(R.id.imageLike1);
		imageLikes[2] = (ImageView)findViewById(R.id.imageLike2);
		imageLikes[3] = (ImageView)findViewById(R.id.imageLike3);
		imageLikes[4] = (ImageView)findViewById(R.id.imageLike4);
		// Hidden until the first likes response fills the avatars.
		containerImageLikes.setVisibility(View.GONE);

		adapter = new AdapterNewsComments(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition counts the header row, so the instanceof check also filters
				// out clicks on it.
				Object obj = parent.getItemAtPosition(position);
				if(obj instanceof BaseModelComment) {
					BaseModelComment comment = (BaseModelComment)obj;
					BaseModelUserVendor commenter = comment.getCommenter();

					// Clicked on user
					if(commenter instanceof ModelUser) {
						Intent intent = new Intent(ActivityNewsComments.this, ActivityProfileUser.class);
						intent.putExtra("user", Statics.gson.toJson(commenter));
						startActivity(intent);
					}
					// Clicked on vendor
					else if(commenter instanceof ModelVendor) {
						Intent intent = new Intent(ActivityNewsComments.this, ActivityShopProfile.class);
						intent.putExtra("vendor", Statics.gson.toJson(commenter));
						startActivity(intent);
					}
				}
			}
		});

		RelativeLayout containerProgressBar = (RelativeLayout)findViewById(R.id.containerProgressBar);
		TextView errorText = (TextView)findViewById(R.id.errorText);
		// With EndlessScrollType.NONE, scrolling does not fetch older pages; they load only from
		// the more-comments button below.
		listHelper = new PullEndlessListHelper(this, listView, containerProgressBar, PullEndlessListHelper.EndlessScrollType.NONE, null, errorText);

		this.textMoreCommentCount = (TextView)findViewById(R.id.textMoreCommentCount);
		this.containerMoreComments = findViewById(R.id.containerMoreComments);
		this.containerMoreComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offset is the number of entries already in the adapter, and clear=false keeps
				// them and appends the next page.
				onLoadItems(adapter.getCount(), false);
			}
		});
		this.containerMoreComments.setVisibility(View.GONE);
	}

	/**
	 * Renders the item by asking a list adapter for its single row and reusing part of that row as
	 * the header, then wires the like/comment bar inside containerNews.
	 */
	private void initNewsOrPromo() {
		if(model instanceof ModelNews) {
			AdapterListTimeline adapter = new AdapterListTimeline(this);
			adapter.add(activity);
			View view = adapter.getView(0, null, null);

			View containerInclude = view.findViewById(R.id.containerInclude);
			((ViewGroup)containerInclude.getParent()).removeView(containerInclude);

			containerNews.addView(containerInclude);
		} else if(model instanceof ModelPromo) {
			ModelPromo promo = (ModelPromo)model;

			AdapterShopTimeline adapter = new AdapterShopTimeline(this);
			adapter.add(promo);
			View view = adapter.getView(0, null, null);

			View containerInclude = view.findViewById(R.id.containerInclude);
			((ViewGroup)containerInclude.getParent()).removeView(containerInclude);

			containerNews.addView(containerInclude);
		} else if(model instanceof ModelArchivedlocation) {
			ModelArchivedlocation archive = (ModelArchivedlocation)model;

			AdapterListHistory adapter = new AdapterListHistory(this);
			adapter.add(archive);
			View view = adapter.getView(0, null, null);

			// For archived locations the whole row view is used rather than a sub-container.
			containerNews.addView(view);
		}

		holderLikeCommentBar = new ViewLikeCommentBarHelper.Holder();
		ViewLikeCommentBarHelper.assignViewHolder(this, containerNews, holderLikeCommentBar);
		// Tapping the comment caption is disabled here since the comments are already on screen.
		holderLikeCommentBar.canClickCaptionComment = false;
		holderLikeCommentBar.listener = new ViewLikeCommentBarHelper.Listener() {
			@Override
			public void OnLikeUpdate(BaseModelLikeCommentable model) {
				// A like or unlike in the bar refetches the avatar row and like total.
				updateImageLikes();
			}
		};

		ViewLikeCommentBarHelper.setViewContent(this, holderLikeCommentBar, model, activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so broadcasts arriving while the screen is
		// stopped are not seen; the next onResume catches up with loadNewItems.
		LocalBroadcastManager.getInstance(this).registerReceiver(pushNotifReceiver, new IntentFilter("company.shymap.GcmIntentService::onPushNotification"));
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotifReceiver);
	}

	/**
	 * Separates the first resume, which loads the first page, from later ones, which fetch only
	 * new comments.
	 */
	boolean firstResume = true;
	@Override
	public void onResume() {
		super.onResume();

		if(firstResume) {
			firstResume = false;
			listHelper.refreshItems();
		}
		// Load only new items
		else {
			loadNewItems();
		}
		// Runs on every resume so likes changed elsewhere show when returning here.
		updateImageLikes();
	}

	@Override
	public void onBackPressed() {
		// Sends the possibly updated item back to the caller as JSON under the key it came in
		// with; for news the whole activity is sent, which carries model inside it.
		Intent intent = new Intent();
		// Send back updated model
		if(model instanceof ModelNews) {
			intent.putExtra("activity", Statics.gson.toJson(activity));
		} else if(model instanceof ModelPromo) {
			intent.putExtra("promo", Statics.gson.toJson(model));
		} else if(model instanceof ModelArchivedlocation) {
			intent.putExtra("archive", Statics.gson.toJson(model));
		}
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Blocks a second page request while one is pending; cleared in both callbacks so a failure
	 * does not lock the list.
	 */
	private boolean isLoading = false;
	@Override
	public void onLoadItems(int offset, final boolean clear) {
		if(isLoading) return;
		isLoading = true;

		serviceWrapper.getComments(offset, Constants.PAGING_LIMIT, new ShymapLikeCommentServiceWrapper.CallbackWrapperComments() {
			@Override
			public void onSuccess(PagingArrayList<BaseModelComment> array, Response response) {
				// The helper gets the server's total count on every successful page.
				listHelper.onItemsLoadSuccess(array.getPaging().getTotal());

				if(clear) {
					adapter.clear();
				}
				adapter.addAll(array);
				if(clear) {
					adapter.notifyDataSetChanged();
					// After a full reload the list scrolls to its last row.
					listView.smoothScrollToPosition(adapter.getCount() - 1);
				} else {
					// Keep the current scroll position after adding older items
					int index = listView.getFirstVisiblePosition();
					// Captures the first visible row and its pixel offset so the list can be
					// repositioned after the new rows shift it.
					int topOffset = listView.getChildAt(0).getTop();
					adapter.notifyDataSetChanged();
					// The selection moves by the number of added rows, so the same row stays at
					// the same offset from the top.
					listView.setSelectionFromTop(index + array.size(), topOffset);
				}

				// Example: a total of 45 with 20 entries in the adapter shows "25" on the
				// more-comments button; once the counts match, the button is hidden.
				if(array.getPaging().getTotal() == adapter.getCount()) {
					containerMoreComments.setVisibility(View.GONE);
				} else {
					textMoreCommentCount.setText(Integer.toString(array.getPaging().getTotal() - adapter.getCount()));
					containerMoreComments.setVisibility(View.VISIBLE);
				}

				// The server total becomes the comment count shown in the like/comment bar.
				model.commentcount = array.getPaging().getTotal();
				ViewLikeCommentBarHelper.setViewContent(ActivityNewsComments.this, holderLikeCommentBar, model, activity);

				isLoading = false;
			}

			@Override
			public void onFailure(ShymapError error) {
				Log.e(TAG, error.message);
				listHelper.onItemsLoadFailed();
				isLoading = false;
			}
		});
	}

	/**
	 * Fetches only comments newer than the latest real comment already listed and puts them at the
	 * front of the adapter list; with an empty list it falls back to a full refresh.
	 */
	private void loadNewItems() {
		if(adapter.getCount() == 0) {
			listHelper.refreshItems();
			return;
		}

		long afterCommentId = 0;
		// Walks from the end of the adapter list, skipping pending entries; the first real comment
		// found supplies the id, and if all entries are pending the id stays 0.
		for(int i = adapter.getCount() - 1; i >= 0; i--) {
			BaseModelComment comment = adapter.getItem(i);
			// Not a pending comment, then this is the id of the latest comment
			if(!comment.isPending) {
				afterCommentId = comment.id;
				break;
			}
		}

		serviceWrapper.getNewComments(afterCommentId, 0, Constants.PAGING_LIMIT, new ShymapLikeCommentServiceWrapper.CallbackWrapperComments() {
			@Override
			public void onSuccess(PagingArrayList<BaseModelComment> array, Response response) {
				boolean hasSelfComment = false; // If downloaded items contain comment of self, then remove all pending comments
				// Iterating the page from last to first while inserting at index 0 leaves the new
				// entries in the page's own order ahead of the old ones.
				for(int i = array.size() - 1; i >= 0; i--) {
					BaseModelComment comment = array.get(i);
					// Only a ModelUser commenter with the signed-in user's id counts as a self
					// comment; vendor commenters never match.
					if((comment.getCommenter() instanceof ModelUser) && comment.getCommenter().id == ShymapClient.getUser().id) {
						hasSelfComment = true;
					}
					adapter.insert(comment, 0);
				}

				if(hasSelfComment) {
					// Seeing the signed-in user's comment come back from the server means the
					// local pending copies are no longer needed, so all of them are dropped.
					removePendingComments();
				}
				adapter.notifyDataSetChanged();

				model.commentcount = array.getPaging().getTotal();
				ViewLikeCommentBarHelper.setViewContent(ActivityNewsComments.this, holderLikeCommentBar, model, activity);
			}

			@Override
			public void onFailure(ShymapError error) {
			}
		});
	}

	/**
	 * Fetches the first likes page sized to the avatar slots and shows one avatar per like, hiding
	 * unused slots.
	 */
	private void updateImageLikes() {
		serviceWrapper.getLikes(0, imageLikes.length, new ShymapLikeCommentServiceWrapper.CallbackWrapperLikes() {
			@Override
			public void onSuccess(PagingArrayList<BaseModelLike> array, Response response) {
				for(int i = 0; i < imageLikes.length; i++) {
					// Example: with 2 likes returned, slots 0 and 1 get photos and slots 2 to 4
					// are hidden.
					if(i < array.size()) {
						UtilImage.setImageWithPlaceholder(ActivityNewsComments.this, imageLikes[i], array.get(i).getUser().users_oauth_photo, R.drawable.placeholder_user);
						imageLikes[i].setVisibility(View.VISIBLE);
					} else {
						imageLikes[i].setVisibility(View.GONE);
					}
				}
				containerImageLikes.setVisibility(View.VISIBLE);

				int count = array.getPaging().getTotal();
				// The paging total, not the number of avatars, becomes the item's like count.
				model.like = count;
				textLikeCount.setText(Integer.toString(count));
			}

			@Override
			public void onFailure(ShymapError error) {

			}
		});
	}

	/**
	 * Builds a local comment of the type matching the item, marks it pending and puts it at index
	 * 0 so it shows before the server responds.
	 */
	private void addPendingComment(String message) {
		BaseModelComment pendingComment = null;
		// Add pending news comment
		if(model instanceof ModelNews) {
			ModelNewscomment commentReal = new ModelNewscomment();
			commentReal.newscomments_text = message;
			commentReal.user = new ModelUser[]{ShymapClient.getUser()};
			pendingComment = commentReal;
		}
		// Add pending promo comment
		else if(model instanceof ModelPromo) {
			ModelPromocomment commentReal = new ModelPromocomment();
			commentReal.comments_text = message;
			commentReal.account = new ModelAccount();
			// Promo comments hold their author through an account, so a new account is built with
			// the user's account id and the user attached.
			commentReal.account.id = ShymapClient.getUser().account.id;
			commentReal.account.user = ShymapClient.getUser();
			pendingComment = commentReal;
		}
		// Add pending archived location comment
		else if(model instanceof ModelArchivedlocation) {
			ModelArchivedlocationcomment commentReal = new ModelArchivedlocationcomment();
			commentReal.text = message;
			commentReal.user = ShymapClient.getUser();
			pendingComment = commentReal;
		}
		// Pending comments are timestamped with the current device time.
		pendingComment.created_at = pendingComment.updated_at = new Date();
		pendingComment.isPending = true;
		adapter.insert(pendingComment, 0);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Drops every pending comment from the adapter, refreshing the list only when one was actually
	 * removed.
	 */
	private void removePendingComments() {
		boolean found = false;
		// Iterating backwards keeps the remaining indices valid while items are removed.
		for(int i = adapter.getCount() - 1; i >= 0; i--) {
			BaseModelComment comment = adapter.getItem(i);
			if(comment.isPending) {
				adapter.remove(comment);
				found = true;
			}
		}
		if(found) {
			adapter.notifyDataSetChanged();
		}
	}

	private void onClickPost() {
		// Whitespace-only input trims to empty and is not posted.
		String message = textMessage.getText().toString().trim();
		if(message.length() > 0) {
			// The input is cleared and the pending comment shown before the request is sent, so
			// the text appears at once.
			textMessage.setText("");
			// Add pending comment.
			addPendingComment(message);
			// Send comment
			serviceWrapper.postComment(message, new ShymapCallback<Object>() {
				@Override
				public void onSuccess(Object o, Response response) {
					// On success the new-comment fetch brings the server copy, which then replaces
					// the pending entries.
					loadNewItems();
				}

				@Override
				public void onFailure(ShymapError error) {
					// On failure every pending comment is removed, not only the one from this
					// post, and the server's message is shown.
					removePendingComments();
					UtilDialog.showAlert(ActivityNewsComments.this, "Error", error.message);
				}
			});
		}
	}

	/**
	 * Shows the back button and titles the screen with the vendor name for promos, the activity's
	 * first user for news, or the owner of the archived location.
	 */
	private void initHeader() {
		View btnBack = findViewById(R.id.btnBackHeader);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView textTitle = (TextView)findViewById(R.id.tvHeaderTitle);
		if(model instanceof ModelPromo) {
			textTitle.setText(((ModelPromo) model).vendor.vendors_name);
		} else if(model instanceof ModelNews) {
			textTitle.setText(activity.user[0].users_oauth_name);
		} else if(model instanceof ModelArchivedlocation) {
			textTitle.setText(((ModelArchivedlocation)model).user.users_oauth_name);
		}
	}
}
