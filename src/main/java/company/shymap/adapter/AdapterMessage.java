/*
 * Feeds a chat ListView, drawing each message as text, image, video, voice note, file, location or
 * one of five link cards. Normal messages sit in the base list, newest at index 0; messages being
 * sent sit in a pending list, and getItem shows normal ones oldest first, then pending ones. Each
 * message gets one of 26 row types whose parity sets the sender side, so ListView hands each
 * builder back views of its own row type. Inner helpers fill the sender, time, delivery, pending
 * and progress parts that rows share, and clicks and address lookups go out through
 * AdapterMessageListener.
 */
package company.shymap.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import company.shymap.FetchAddressIntentService;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelMessagefile;
import company.shymap.model.ModelMessagelocation;
import company.shymap.model.ModelUser;
import company.shymap.model.SendLocationData;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapClient.HeaderSetterProxy;
import company.shymap.service.response.ShymapMessageReadercountResponse;
import company.shymap.ui.ActivityPlaybackVideo;
import company.shymap.ui.ViewUploadProgressBar;
import company.shymap.uihelper.ViewFriendDialogHelper;
import company.shymap.uihelper.ViewMenuDialogHelper;
import company.shymap.uihelper.ViewNewsDialogHelper;
import company.shymap.uihelper.ViewPromoDialogHelper;
import company.shymap.uihelper.ViewSendLocationMapHelper;
import company.shymap.uihelper.ViewShopDialogHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilDevice;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilFile;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;
import company.shymap.utils.UtilView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Methods that call super.getItem work on base-list indices, where 0 is the newest normal message;
 * the rest work on display positions resolved through the overridden getItem.
 */
public class AdapterMessage extends AbstractArrayAdapter<ModelMessage>{

	private final LayoutInflater inflater;
	/**
	 * Read once at construction; getRowType compares each message's account_id against it to
	 * choose the self or friend layout, so a change of signed-in account needs a new adapter.
	 */
	private final long selfAccountId;

	/**
	 * Sender sides; getSenderType derives them from row-type parity, so self must stay 0 for even
	 * row types and friend 1 for odd ones.
	 */
	private static final int SENDER_SELF = 0;
	private static final int SENDER_FRIEND = 1;
	
	/**
	 * Row types come in pairs: each self type is even and its friend type is the next odd number,
	 * which getSenderType relies on. getItemViewType returns these, so ListView only recycles a
	 * row into another row with the same constant.
	 */
	private static final int ROW_TEXT_SELF 					= 0;
	private static final int ROW_TEXT_FRIEND 				= 1;
	private static final int ROW_ATTACHMENT_IMAGE_SELF		= 2;
	private static final int ROW_ATTACHMENT_IMAGE_FRIEND 	= 3;
	private static final int ROW_ATTACHMENT_VOICENOTE_SELF 	= 4;
	private static final int ROW_ATTACHMENT_VOICENOTE_FRIEND= 5;
	private static final int ROW_ATTACHMENT_OTHER_SELF 		= 6;
	private static final int ROW_ATTACHMENT_OTHER_FRIEND	= 7;
	private static final int ROW_SENDLOCATION_SELF		 	= 8;
	private static final int ROW_SENDLOCATION_FRIEND 		= 9;
	private static final int ROW_ASKLOCATION_SELF		 	= 10;
	private static final int ROW_ASKLOCATION_FRIEND 		= 11;
	
	private static final int ROW_SUGGESTION_USER_SELF		= 12;
	private static final int ROW_SUGGESTION_USER_FRIEND 	= 13;
	private static final int ROW_SUGGESTION_VENDOR_SELF 	= 14;
	private static final int ROW_SUGGESTION_VENDOR_FRIEND 	= 15;
	private static final int ROW_SUGGESTION_NEWS_SELF 		= 16;
	private static final int ROW_SUGGESTION_NEWS_FRIEND 	= 17;
	private static final int ROW_SUGGESTION_ACTIVITY_SELF 	= 18;
	private static final int ROW_SUGGESTION_ACTIVITY_FRIEND = 19;
	private static final int ROW_SUGGESTION_VENDORMENU_SELF = 20;
	private static final int ROW_SUGGESTION_VENDORMENU_FRIEND 	= 21;
	private static final int ROW_SUGGESTION_PROMO_SELF 		= 22;
	private static final int ROW_SUGGESTION_PROMO_FRIEND 	= 23;
	
	private static final int ROW_ATTACHMENT_VIDEO_SELF 		= 24;
	private static final int ROW_ATTACHMENT_VIDEO_FRIEND 	= 25;
	
	/**
	 * Must be above the largest row type: ROW_ATTACHMENT_VIDEO_FRIEND is 25, so 26 slots. A new
	 * row type needs this raised, since ListView rejects a view type that is not below this count.
	 */
	private static final int VIEW_TYPE_COUNT = 26;
	/**
	 * Number of hue ranges that successive group-chat senders cycle through in
	 * generateRandomFriendColor.
	 */
	private static final int RANDOM_HUE_BLOCK = 3;
	
	/**
	 * Shared by every image and video thumbnail load, so all attachment previews get the same 10
	 * dp rounded corners.
	 */
	private Transformation transformationRoundedCorner = new RoundedTransformationBuilder()
		.cornerRadiusDp(10)
		.build();
	/**
	 * Caches one generated name color per user id for this adapter's lifetime, so a sender keeps
	 * the same color across rebinds and scrolling.
	 */
	Map<Long, Integer> mapUserColor = new HashMap<Long, Integer>();

	/**
	 * The helpers are inner classes because they read chatWithUser and listener from this adapter.
	 */
	ViewMessageGenericHelper helperGeneric = new ViewMessageGenericHelper();
	ViewMessageAttachmentPendingHelper helperPending = new ViewMessageAttachmentPendingHelper();
	ViewMessageAttachmentProgressHelper helperProgress = new ViewMessageAttachmentProgressHelper();

	/**
	 * Loads server URLs; the local files of pending messages load through Statics.picasso instead.
	 */
	private Picasso apiPicasso;
	private AdapterMessageListener listener;
	/**
	 * Messages still being sent, latest added at index 0 because addNewPending inserts at the
	 * front; getItem shows them after all normal messages.
	 */
	private List<ModelMessage> messagesPending;
	/**
	 * Non-null in a chat with one friend and null in a group chat; the helpers choose the name,
	 * photo and delivery label from this.
	 */
	private ModelUser chatWithUser;
	/**
	 * The list this adapter feeds; refreshMessage and updateReadercount redraw single rows in it.
	 */
	private ListView listView;
	
	public AdapterMessage(Context context, ListView listView, ModelUser chatWithUser, AdapterMessageListener adapterListener) {
		// getView inflates each row's own layout, so the layout id given to the base is not what
		// rows are built from.
		super(context, R.layout.chat_message_me);
		this.listView = listView;
		this.chatWithUser = chatWithUser;
		listener = adapterListener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Requires a signed-in user, since the account id is read here and kept for the adapter's
		// lifetime.
		selfAccountId = ShymapClient.getUser().account.id;
		apiPicasso = ShymapClient.getInstance().getApiPicasso(context);
		messagesPending = new ArrayList<ModelMessage>();
	}

	/**
	 * Maps a display position to a message. Example with 3 normal and 2 pending: positions 0, 1, 2
	 * read base indices 2, 1, 0, so the newest normal message is at position 2; position 3 gives
	 * pendingPosition 0 and reads pending index 1, the earlier added, and position 4 reads index
	 * 0, the latest added.
	 */
	@Override
	public ModelMessage getItem(int position) {
		ModelMessage item;
		if(position < super.getCount())
			// access normal entries
			item = super.getItem( super.getCount() - 1 - position);
		else {
			// access pending entries (will display in reverse order)
			int pendingPosition = position - super.getCount();
			item = messagesPending.get( messagesPending.size() - 1 - pendingPosition);
		}
		return item;
	}
	
	/**
	 * Swaps a normal message for a new object with the same id at the same base index, keeping its
	 * place; pending messages are not searched. Returns false when no normal message has that id.
	 */
	public boolean replaceMessage(ModelMessage chatMessage) {
		for(int i=0; i<super.getCount(); i++)
		{
			ModelMessage item = super.getItem(i);
			if(item.id == chatMessage.id)
			{
				super.remove(item);
				// Removing the old item first and inserting at i puts the new one exactly where
				// the old one was.
				super.insert(chatMessage, i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches by server id when the argument has one (id > 0) and by pendingId when its id is 0,
	 * scanning display positions from the bottom, so pending and recent messages are checked
	 * first. A negative id matches nothing and gives null.
	 */
	public ModelMessage getMessage(ModelMessage chatMessage) {
		ModelMessage item = null;
		for(int i = getCount()-1; i >= 0; i--)
		{
			item = getItem(i);
			if(chatMessage.id > 0 && item.id == chatMessage.id)
				return item;
			if(chatMessage.id == 0 && chatMessage.pendingId.equals(item.pendingId))
				return item;
		}
		return null;
	}
	
	/**
	 * Uses the same matching as getMessage and redraws only the first row found from the bottom;
	 * nothing happens when no row matches.
	 */
	public void refreshMessage(ModelMessage chatMessage) {
		for(int i = getCount()-1; i >= 0; i--)
		{
			ModelMessage item = getItem(i);
			if(chatMessage.id > 0 && item.id == chatMessage.id) {
				refreshView(i, listView);
				break;
			}
			if(chatMessage.id == 0 && chatMessage.pendingId.equals(item.pendingId)) {
				refreshView(i, listView);
				break;
			}
		}
	}
	
	/**
	 * Which list is searched depends only on the argument's id: with a server id only the normal
	 * list is searched, otherwise the pending list by pendingId. Only the first match is removed.
	 */
	public void removeMessage(ModelMessage chatMessage)
	{
		if(chatMessage.id > 0)
		{
			for(int i=0; i<super.getCount(); i++)
			{
				ModelMessage item = super.getItem(i);
				if(item.id == chatMessage.id)
				{
					super.remove(item);
					return;
				}
			}
		}
		else 
		{
			for(int i=0; i<messagesPending.size(); i++)
			{
				ModelMessage item = messagesPending.get(i);
				if(chatMessage.pendingId.equals(item.pendingId))
				{
					messagesPending.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Inserting at the front puts the latest pending message last on screen, because getItem reads
	 * the pending list backwards. Changes to the pending list make no notify call here, so the
	 * caller must refresh the list to show them.
	 */
	public void addNewPending(ModelMessage model) {
		messagesPending.add(0, model);
	}
	
	public void clearPending()
	{
		messagesPending.clear();
	}
	
	/**
	 * Records the server id on the first pending message with this pendingId and leaves it in the
	 * pending list; deletePendingWithSentId can later remove it by that id.
	 */
	public void assignPendingSentId(long pendingId, long sentId) {
		for(int i=0; i<messagesPending.size(); i++)
		{
			ModelMessage messagePending = messagesPending.get(i);
			if(messagePending.pendingId == pendingId)
			{
				messagePending.id = sentId;
				break;
			}
		}
	}
	
	/**
	 * Scans from the end of the pending list, the earliest added message, and removes only the
	 * first match.
	 */
	public void deletePendingWithSentId(long sentId) {
		for(int i=messagesPending.size()-1; i>=0; i--)
		{
			if(messagesPending.get(i).id == sentId)
			{
				messagesPending.remove(i);
				break;
			}
		}
	}
	
	@Override
	public int getCount() {
		// Counting both lists lets positions past the normal messages reach the pending ones in
		// getItem.
		return super.getCount() + messagesPending.size();
	}
	
	/**
	 * Base index 0 is the newest normal message, shown at the last normal position on screen; null
	 * when there are no normal messages.
	 */
	public ModelMessage getNewestNormal() {
		if(super.getCount() > 0)
			return super.getItem(0);
		else
			return null;
	}
	
	/**
	 * Copies the first pageSize base entries, the newest normal messages. Example: 5 normal
	 * messages and pageSize 3 return base indices 0, 1, 2, shown at positions 4, 3, 2; a pageSize
	 * of 0 or less gives an empty list.
	 */
	public List<ModelMessage> getNewestNormalMessages(int pageSize) {
		List<ModelMessage> messages = new ArrayList<ModelMessage>();
		int size = Math.min(pageSize, super.getCount());
		for(int i=0; i< size; i++)
			messages.add(super.getItem(i));
		
		return messages;
	}

	/**
	 * Callbacks the hosting screen implements; positions passed to the ask-location callbacks are
	 * display positions, to be resolved through getItem.
	 */
	public static interface AdapterMessageListener {
		void OnLoadNewItems();
		void OnAskLocationYesClick(int position);
		void OnAskLocationNoClick(int position);
		/**
		 * Address lookup is left to the host, which answers through the callback; the
		 * send-location row applies the answer only if it still shows the same message.
		 */
		void OnLoadLocationAddress(double latitude, double longitude, FetchAddressIntentService.LocationAddressCallback locationAddressCallback);
		void OnPendingResendClick(ModelMessage message);
	}

	/**
	 * Builds an id-to-count map, where a repeated id keeps the last count, then walks every
	 * display position, pending rows included, sets the new count on matching messages and redraws
	 * only those rows. Example: a response with id 42 and count 3 sets readercount 3 on message
	 * 42, and its delivery label then shows R or the formatted count.
	 */
	public void updateReadercount(ShymapMessageReadercountResponse[] messages) {
		
		Map<Long, Integer> map = new HashMap<Long, Integer>();
		for(ShymapMessageReadercountResponse model : messages)
			map.put(model.id, model.count);
		
		for(int i=0; i<getCount(); i++) {
			ModelMessage message = getItem(i);
			if(map.containsKey(message.id)) {
				message.readercount = map.get(message.id);
				UtilView.getListViewVisibleItem(i, listView);
				refreshView(i, listView);
			}
		}
		
	}
	
	/**
	 * Builds or rebinds a text row. A non-null vi is taken to carry a HolderText because
	 * getItemViewType gave it the same row type.
	 */
	private View getViewText(final int position, View vi, ViewGroup parent)
	{
		final ModelMessage message = getItem(position);
		int rowType = getRowType(message);
		int senderType = getSenderType(rowType);
		
        // Recycle existing view if passed as parameter
        HolderText holder;
        if(vi == null)
        {
        	if(senderType == SENDER_SELF) {
        		vi = inflater.inflate(R.layout.chat_message_me, parent, false);
        	}
        	else {
        		vi = inflater.inflate(R.layout.chat_message_friend, parent, false);
        	}
    		
    		holder = new HolderText();
    		holder.msg = (TextView) vi.findViewById(R.id.row_message);
    		helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
    		vi.setTag(holder);
        	
        }
        else
        {
        	holder = (HolderText) vi.getTag();
        }
        
  		helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);
        holder.position = position;
        
	    if(senderType == SENDER_SELF)
	    {
	    	// self row
	    	holder.msg.setText(message.messages_text);
	    }
	    else
	    {
	    	// friend row
	    	Point d = UtilDevice.getDisplaySize(getContext());
	    	// Friend bubbles are capped at the screen width minus 75 dp, while self rows keep the
	    	// layout's own limit. Example: if dp2px(75) gives 225 px on a 1080 px wide screen, the
	    	// text wraps at 855 px.
	    	int textMaxWidth = d.x - UtilView.dp2px(75);
	    	holder.msg.setMaxWidth(textMaxWidth);
	    	holder.msg.setText(message.messages_text);
	    }
	    
		return vi;
	}
	
	/**
	 * Branches on the file type into four builders sharing one pattern: inflate and fill a holder
	 * on first use, then show the content panel when the file is uploaded or the message is
	 * pending, else the pending panel. A file type outside the four returns vi unchanged.
	 */
	private View getViewAttachment(final int position, View vi, ViewGroup parent)
	{
		final ModelMessage message = getItem(position);
		int rowType = getRowType(message);
		final int senderType = getSenderType(rowType);
		
		if(message.file.messagefiles_type == ModelMessagefile.TYPE_IMAGE)
		{
			// image
			HolderAttachmentImage holder;
			
			if(vi == null)
        	{
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_send_image, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_send_image, parent, false);
				}
				
        		holder = new HolderAttachmentImage();
        		holder.image = (ImageView) vi.findViewById(R.id.messageImage);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
        		helperPending.assignViewHolder(getContext(), vi, holder.holderPending);
        		helperProgress.assignViewHolder(getContext(), vi, holder.holderProgress);
        		vi.setTag(holder);
	        	
	        }
	        else
	        {
	        	holder = (HolderAttachmentImage) vi.getTag();
	        }
			
	        // Progress is set on every bind, before the reload check, so the overlay follows the
	        // latest uploadProgress even when the image itself is not reloaded.
	        helperProgress.setViewContent(getContext(), holder.holderProgress, message, senderType);
	        // A pending message has a local file that can be shown already; a non-pending message
	        // whose file is not uploaded gets the pending panel instead.
	        if(message.file.messagefiles_status == ModelMessagefile.STATUS_UPLOADED || message.isPending()) {
	        	
		        holder.holderPending.containerUploaded.setVisibility(View.VISIBLE);
		        holder.holderPending.containerPending.setVisibility(View.GONE);
		        
		        // Marks the holder so the generic helper uses the round delivery style, hides the
		        // own delivery label and hides the friend name in one-to-one chats.
		        holder.holderGeneric.isRoundIndicator = true;
				helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);
				
				// The zoom screen gets the sender: the signed-in user for own rows, the chat
				// partner in a one-to-one chat, or the message's account user in a group chat.
				final ModelUser user = (senderType == SENDER_SELF) ?
						ShymapClient.getUser() :
							(chatWithUser != null) ?
									chatWithUser : 
										message.account.user;
				
				// Reassigned on every bind so a recycled row zooms the message it shows now.
				holder.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UtilActivityDispatcher.zoomAttachment(getContext(), message.file, user);
					}
				});
				
				// refresh the image only if the row now shows another message
				boolean isNeedReload = 
						(!message.isPending() && message.id != holder.messageId) 
						|| (message.isPending() && message.pendingId != holder.pendingId);
			    // Example: a recycled row that last showed message 42 and now binds 57 reloads,
			    // while a refreshView of 42 does not, so the image does not flash back to the
			    // placeholder.
			    if(isNeedReload)
			    {
			    	// Clearing to the placeholder first stops the previous message's image from
			    	// showing while the new one loads.
			    	holder.image.setImageResource(R.drawable.placeholder_image);
					// The load waits for the image view's first layout; after that imageHasLayout
					// stays true for this holder and later binds run the load at once.
					OnGlobalLayoutListener globalLayoutListener = new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							holder.imageHasLayout = true;
							
							RequestCreator req;
							// Sent messages load from the server URL; a pending one loads its
							// local file with the memory cache neither read nor written.
							if(!message.isPending())
								req = apiPicasso.load(message.file.messagefiles_apiurl);
							else {
								req = Statics.picasso.load(new File(message.file.filePath))
										.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
							}
							
							// Width 0 with a height of 150 dp keeps the aspect ratio, and
							// onlyScaleDown leaves smaller images at their own size.
							req.placeholder(R.drawable.placeholder_image)
							.resize(0, UtilView.dp2px(150)).onlyScaleDown()
							.transform(transformationRoundedCorner)
							.into(holder.image);
							
							// Detaching stops the load from running again on each later layout
							// pass.
							holder.image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					};
					
					// A holder's first bind registers the listener; later binds call it directly.
					if(!holder.imageHasLayout)
					holder.image.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
				else
					globalLayoutListener.onGlobalLayout();

			    }

	        }
	        else
	        {
	        	// Neither uploaded nor pending: the row shows the pending panel with its status
	        	// text instead of the image.
	        	holder.holderPending.containerUploaded.setVisibility(View.GONE);
	        	holder.holderPending.containerPending.setVisibility(View.VISIBLE);
				helperPending.setViewContent(getContext(), holder.holderPending, message, senderType);
	        }
	        
	        // Stored after every bind, in both branches, so the next bind can tell whether the row
	        // now shows another message.
	        holder.messageId = message.id;
	        holder.pendingId = message.pendingId;
	        
		}
		else if(message.file.messagefiles_type == ModelMessagefile.TYPE_VIDEO)
		{
			// video
			HolderAttachmentVideo holder;
			
			if(vi == null)
        	{
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_send_video, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_send_video, parent, false);
				}
				
        		holder = new HolderAttachmentVideo();
        		holder.image = (ImageView) vi.findViewById(R.id.messageImage);
        		holder.buttonPlay = (ImageView) vi.findViewById(R.id.buttonPlay);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
				helperPending.assignViewHolder(getContext(), vi, holder.holderPending);
				helperProgress.assignViewHolder(getContext(), vi, holder.holderProgress);
        		vi.setTag(holder);
	        	
	        }
	        else
	        {
	        	holder = (HolderAttachmentVideo) vi.getTag();
	        }
			
	        helperProgress.setViewContent(getContext(), holder.holderProgress, message, senderType);
	        if(message.file.messagefiles_status == ModelMessagefile.STATUS_UPLOADED || message.isPending()) {
	        	
		        holder.holderPending.containerUploaded.setVisibility(View.VISIBLE);
		        holder.holderPending.containerPending.setVisibility(View.GONE);
		        
		        holder.holderGeneric.isRoundIndicator = true;
				helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);
				
				// Playback runs in ActivityPlaybackVideo, which gets the server URL for sent
				// messages or the local path for pending ones under the extra named uri.
				holder.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent playbackIntent = new Intent(getContext(), ActivityPlaybackVideo.class);
						if(!message.isPending())
							playbackIntent.putExtra("uri", message.file.messagefiles_apiurl);
						else
							playbackIntent.putExtra("uri", message.file.filePath);
				    	getContext().startActivity(playbackIntent);
					}
				});
				
				// refresh the thumbnail only if the row now shows another message
				boolean isNeedReload = 
						(!message.isPending() && message.id != holder.messageId) 
						|| (message.isPending() && message.pendingId != holder.pendingId);
			    if(isNeedReload)
			    {
			    	// The play button stays hidden until a thumbnail loads; with no thumbnail or a
			    	// failed load it remains hidden.
			    	holder.buttonPlay.setVisibility(View.GONE);
			    	holder.image.setImageResource(R.drawable.placeholder_video);
					OnGlobalLayoutListener globalLayoutListener = new OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							holder.imageHasLayout = true;
							// One pass is enough, also when there is no thumbnail to load.
							holder.image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							
							RequestCreator req;
							// With no thumbnail source the placeholder stays and no load is made.
							if(!message.isPending()) {
								if(message.file.messagefiles_apithumbnail == null || message.file.messagefiles_apithumbnail.length() == 0)
									return;
								
								req = apiPicasso.load(message.file.messagefiles_apithumbnail);
							}
							else {
								if(message.file.thumbnailPath == null || message.file.thumbnailPath.length() == 0)
									return;
								
								req = Statics.picasso.load(new File(message.file.thumbnailPath))
										.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
							}
							
							req.placeholder(R.drawable.placeholder_video)
							.resize(0, UtilView.dp2px(150)).onlyScaleDown()
							.transform(transformationRoundedCorner)
							.into(holder.image, new Callback() {
								@Override
								public void onSuccess() {
									// Only a successful thumbnail load reveals the play button.
									holder.buttonPlay.setVisibility(View.VISIBLE);
								}
								
								@Override
								public void onError() {
									
								}
							});
						}
					};
					
					if(!holder.imageHasLayout)
					holder.image.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
				else
					globalLayoutListener.onGlobalLayout();
			    }

	        }
	        else
	        {
	        	holder.holderPending.containerUploaded.setVisibility(View.GONE);
	        	holder.holderPending.containerPending.setVisibility(View.VISIBLE);
				helperPending.setViewContent(getContext(), holder.holderPending, message, senderType);
	        }
			
	        holder.messageId = message.id;
	        holder.pendingId = message.pendingId;
	        
		}
		else if(message.file.messagefiles_type == ModelMessagefile.TYPE_VOICENOTE)
		{
			// voice note
			HolderAttachmentVoicenote holder;
			
			if(vi == null)
        	{
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_send_voice_file, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_send_voice_file, parent, false);
				}
				
        		holder = new HolderAttachmentVoicenote();
        		holder.textDuration = (TextView) vi.findViewById(R.id.textDuration);
        		holder.seekbar = (SeekBar) vi.findViewById(R.id.seekbar);
        		holder.buttonPlay = (ImageView) vi.findViewById(R.id.buttonPlay);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
				helperPending.assignViewHolder(getContext(), vi, holder.holderPending);
				helperProgress.assignViewHolder(getContext(), vi, holder.holderProgress);
        		vi.setTag(holder);
	        	
	        }
	        else
	        {
	        	holder = (HolderAttachmentVoicenote) vi.getTag();
	        }
	        
	        // Unlike the image and video rows, holder.messageId is set only in the shown branch,
	        // and the playback poller below checks that id.
	        helperProgress.setViewContent(getContext(), holder.holderProgress, message, senderType);
	        if(message.file.messagefiles_status == ModelMessagefile.STATUS_UPLOADED || message.isPending() ) {
        		holder.holderPending.containerUploaded.setVisibility(View.VISIBLE);
	        	holder.holderPending.containerPending.setVisibility(View.GONE);
                holder.messageId = message.id;
        		helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);
        		holder.textDuration.setText(UtilText.formatHourMinuteSecond(message.file.messagefiles_duration));
        		// The seek bar only reports progress; playback never reads it, so it is disabled
        		// against dragging.
        		holder.seekbar.setEnabled(false);
				// Replaced on every bind so a recycled row plays the note it shows now.
				holder.buttonPlay.setOnClickListener(new OnClickListener() {
        			@Override
        			public void onClick(View arg0) {
        				// Each tap on play creates a new MediaPlayer, released when it completes.
        				final MediaPlayer mPlayer = new MediaPlayer();
        				// Sent notes stream from the server URL; pending ones play their local
        				// file.
        				Uri uri = null;
						if(!message.isPending())
							uri = Uri.parse(message.file.messagefiles_apiurl);
						else
							uri = Uri.parse(message.file.filePath);

						// Gathers the client's request headers into a map so the player's request
						// carries them, as the file download below does.
						final Map<String,String> headers = new HashMap<>();
						ShymapClient.getInstance().addRequestHeader(new HeaderSetterProxy() {
							@Override
							public void addHeader(String key, String value) {
								headers.put(key, value);
							}
						});

        				try {
							// set the data source together with the request headers via reflection
							Method method = mPlayer.getClass().getMethod("setDataSource", Context.class, Uri.class, Map.class);
							method.invoke(mPlayer, getContext(), uri, headers);
						}catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
							UtilDialog.showAlert(getContext(), "Error", "Cannot play sound: " + ex.getMessage());
							// A player without a source cannot be prepared.
							mPlayer.release();
							return;
						}

						// Created inside the click handler, so its posts run on the thread that
						// handles clicks, where the seek bar is updated.
						final Handler playbackHandler = new Handler();
        				final Runnable playbackRunnable = new Runnable() {
							@Override
							public void run() {
								// Each tick moves the seek bar to the current position and
								// reschedules itself every 250 ms, but stops once the holder shows
								// another message, so an old player does not drive a recycled row.
								if(holder.messageId == message.id) {
									holder.seekbar.setProgress(mPlayer.getCurrentPosition());
									playbackHandler.postDelayed(this, 250);
								}
							}
						};
        				
        				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);     
        				// The seek bar's max becomes the duration, so getCurrentPosition maps
        				// straight onto it; polling starts 250 ms after playback begins.
        				mPlayer.setOnPreparedListener(new OnPreparedListener() {
        					@Override
        					public void onPrepared(MediaPlayer mp) {
        						holder.seekbar.setMax(mp.getDuration());
        						mp.start();
        						playbackHandler.postDelayed(playbackRunnable, 250);
        					}
        				});
        				// At the end the bar is pinned full, polling stops and the player is
        				// released.
        				mPlayer.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
        						holder.seekbar.setProgress(mp.getDuration());
        						playbackHandler.removeCallbacks(playbackRunnable);
        						mp.release();
							}
						});
        				// Preparation runs in the background; playback starts only in onPrepared.
        				mPlayer.prepareAsync();
        			}
        		});
	        }
	        else
	        {
	        	holder.holderPending.containerUploaded.setVisibility(View.GONE);
	        	holder.holderPending.containerPending.setVisibility(View.VISIBLE);
				helperPending.setViewContent(getContext(), holder.holderPending, message, senderType);
	        }

			
			
		}
		else if(message.file.messagefiles_type == ModelMessagefile.TYPE_OTHER)
		{
			// other file
			HolderAttachmentOther holder;
			
			if(vi == null)
        	{
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_send_file, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_send_file, parent, false);
				}
				
        		holder = new HolderAttachmentOther();
        		holder.textName = (TextView) vi.findViewById(R.id.messageFileName);
        		holder.textSize = (TextView) vi.findViewById(R.id.messageFileSize);
        		holder.clickable = (ImageButton) vi.findViewById(R.id.messageImage);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
        		vi.setTag(holder);
	        	
	        }
	        else
	        {
	        	holder = (HolderAttachmentOther) vi.getTag();
	        }
			
	        // This row has no pending or progress panel, so sent and pending messages look the
	        // same apart from the generic parts.
	        helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);
    		holder.textName.setText(message.file.messagefiles_originalname);
    		holder.textSize.setText(UtilFile.humanReadableByteCount(message.file.messagefiles_size, true));
    		holder.clickable.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
		    		Uri uri = null;
		    		if(!message.isPending())
		    			uri = Uri.parse(message.file.messagefiles_apiurl);
					else
						uri = Uri.parse(message.file.filePath);
		    		
		    		// The download manager takes web addresses only; the file of a message still
		    		// being sent is a path on this device, with nothing to download.
		    		if(!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
		    			return;
		    		
		    		DownloadManager.Request request = new DownloadManager.Request(uri);
		    		// downloadFileName keeps only the last path segment of the stored name, so the
		    		// file is saved directly in the public Downloads folder.
		    		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName(message.file.messagefiles_originalname));

					// The client's request headers are added to the download request, as for voice
					// playback.
					ShymapClient.getInstance().addRequestHeader(new HeaderSetterProxy() {
						@Override
						public void addHeader(String key, String value) {
							request.addRequestHeader(key, value);
						}
					});
		    		
		    		UtilActivityDispatcher.downloadFile(getContext(), request);
				}
			});
        		
		}
		
		return vi;
	}
	
	/**
	 * Turns the stored original name into a single path segment: backslashes become slashes so
	 * both count as separators, then only the last segment is kept. Example: docs\report.pdf
	 * becomes docs/report.pdf and then report.pdf; a/.. gives .., which becomes __, and a lone dot
	 * becomes _. Null stays null.
	 */
	private static String downloadFileName(String name) {
		if(name == null)
			return null;
		String fileName = new File(name.replace('\\', '/')).getName();
		if(fileName.equals(".") || fileName.equals(".."))
			fileName = fileName.replace('.', '_');
		return fileName;
	}
	
	/**
	 * Builds ask-location and send-location rows; any other location type returns vi unchanged.
	 */
	private View getViewLocation(final int position, View vi, ViewGroup parent) {
		final ModelMessage message = getItem(position);
		int rowType = getRowType(message);
		final int senderType = getSenderType(rowType);
		
		if(message.location.messagelocations_type == ModelMessagelocation.TYPE_ASK) 
		{
			// ask location
			HolderLocationAsk holder;
			
			if(vi == null)
        	{
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_ask_location, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_ask_location, parent, false);
				}
				
        		holder = new HolderLocationAsk();
        		holder.textMessage = (TextView) vi.findViewById(R.id.messageAskLocation);
        		// Only friend layouts carry the reply buttons, so self holders leave these fields
        		// null and the self branch below never touches them.
        		if(senderType == SENDER_FRIEND) {
        			holder.containerButtons = vi.findViewById(R.id.containerButtons);
        			holder.buttonYes = (Button) vi.findViewById(R.id.btnYesAskLocation);
            		holder.buttonNo = (Button) vi.findViewById(R.id.btnNoAskLocation);
        		}
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
        		vi.setTag(holder);
	        	
	        }
	        else
	        {
	        	holder = (HolderLocationAsk) vi.getTag();
	        }
			
	        helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);
        	// The Yes and No listeners below capture the position argument itself.
        	holder.position = position;
	        if(senderType == SENDER_SELF) {
	        	ModelUser friend = message.receiver.user;
	        	holder.textMessage.setText("ask for " + friend.users_oauth_name + " location");
	        }
	        else {	// incoming ask location
	        	
	        	// A request between two other members shows who asked whom, with no buttons.
	        	if(message.account_id_receiver != selfAccountId) {
	        		
	        		// ask other people location
	        		holder.containerButtons.setVisibility(View.GONE);
	        		holder.textMessage.setText(
	        				message.account.user.users_oauth_name + 
	        				" asks for " +
	        				message.receiver.user.users_oauth_name + 
	        				" location"
	        				);
	        	}
	        	else {
	        	
	        		// ask own location
		        	ModelUser askUser = message.account.user;
		    		// STATUS_PENDING is unanswered and shows the reply buttons. STATUS_ACCEPTED and
		    		// STATUS_REJECTED are replied and rejected and hide them.
		    		if(message.location.messagelocations_status == ModelMessagelocation.STATUS_PENDING) {
		    			holder.containerButtons.setVisibility(View.VISIBLE);
		    			holder.textMessage.setText(askUser.users_oauth_name + " asks for your location. Do you want to send your location?");
		    		}
		    		else if(message.location.messagelocations_status == ModelMessagelocation.STATUS_ACCEPTED) {
		    			holder.containerButtons.setVisibility(View.GONE);
		    			holder.textMessage.setText(askUser.users_oauth_name + " asked for your location. You have replied");
		    		}
		    		else if(message.location.messagelocations_status == ModelMessagelocation.STATUS_REJECTED) {
		    			holder.containerButtons.setVisibility(View.GONE);
		    			holder.textMessage.setText(askUser.users_oauth_name + " asked for your location. You have rejected");
		    		}
	        	
		    		// Rebound on every bind so a recycled row reports its current position to the
		    		// listener.
		    		holder.buttonYes.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(listener != null)
								listener.OnAskLocationYesClick(position);
						}
					});
		    		holder.buttonNo.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(listener != null)
								listener.OnAskLocationNoClick(position);
						}
					});
	        	}
	        }
	        
		}
		else if(message.location.messagelocations_type == ModelMessagelocation.TYPE_SEND) 
		{
			// send location
			HolderLocationSend holder;
			
			if(vi == null)
        	{
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_send_location, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_send_location, parent, false);
				}
				
        		holder = new HolderLocationSend();
        		holder.imageProfpic = (ImageView) vi.findViewById(R.id.icon);
        		holder.textLocationDate = (TextView) vi.findViewById(R.id.locationDate);
        		holder.textDistance = (TextView) vi.findViewById(R.id.distanceChat);
        		holder.textAddress = (TextView) vi.findViewById(R.id.locationDesc);
        		ViewSendLocationMapHelper.assignViewHolder(getContext(), vi, holder.holderSendLocation);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
        		vi.setTag(holder);
        	
	        }
	        else
	        {
	        	holder = (HolderLocationSend) vi.getTag();
	        }

            // Set before the lookup starts so a late callback can compare against it and drop its
            // answer if the row was recycled.
            holder.messageId = message.id;
			
	        helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);
	        
	        // reset textDistance view
	        holder.textDistance.setText(UtilText.formatDistance(message.location.distance));
	        // Italic placeholder until the lookup answers; a failed lookup stays italic with its
	        // message.
	        holder.textAddress.setText(R.string.shymap_loading_address);
			holder.textAddress.setTypeface(null, Typeface.ITALIC);

	        if(!message.isPending())
				holder.textLocationDate.setText(UtilDate.formatDateTimeline(message.created_at));
	        else
	        	holder.textLocationDate.setText("");
			
		    // Called without a null check, so rows of this type need a listener.
		    listener.OnLoadLocationAddress(
		    		message.location.messagelocations_latitude,
		    		message.location.messagelocations_longitude,
		    		new FetchAddressIntentService.LocationAddressCallback()
		    		{
						@Override
						public void OnReceiveLocationAddress(boolean status, String msg) {
							if(holder.messageId == message.id) {
								holder.textAddress.setText(msg);
								if(status)
									holder.textAddress.setTypeface(null, Typeface.NORMAL);
								else
									holder.textAddress.setTypeface(null, Typeface.ITALIC);

							}
						}
		    		});
		    
			
			ModelUser user;
			
			// Unlike the attachment rows, friend rows here always use the message's account user,
			// not chatWithUser.
			if(senderType == SENDER_SELF) {
				user = ShymapClient.getUser();
			}
			else {
				user = message.account.user;
			}
			
			SendLocationData data = SendLocationData.fromMessagelocation(message.location, user);
			UtilImage.setImageWithPlaceholder(getContext(), holder.imageProfpic, user.users_oauth_photo, R.drawable.placeholder_user);
	        ViewSendLocationMapHelper.setViewContent(getContext(), holder.holderSendLocation, data);
			
		}
		
		
		return vi;
	}
	
	/**
	 * Chooses the card by the link's reftable string, the same strings getRowType maps to row
	 * types. An unknown string gets row type 0 in getRowType and here only logs and returns vi as
	 * passed.
	 */
	private View getViewSuggestion(final int position, View vi, ViewGroup parent) {
		final ModelMessage message = getItem(position);
		int rowType = getRowType(message);
		int senderType = getSenderType(rowType);
		
		if(message.link.messagelinks_reftable.equals("users"))
		{
			HolderSuggestionUser holder;
			
			if(vi == null) {
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_suggest_user, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_suggest_user, parent, false);
				}
				holder = new HolderSuggestionUser();
				ViewFriendDialogHelper.assignViewHolder(getContext(), vi, holder);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
				vi.setTag(holder);
			}
			else {
				holder = (HolderSuggestionUser) vi.getTag();
			}

			helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);

			// Mutual friends are shown only on cards a friend sent.
			boolean showMutualFriend = senderType == SENDER_FRIEND;
			ViewFriendDialogHelper.setViewContent(getContext(), holder, message.link.user, chatWithUser, false, showMutualFriend);
		}
		else if(message.link.messagelinks_reftable.equals("vendors"))
		{
			HolderSuggestionVendor holder;
			
			if(vi == null) {
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_suggest_vendor, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_suggest_vendor, parent, false);
				}
				holder = new HolderSuggestionVendor();
				ViewShopDialogHelper.assignViewHolder(getContext(), vi, holder);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
				vi.setTag(holder);
			}
			else {
				holder = (HolderSuggestionVendor) vi.getTag();
			}

			helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);

			ViewShopDialogHelper.setViewContent(getContext(), holder, message.link.vendor, true);
		}
		else if(message.link.messagelinks_reftable.equals("activities"))
		{
			HolderSuggestionNews holder;
			
			if(vi == null)
        	{
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_suggest_news, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_suggest_news, parent, false);
				}

        		holder = new HolderSuggestionNews();
				ViewNewsDialogHelper.assignViewHolder(getContext(), vi, holder);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
        		vi.setTag(holder);
        	}
			else
			{
				holder = (HolderSuggestionNews) vi.getTag();
			}
			
			helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);

			ViewNewsDialogHelper.setViewContent(getContext(), holder, message.link.activity);
		}
		else if(message.link.messagelinks_reftable.equals("vendormenus"))
		{
			HolderSuggestionMenu holder;
			
			if(vi == null) {
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_suggest_menu, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_suggest_menu, parent, false);
				}

				holder = new HolderSuggestionMenu();
				ViewMenuDialogHelper.assignViewHolder(getContext(), vi, holder);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
				vi.setTag(holder);
			}
			else
			{
				holder = (HolderSuggestionMenu) vi.getTag();
			}

			helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);

			ViewMenuDialogHelper.setViewContent(getContext(), holder, message.link.vendormenu);
		}
		else if(message.link.messagelinks_reftable.equals("promos"))
		{
			HolderSuggestionPromo holder;
			
			if(vi == null) {
				if(senderType == SENDER_SELF) {
					vi = inflater.inflate(R.layout.chat_message_me_suggest_promo, parent, false);
				}
				else {
					vi = inflater.inflate(R.layout.chat_message_friend_suggest_promo, parent, false);
				}

				holder = new HolderSuggestionPromo();
				ViewPromoDialogHelper.assignViewHolder(getContext(), vi, holder);
				helperGeneric.assignViewHolder(getContext(), vi, holder.holderGeneric);
				vi.setTag(holder);
			}
			else
			{
				holder = (HolderSuggestionPromo) vi.getTag();
			}

			helperGeneric.setViewContent(getContext(), holder.holderGeneric, message, senderType);

			ViewPromoDialogHelper.setViewContent(getContext(), holder, message.link.promo);
		}
		else
		{
			// Nothing is inflated for an unknown table, so the view comes back as it was passed
			// in.
			Log.e("AdapterMessage", "Messagelink type not handled: " + message.link.messagelinks_reftable);
		}
		
		return vi;
	}

	/**
	 * Hands each message to the builder for its messages_type; every builder reads the message
	 * again by position.
	 */
	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		
		ModelMessage message = getItem(position);
		
		if(message != null)
		{
	        // Any other type returns the passed view as is.
	        if(message.messages_type == ModelMessage.TYPE_TEXT)
	        	vi = getViewText(position, vi, parent);
			else if(message.messages_type == ModelMessage.TYPE_ATTACHMENT)
				vi = getViewAttachment(position, vi, parent);
			else if(message.messages_type == ModelMessage.TYPE_SUGGESTION)
				vi = getViewSuggestion(position, vi, parent);
			else if(message.messages_type == ModelMessage.TYPE_LOCATION)
				vi = getViewLocation(position, vi, parent);
	        
		}

        return vi;
    }
	

	/**
	 * parent must be a ListView; UtilView.refreshListViewItem redraws the row at this display
	 * position.
	 */
	public void refreshView(int position, ViewGroup parent) {
		ListView list = (ListView) parent;
		UtilView.refreshListViewItem(position, list);
	}
	
	/**
	 * Matches the 26 ROW_ constants.
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	/**
	 * This value decides which recycled view getView receives, and each builder casts that view's
	 * tag to its own holder type, so it must agree with what getView builds.
	 */
	@Override
	public int getItemViewType(int position) {
		ModelMessage model = getItem(position);
		return getRowType(model);
	}

	/**
	 * Even row types are self rows and odd ones friend rows. Example: ROW_SENDLOCATION_FRIEND is
	 * 9, odd, so SENDER_FRIEND.
	 */
	private int getSenderType(int rowType) {
		return (rowType % 2 == 0) ? SENDER_SELF : SENDER_FRIEND;
	}
	
	/**
	 * Picks the side by comparing account_id with the signed-in account, then the type from the
	 * message and its file, location or link kind. Any combination not listed, such as an unknown
	 * reftable, leaves type 0, ROW_TEXT_SELF.
	 */
	private int getRowType(ModelMessage chatMessage)
	{
		int type = 0;

		// Local codes used only to turn the reftable string into a row type.
		final int LINK_USERS = 0; 
		final int LINK_VENDORS = 1; 
		final int LINK_ACTIVITIES = 2; 
		final int LINK_VENDOR_MENUS = 3; 
		final int LINK_PROMOS = 4; 
		
		if(chatMessage.account_id == selfAccountId)
		{
			// self
			switch(chatMessage.messages_type)
			{
			case ModelMessage.TYPE_TEXT:	// text
				type = ROW_TEXT_SELF;
				break;
			case ModelMessage.TYPE_ATTACHMENT:	// attachment
				switch(chatMessage.file.messagefiles_type) 
				{
				case ModelMessagefile.TYPE_IMAGE:
					type = ROW_ATTACHMENT_IMAGE_SELF;
					break;
				case ModelMessagefile.TYPE_VIDEO:
					type = ROW_ATTACHMENT_VIDEO_SELF;
					break;
				case ModelMessagefile.TYPE_VOICENOTE:
					type = ROW_ATTACHMENT_VOICENOTE_SELF;
					break;
				case ModelMessagefile.TYPE_OTHER:
					type = ROW_ATTACHMENT_OTHER_SELF;
					break;
				}
				break;
			case ModelMessage.TYPE_LOCATION:	// location

				switch(chatMessage.location.messagelocations_type) {
				case ModelMessagelocation.TYPE_ASK:
					type = ROW_ASKLOCATION_SELF; 
					break;
				case ModelMessagelocation.TYPE_SEND:
					type = ROW_SENDLOCATION_SELF;
					break;
				}
				break;
				
			case ModelMessage.TYPE_SUGGESTION:	// suggestion
				// -1 marks an unknown reftable and matches no case in the next switch.
				int linkType = -1; 
				switch(chatMessage.link.messagelinks_reftable)
				{
				case "users":
					linkType = LINK_USERS;
					break;
				case "vendors":
					linkType = LINK_VENDORS;
					break;
				case "activities":
					linkType = LINK_ACTIVITIES;
					break;
				case "vendormenus":
					linkType = LINK_VENDOR_MENUS;
					break;
				case "promos":
					linkType = LINK_PROMOS;
					break;
				}
				
				switch(linkType) {
				case LINK_USERS:
					type = ROW_SUGGESTION_USER_SELF;
					break;
				case LINK_VENDORS:
					type = ROW_SUGGESTION_VENDOR_SELF;
					break;
				case LINK_ACTIVITIES:
					type = ROW_SUGGESTION_ACTIVITY_SELF;
					break;
				case LINK_VENDOR_MENUS:
					type = ROW_SUGGESTION_VENDORMENU_SELF;
					break;
				case LINK_PROMOS:
					type = ROW_SUGGESTION_PROMO_SELF;
					break;
				}
				break;
			}
		}
		else
		{
			// friend
			
			switch(chatMessage.messages_type)
			{
			case ModelMessage.TYPE_TEXT:	// text
				type = ROW_TEXT_FRIEND;
				break;
			case ModelMessage.TYPE_ATTACHMENT:	// attachment
	
				switch(chatMessage.file.messagefiles_type) 
				{
				case ModelMessagefile.TYPE_IMAGE:
					type = ROW_ATTACHMENT_IMAGE_FRIEND;
					break;
				case ModelMessagefile.TYPE_VIDEO:
					type = ROW_ATTACHMENT_VIDEO_FRIEND;
					break;
				case ModelMessagefile.TYPE_VOICENOTE:
					type = ROW_ATTACHMENT_VOICENOTE_FRIEND;
					break;
				case ModelMessagefile.TYPE_OTHER:
					type = ROW_ATTACHMENT_OTHER_FRIEND;
					break;
				}
				break;
				
			case ModelMessage.TYPE_LOCATION:	// location

				switch(chatMessage.location.messagelocations_type) {
				case ModelMessagelocation.TYPE_ASK:
					type = ROW_ASKLOCATION_FRIEND;
					break;
				case ModelMessagelocation.TYPE_SEND:
					type = ROW_SENDLOCATION_FRIEND;
					break;
				}
				
				break;
				
			case ModelMessage.TYPE_SUGGESTION:	// suggestion
				
				int linkType = -1; 
				switch(chatMessage.link.messagelinks_reftable)
				{
				case "users":
					linkType = LINK_USERS;
					break;
				case "vendors":
					linkType = LINK_VENDORS;
					break;
				case "activities":
					linkType = LINK_ACTIVITIES;
					break;
				case "vendormenus":
					linkType = LINK_VENDOR_MENUS;
					break;
				case "promos":
					linkType = LINK_PROMOS;
					break;
				}
				
				switch(linkType) {
				case LINK_USERS:
					type = ROW_SUGGESTION_USER_FRIEND;
					break;
				case LINK_VENDORS:
					type = ROW_SUGGESTION_VENDOR_FRIEND;
					break;
				case LINK_ACTIVITIES:
					type = ROW_SUGGESTION_ACTIVITY_FRIEND;
					break;
				case LINK_VENDOR_MENUS:
					type = ROW_SUGGESTION_VENDORMENU_FRIEND;
					break;
				case LINK_PROMOS:
					type = ROW_SUGGESTION_PROMO_FRIEND;
					break;
				}
				break;
				
			}
		}
		
		return type;
	}
	
	/**
	 * Views every row type has: sender name and photo, date, time, delivery label and resend
	 * button.
	 */
	public static class HolderGeneric {
		public TextView textGenericName;
		public TextView textGenericDate;
		public TextView textGenericTime;
		public TextView textGenericDeliver;
		public View containerPendingResend;
		public View buttonPendingResend;
		public ImageView imageGenericUser;

		/**
		 * Set by image and video rows; it switches the delivery label to round backgrounds and
		 * hides it on own rows, and hides the friend name in one-to-one chats.
		 */
		public boolean isRoundIndicator;
	}
	class ViewMessageGenericHelper {
		public void assignViewHolder(Context context, View vi, HolderGeneric holder) {
			holder.textGenericName = (TextView) vi.findViewById(R.id.textGenericName);
			holder.textGenericDate = (TextView) vi.findViewById(R.id.textGenericDate);
			holder.textGenericTime = (TextView) vi.findViewById(R.id.textGenericTime);
			holder.textGenericDeliver = (TextView) vi.findViewById(R.id.textGenericDeliver);
			holder.containerPendingResend = vi.findViewById(R.id.containerPendingResend);
			holder.buttonPendingResend = vi.findViewById(R.id.buttonPendingResend);
			holder.imageGenericUser = (ImageView) vi.findViewById(R.id.imageGenericUser);
		}

		/**
		 * Fills the shared views in two steps: a part that depends on the sender side, then the
		 * timestamp every row shows.
		 */
		public void setViewContent(Context context, final HolderGeneric holder, final ModelMessage message, int senderType) {
			
			if(senderType == SENDER_SELF) {
				
				// Own rows always show the signed-in user's name.
				holder.textGenericName.setText(ShymapClient.getUser().users_oauth_name);
				// Reset on each bind because the read label below may shrink the text on a
				// recycled row.
				holder.textGenericDeliver.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				
				// reset default
				holder.containerPendingResend.setVisibility(View.GONE);
				
				if(holder.isRoundIndicator)
					holder.textGenericDeliver.setVisibility(View.GONE);
				else
					holder.textGenericDeliver.setVisibility(View.VISIBLE);
				
				if(message.isPending())
				{
					// Pending: no letter, with the ic_pending background, or no background in
					// round style.
					holder.textGenericDeliver.setText("");
					if(holder.isRoundIndicator)
						holder.textGenericDeliver.setBackgroundDrawable(null);
					else
						holder.textGenericDeliver.setBackgroundResource(R.drawable.ic_pending);
					
					// A failed send shows the resend button, which hands this message to
					// OnPendingResendClick.
					if(message.isPendingFailed()) {
						holder.buttonPendingResend.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(listener != null)
									listener.OnPendingResendClick(message);
							}
						});
						holder.containerPendingResend.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Delivered but unread shows D; read shows R in a one-to-one chat or the
					// formatted reader count in a group chat.
					if(message.readercount == 0)
					{
						holder.textGenericDeliver.setText("D");
						if(holder.isRoundIndicator)
							holder.textGenericDeliver.setBackgroundResource(R.drawable.shape_circle_lightgreen);
						else
							holder.textGenericDeliver.setBackgroundResource(R.drawable.ic_delivered);
					}
					else
					{
						if(chatWithUser != null)
						{
							// a chat with a friend
							holder.textGenericDeliver.setText("R");
						}
						else
						{
							// a group chat
							holder.textGenericDeliver.setText(UtilText.formatReadercount(message.readercount));
						}
						
						if(holder.isRoundIndicator)
						{
							holder.textGenericDeliver.setBackgroundResource(R.drawable.shape_circle_darkgreen);
						}
						else
						{
							holder.textGenericDeliver.setBackgroundResource(R.drawable.ic_read);
							
							// font auto-scaling
							int textLength = holder.textGenericDeliver.length();
							if(textLength == 2) 
								holder.textGenericDeliver.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
							else if(textLength == 3) 
								holder.textGenericDeliver.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
							else if(textLength >= 4) 
								holder.textGenericDeliver.setTextSize(TypedValue.COMPLEX_UNIT_SP, 4);
						}
					}
				}
			}
			else if(senderType == SENDER_FRIEND) {

				// One-to-one chat: the name is hidden on text and round-style rows and the photo
				// comes from chatWithUser. Group chat: the name is always shown in the sender's
				// color and the photo comes from the message's account.
				if(chatWithUser != null) {
					holder.textGenericName.setText(chatWithUser.users_oauth_name);
					if(message.messages_type == ModelMessage.TYPE_TEXT || holder.isRoundIndicator)
						holder.textGenericName.setVisibility(View.GONE);
					else
						holder.textGenericName.setVisibility(View.VISIBLE);

					UtilImage.setImageWithPlaceholder(context, holder.imageGenericUser, chatWithUser.users_oauth_photo, R.drawable.placeholder_user);
				}
				else {
					holder.textGenericName.setText(message.account.user.users_oauth_name);
					holder.textGenericName.setTextColor(generateRandomFriendColor(message.account.user));
					holder.textGenericName.setVisibility(View.VISIBLE);
					UtilImage.setImageWithPlaceholder(context, holder.imageGenericUser, message.account.user.users_oauth_photo, R.drawable.placeholder_user);
				}
			}
			
			// set timestamp
			if(message.isPending()) {
				// A failed pending message drops the timestamp with GONE; one still sending keeps
				// its space with INVISIBLE.
				if(message.isPendingFailed()) {
					holder.textGenericDate.setVisibility(View.GONE);
					holder.textGenericTime.setVisibility(View.GONE);
				}
				else {
					holder.textGenericDate.setVisibility(View.INVISIBLE);
					holder.textGenericTime.setVisibility(View.INVISIBLE);
				}
			}
			else {
				holder.textGenericDate.setText(UtilDate.formatDateMessage(message.created_at));
				holder.textGenericTime.setText(UtilDate.formatTimeMessage(message.created_at));
				holder.textGenericDate.setVisibility(View.VISIBLE);
				holder.textGenericTime.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Gives each new user a random color from a hue range chosen by how many users already have
	 * one, then caches it. hueBlock cycles 0, 1, 2 and h = 60 + (hueBlock + r/256) * 120, so block
	 * 0 spans 60 to 180, block 1 180 to 300 and block 2 300 to 420. Example: the second user with
	 * r = 128 gets h = 60 + 1.5 * 120 = 240.
	 */
	private int generateRandomFriendColor(ModelUser user) {

		if(!mapUserColor.containsKey(user.id))
		{
			int occurence = mapUserColor.size();
			int hueBlock = occurence % RANDOM_HUE_BLOCK;
			// The bound is exclusive, so rgb runs from 0 to 16777214; only the red and blue bytes
			// are used.
			int rgb = new Random().nextInt(16777215);
			
			int r = (rgb >> 16) & 0xFF;
			int g = (rgb >> 8) & 0xFF;
			int b = (rgb >> 0) & 0xFF;
			
			// switch between different hue ranges for successive users
			float h = 60 + (hueBlock + (r / 256f)) * 360 / RANDOM_HUE_BLOCK;
			// Blue sets saturation from 0.5 to just under 1 and value from 0.7 to just under 1.
			// Example: b = 128 gives saturation 0.75 and value 0.85.
			float[] hsv = {h, 0.5f + b / 256f * 0.5f, 0.7f + b / 256f * 0.3f};

			Log.d("AdapterMessage", "random color hsv " + hsv[0] + "," + hsv[1] + "," + hsv[2]);
			mapUserColor.put(user.id, Color.HSVToColor(hsv));
		}
		return mapUserColor.get(user.id);
	}
	
	/**
	 * Each attachment row has two panels: containerUploaded for the content and containerPending
	 * for the not-yet-uploaded notice, and the image, video and voice builders show exactly one.
	 */
	public static class HolderAttachmentPending {
		public View containerPending;
		public View containerUploaded;
		public TextView textPendingName;
		public TextView textPendingDate;
		public TextView textPendingTime;
		public TextView textPendingMessage;
		public ImageView imagePendingUser;
	}
	class ViewMessageAttachmentPendingHelper {
		public void assignViewHolder(Context context, View vi, HolderAttachmentPending holder) {
			holder.containerPending = vi.findViewById(R.id.containerPending);
			holder.containerUploaded = vi.findViewById(R.id.containerUpload);
			holder.textPendingName = (TextView) vi.findViewById(R.id.pendingName);
			holder.textPendingDate = (TextView) vi.findViewById(R.id.pendingDate);
			holder.textPendingTime = (TextView) vi.findViewById(R.id.pendingTime);
			holder.textPendingMessage = (TextView) vi.findViewById(R.id.pendingText);
			holder.imagePendingUser = (ImageView) vi.findViewById(R.id.imagePendingUser);
		}

		/**
		 * The name follows the same one-to-one and group rules as the generic helper, and date and
		 * time are set from created_at on every bind.
		 */
		public void setViewContent(Context context, HolderAttachmentPending holder, ModelMessage message, int senderType) {
			if(senderType == SENDER_SELF) {
				holder.textPendingName.setText(ShymapClient.getUser().users_oauth_name);
			}
			else if(senderType == SENDER_FRIEND) {
				
				if(chatWithUser != null) {
					holder.textPendingName.setText(chatWithUser.users_oauth_name);
					holder.textPendingName.setVisibility(View.GONE);
					UtilImage.setImageWithPlaceholder(context, holder.imagePendingUser, chatWithUser.users_oauth_photo, R.drawable.placeholder_user);
				}
				else {
					holder.textPendingName.setText(message.account.user.users_oauth_name);
					holder.textPendingName.setVisibility(View.VISIBLE);
					UtilImage.setImageWithPlaceholder(context, holder.imagePendingUser, message.account.user.users_oauth_photo, R.drawable.placeholder_user);
				}
			}

			holder.textPendingDate.setText(UtilDate.formatDateMessage(message.created_at));
			holder.textPendingTime.setText(UtilDate.formatTimeMessage(message.created_at));

			// Any status other than STATUS_PENDING and STATUS_CANCELLED leaves the previous text.
			if(message.file.messagefiles_status == ModelMessagefile.STATUS_PENDING)
				holder.textPendingMessage.setText("...uploading file");
			else if(message.file.messagefiles_status == ModelMessagefile.STATUS_CANCELLED)
				holder.textPendingMessage.setText("file upload cancelled");
		}

	}
	public static class HolderAttachmentProgress {
		public View containerProgress;
		public TextView textProgress;
		public ViewUploadProgressBar progressCircle;
	}
	class ViewMessageAttachmentProgressHelper {
		
		public void assignViewHolder(Context context, View vi, HolderAttachmentProgress holder) {
			holder.containerProgress = vi.findViewById(R.id.containerUploadProgress);
			holder.textProgress = (TextView) vi.findViewById(R.id.progressPercent);
			holder.progressCircle = (ViewUploadProgressBar) vi.findViewById(R.id.progressCircle);
		}

		/**
		 * Only own rows show progress, and only while sending, not failed, with a known
		 * percentage; friend rows are left as inflated. Example: uploadProgress 40 shows the text
		 * 40 and passes 40 to the circle.
		 */
		public void setViewContent(Context context, HolderAttachmentProgress holder, ModelMessage message, int senderType) {
			if(senderType == SENDER_SELF) {
				if(message.isPending() && !message.isPendingFailed() && message.file.uploadProgress != null) {
					
					holder.textProgress.setText(Integer.toString(message.file.uploadProgress));
					holder.progressCircle.setProgress(message.file.uploadProgress);
					holder.containerProgress.setVisibility(View.VISIBLE);
				}
				else {
					holder.containerProgress.setVisibility(View.GONE);
				}
			}
		}
		
		
		
	}
	
	
	/**
	 * messageId and pendingId record what the image view shows so a rebind of the same message
	 * skips reloading; imageHasLayout records that the first layout has happened.
	 */
	static class HolderAttachmentImage {
		long messageId;
		Long pendingId;
		
		ImageView image;
		boolean imageHasLayout;
		
		HolderGeneric holderGeneric = new HolderGeneric();
		HolderAttachmentPending holderPending = new HolderAttachmentPending();
		HolderAttachmentProgress holderProgress = new HolderAttachmentProgress();
	}
	
	static class HolderAttachmentVideo {
		long messageId;
		Long pendingId;
		
		ImageView image, buttonPlay;
		boolean imageHasLayout;
		
		HolderGeneric holderGeneric = new HolderGeneric();
		HolderAttachmentPending holderPending = new HolderAttachmentPending();
		HolderAttachmentProgress holderProgress = new HolderAttachmentProgress();
	}
	
	/**
	 * messageId is what a running playback poller checks to know the row still shows its note.
	 */
	static class HolderAttachmentVoicenote {
		long messageId;
		TextView textDuration;
		SeekBar seekbar;
		ImageView buttonPlay;

		HolderGeneric holderGeneric = new HolderGeneric();
		HolderAttachmentPending holderPending = new HolderAttachmentPending();
		HolderAttachmentProgress holderProgress = new HolderAttachmentProgress();
	}
	
	static class HolderAttachmentOther {
		TextView textName;
		TextView textSize;
		ImageButton clickable;

		HolderGeneric holderGeneric = new HolderGeneric();
	}
	
	/**
	 * messageId guards the asynchronous address answer against a recycled row.
	 */
	public static class HolderLocationSend {
		public long messageId;

		public TextView textDistance,
						textLocationDate,
						textAddress;
		public ImageView imageProfpic;

		public ViewSendLocationMapHelper.Holder holderSendLocation = new ViewSendLocationMapHelper.Holder();
		public HolderGeneric holderGeneric = new HolderGeneric();
	}
	
	/**
	 * The button fields are filled only for friend layouts.
	 */
	static class HolderLocationAsk {
		TextView textMessage;
		View containerButtons;
		Button buttonYes,
				buttonNo;
		int position;

		HolderGeneric holderGeneric = new HolderGeneric();
	}
	
	/**
	 * Suggestion holders extend the dialog helpers' holders so those helpers fill the card, and
	 * add the shared generic views.
	 */
	static class HolderSuggestionUser extends ViewFriendDialogHelper.Holder {
		HolderGeneric holderGeneric = new HolderGeneric();
	}
	
	static class HolderSuggestionVendor extends ViewShopDialogHelper.Holder {
		HolderGeneric holderGeneric = new HolderGeneric();
	}
	
	static class HolderSuggestionNews extends ViewNewsDialogHelper.Holder {
		HolderGeneric holderGeneric = new HolderGeneric();
	}
	
	static class HolderSuggestionMenu extends ViewMenuDialogHelper.Holder {
		HolderGeneric holderGeneric = new HolderGeneric();
	}
	
	static class HolderSuggestionPromo extends ViewPromoDialogHelper.Holder {
		HolderGeneric holderGeneric = new HolderGeneric();
	}
	
	/**
	 * Made once per text row and kept in the view's tag.
	 */
	static class HolderText {
		ImageView ava;
		TextView name, msg, time;
		int position;
		int status;

		HolderGeneric holderGeneric = new HolderGeneric();
	}

}
