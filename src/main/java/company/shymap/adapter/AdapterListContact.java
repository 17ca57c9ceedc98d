/*
 * Feeds an ExpandableListView with contact sections, where each section's kind decides its header
 * and how its child rows are built. The constructor turns a list of view-type codes into ordered
 * sections through GroupData.create. Callers then fill those sections by index with clear and
 * addAll. getChildType returns the section's kind, so the list view recycles rows only between
 * sections of the same kind, and getChildView hands each row to one builder per kind. Row buttons
 * forward clicks to the Listener when one is set. Friend rows can be removed or have their sharing
 * state patched in place, and Friends headers redraw when the total count changes.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import company.shymap.R;
import company.shymap.model.LocalContact;
import company.shymap.model.ModelFriend;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.uihelper.ViewUserHelper;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;
import company.shymap.utils.UtilView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

public class AdapterListContact extends BaseExpandableListAdapter
{
    //--------------------------------------------------------------------------
    public static final int VIEW_TYPE_FRIEND = 0;
    /**
     * Each section kind also serves as its child view type, so these codes must run from 0 up to
     * COUNT_VIEW_TYPE - 1 without gaps, because the list view expects getChildType to stay below
     * getChildTypeCount.
     */
    public static final int VIEW_TYPE_GROUP = 1;
    public static final int VIEW_TYPE_INVITATION = 2;
    public static final int VIEW_TYPE_BTNSHARE = 3;
    public static final int VIEW_TYPE_BTNSENDCONTACT = 4;
    public static final int VIEW_TYPE_LOCALCONTACT = 5;
    /**
     * Must be raised whenever a kind is added above; six covers the codes 0 through 5.
     */
    public static final int COUNT_VIEW_TYPE = 6;

    /**
     * This is the only group view type. It shares the value 0 with VIEW_TYPE_FRIEND but belongs to
     * the separate group type space, since getGroupTypeCount returns 1.
     */
    public static final int VIEW_TYPE_HEADER = 0;

    //--------------------------------------------------------------------------
    public static class GroupData<T>
    {
        /**
         * One of the VIEW_TYPE_ child codes; it selects the header handling in getGroupView and
         * the row builder in getChildView.
         */
        public int type;
        /**
         * Header text shown for the section; it is empty for the button and local-contact
         * sections, whose header box getGroupView hides.
         */
        public String header;
        /**
         * Row items of the section. For the two button sections this list does not drive the row
         * count, because getChildrenCount reports one row regardless.
         */
        public List<T> children;

        public GroupData(int type, String header)
        {
            this.type = type;
            this.header = header;
            children = new ArrayList<>();
        }

        /**
         * The cast is unchecked because of erasure, so any object is accepted. A wrong element
         * type only fails later, when a row builder casts it; for example, a ModelGroup added to a
         * Friends section throws ClassCastException in getChildViewFriend.
         */
        public void addAll(Collection<? extends Object> collection)
        {
            for (Object object : collection)
            {
                children.add((T)object);
            }
        }

        /**
         * Picks the fixed header label for the kind. A code that matches no case yields null.
         */
        public static GroupData<?> create(int type)
        {
            GroupData<?> group = null;

            switch (type)
            {
                case VIEW_TYPE_FRIEND:
                    group = new GroupData<ModelFriend>(type, "Friends"); break;
                case VIEW_TYPE_GROUP:
                    group = new GroupData<ModelGroup>(type, "Group"); break;
                case VIEW_TYPE_INVITATION:
                    // Invitation sections mix ModelGroup and ModelFriend items, hence Object;
                    // getChildViewInvitation tells them apart with instanceof.
                    group = new GroupData<Object>(type, "New Invitation"); break;
                case VIEW_TYPE_BTNSHARE:
                    group = new GroupData<Object>(type, ""); break;

                case VIEW_TYPE_BTNSENDCONTACT:
                    group = new GroupData<Object>(type, ""); break;

                case VIEW_TYPE_LOCALCONTACT:
                    group = new GroupData<LocalContact>(type, ""); break;
            }

            return group;
        }
    }

    //--------------------------------------------------------------------------
    public interface Listener
    {
        /**
         * Each callback receives only the clicked item; the adapter leaves the resulting action to
         * the implementer.
         */
        void onClickBlock(ModelFriend modelFriend);
        void onClickApproveFriend(ModelFriend modelFriend);
        void onClickAcceptInvitation(ModelGroup modelGroup);
        void onClickRejectInvitation(ModelGroup modelGroup);
        void onClickInviteContact(LocalContact localContact);
        void onClickShareSwitch(ModelFriend modelFriend);
    }

    //--------------------------------------------------------------------------
    private Context context;
    /**
     * May stay null; every click handler checks it first, so clicks do nothing until setListener
     * is called.
     */
    private Listener listener;
    private LayoutInflater inflater;
    /**
     * Sections in display order. The group position the list view passes is an index into this
     * list, and clear and addAll take the same index.
     */
    private List<GroupData<? extends Object>> groups;
    /**
     * Shown in the Friends header instead of the loaded row count, so the header can report, for
     * example, 120 while only 20 rows are loaded.
     */
    private int friendsTotalCount = 0;
    /**
     * When false, every section header box is hidden.
     */
    private boolean showHeader;

    /**
     * Used only to redraw a single header or row in place through UtilView.
     */
    private ExpandableListView listView;

    //--------------------------------------------------------------------------
    public AdapterListContact(Context context, ExpandableListView listView, List<Integer> viewTypes, boolean showHeader)
    {
        // Sections are created in the order of viewTypes, so a type's position in that list
        // becomes its group index. For example, [INVITATION, FRIEND] puts friends at index 1.
        this.listView = listView;
        this.context = context;
        this.showHeader = showHeader;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groups = new ArrayList<>();

        for (int type : viewTypes)
        {
            addSection(type);
        }
    }

    /**
     * Appends after the existing sections without calling notifyDataSetChanged, so a caller adding
     * sections after the list is shown must notify the list view itself.
     */
    public void addSection(int type)
    {
        groups.add(GroupData.create(type));
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    //--------------------------------------------------------------------------
    private Context getContext()
    {
        return this.context;
    }

    //--------------------------------------------------------------------------
    public void clear(int viewgroup)
    {
        // Only empties the section; the caller must call notifyDataSetChanged afterwards. An index
        // outside groups throws IndexOutOfBoundsException.
        groups.get(viewgroup).children.clear();
    }

    /**
     * Null or empty input is ignored. Items are appended after any existing children, so a refresh
     * needs clear first to avoid duplicates, and notifying the list view is left to the caller.
     */
    public void addAll(int viewgroup, Collection<? extends Object> values)
    {
        if ((values != null) && (values.size() > 0))
        {
            groups.get(viewgroup).addAll(values);
        }
    }

    @Override
    public int getGroupCount()
    {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int viewgroup)
    {
        GroupData<? extends Object> group = groups.get(viewgroup);
        // Button sections always report exactly one row, the button itself, whatever their
        // children list holds.
        if ((group.type == VIEW_TYPE_BTNSHARE) || (group.type == VIEW_TYPE_BTNSENDCONTACT))
        {
            return 1;
        }
        return groups.get(viewgroup).children.size();
    }

    @Override
    public Object getGroup(int viewgroup)
    {
        return groups.get(viewgroup);
    }

    @Override
    public Object getChild(int viewgroup, int viewchild)
    {
        // The button builders never call this, so button sections work with an empty children
        // list.
        return groups.get(viewgroup).children.get(viewchild);
    }

    @Override
    public long getGroupId(int viewgroup)
    {
        return viewgroup;
    }

    @Override
    public long getChildId(int viewgroup, int viewchild)
    {
        // The id is the child's position within its own section, so children of different sections
        // share ids.
        return viewchild;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int viewgroup, int viewchild)
    {
        return true;
    }

    @Override
    public int getGroupTypeCount()
    {
        // All headers share one layout, contact_expandlist_group.
        return 1;
    }

    @Override
    public int getGroupType(int viewgroup)
    {
        return VIEW_TYPE_HEADER;
    }

    @Override
    public int getChildTypeCount()
    {
        // One child type per section kind ensures that the convertView handed to a builder was
        // inflated by that same builder, with the same holder class in its tag.
        return COUNT_VIEW_TYPE;
    }

    @Override
    public int getChildType(int viewgroup, int viewchild)
    {
        // Every child of a section shares the section's kind; viewchild is not consulted.
        return groups.get(viewgroup).type;
    }

    //--------------------------------------------------------------------------
    public void setFriendsTotalCount(int total)
    {
        // Redraws only the Friends header views rather than calling notifyDataSetChanged, so rows
        // are not rebound. If several Friends sections exist, each header is refreshed.
        friendsTotalCount = total;

        for (int i = 0; i < groups.size(); ++i)
        {
            if (groups.get(i).type == VIEW_TYPE_FRIEND)
            {
                UtilView.refreshExpandableListViewHeader(i ,listView);
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public View getGroupView(int viewgroup, boolean isExpanded, View convertView, ViewGroup parent)
    {
        int viewtype = groups.get(viewgroup).type;

        View v = convertView;

        // The cast is unchecked, but only type and header are read, so the element type does not
        // matter here.
        final GroupData<Object> group = (GroupData<Object>)getGroup(viewgroup);

        // Using ViewHolder method.
        HolderHeader holder = new HolderHeader();

        if (v == null)
        {
            // Inflated without a parent, so the root layout params in the XML are not applied by
            // inflate.
            v = inflater.inflate(R.layout.contact_expandlist_group, null);

            holder.containerAll = v.findViewById(R.id.boxnewinvite);
            holder.textHeader = (TextView)v.findViewById(R.id.textHeader);
            holder.textCount = (TextView)v.findViewById(R.id.textCount);

            holder.imageExpand = (ImageView)v.findViewById(R.id.imageExpand);

            // The holder is stored on the view so that recycled header views skip the findViewById
            // lookups.
            v.setTag(holder);
        }
        else
        {
            holder = (HolderHeader)v.getTag();
        }

        // Button and local-contact sections keep their group row but set its content to GONE, so
        // they appear without a header while still acting as expandable groups.
        if ((showHeader) && (group.type != VIEW_TYPE_BTNSHARE) && (group.type != VIEW_TYPE_BTNSENDCONTACT) && (group.type != VIEW_TYPE_LOCALCONTACT))
        {
            holder.containerAll.setVisibility(View.VISIBLE);

            Assert.assertNotNull(holder.textHeader);
            holder.textHeader.setText(group.header);

            if (viewtype == VIEW_TYPE_FRIEND)
            {
                // Friends show the total set through setFriendsTotalCount; other sections show
                // their row count, so a Group section with 3 items shows (3).
                holder.textCount.setText("(" + friendsTotalCount + ")");
            }
            else
            {
                holder.textCount.setText("(" + getChildrenCount(viewgroup) + ")");
            }

            // The icon follows the expanded state passed in, so it is correct again on every
            // redraw of a recycled header.
            if (isExpanded)
            {
                holder.imageExpand.setImageResource(R.drawable.icon_collapse);
            }
            else
            {
                holder.imageExpand.setImageResource(R.drawable.icon_expand);
            }
        }
        else
        {
            holder.containerAll.setVisibility(View.GONE);
        }

        return v;
    }

    static private class HolderHeader
    {
        /**
         * containerAll is the box whose visibility shows or hides the whole header content.
         */
        public View containerAll;
        public TextView textHeader;
        public TextView textCount;
        public ImageView imageExpand;
    };

    //--------------------------------------------------------------------------
    @Override
    public View getChildView(int viewgroup, int viewchild, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // A type outside the six cases matches no branch and leaves v null.
        int type = getChildType(viewgroup, viewchild);
        View v = null;

        switch (type)
        {
            case VIEW_TYPE_FRIEND:
                v = getChildViewFriend(viewgroup, viewchild, isLastChild, convertView, parent);
                break;
            case VIEW_TYPE_GROUP:
                v = getChildViewGroup(viewgroup, viewchild, isLastChild, convertView, parent);
                break;
            case VIEW_TYPE_INVITATION:
                v = getChildViewInvitation(viewgroup, viewchild, isLastChild, convertView, parent);
                break;
            case VIEW_TYPE_BTNSHARE:
                v = getChildViewButtonShare(viewgroup, viewchild, isLastChild, convertView, parent);
                break;
            case VIEW_TYPE_BTNSENDCONTACT:
                v = getChildViewButtonSendContact(viewgroup, viewchild, isLastChild, convertView, parent);
                break;
            case VIEW_TYPE_LOCALCONTACT:
                v = getChildViewLocalContact(viewgroup, viewchild, isLastChild, convertView, parent);
                break;
        }

        return v;
    }

    static private class HolderFriend
    {
        /**
         * Subviews of a friend row, looked up once when the row is inflated and reused through the
         * view's tag.
         */
        public TextView textFriendName;
        public TextView textDistance;
        public TextView textOnlineTime;
        public ImageView imageFriendPicture;
        public ImageView imageOnline;
        public View buttonBlock;
        public ImageView buttonShareSwitch;
    }

    /**
     * Builds a swipeable friend row. Every field and both click handlers are set on each call
     * because the view may be recycled from another friend.
     */
    private View getChildViewFriend(int viewgroup, int viewchild, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View v = convertView;

        HolderFriend holder = null;

        if (convertView==null)
        {
            v = inflater.inflate(R.layout.list_friend_contact, null);

            holder = new HolderFriend();

            holder.textFriendName = (TextView)v.findViewById(R.id.friendName);
            holder.imageFriendPicture = (ImageView)v.findViewById(R.id.friendPicture);
            holder.textOnlineTime = (TextView)v.findViewById(R.id.friendStatustime);
            holder.textDistance = (TextView)v.findViewById(R.id.friendDistance);
            holder.imageOnline = (ImageView)v.findViewById(R.id.iconstatususerarroundme);
            holder.buttonBlock = v.findViewById(R.id.buttonBlock);
            holder.buttonShareSwitch = (ImageView)v.findViewById(R.id.buttonShareSwitch);

            // Swipe setup is done only once, at inflation. The row opens by dragging from the
            // right edge, revealing the hidden layer laid down beneath the surface.
            SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(R.id.swipeLayout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);

            v.setTag(holder);
        }
        else
        {
            holder = (HolderFriend)v.getTag();
        }

        // The child must be a ModelFriend whose userfriend is not null.
        final ModelFriend friend = (ModelFriend)getChild(viewgroup, viewchild);
        final ModelUser userfriend = friend.userfriend;

        // Assign the text to the view...
        holder.textFriendName.setText(userfriend.users_oauth_name);

        // Assign Picture
        UtilImage.setImageWithPlaceholder(getContext(), holder.imageFriendPicture, userfriend.users_oauth_photo, R.drawable.placeholder_user);

        // Assign Online Status
        holder.textOnlineTime.setText(UtilText.formatOnlineTime(userfriend.islogin, userfriend.last_location));

        // Assign Distance
        holder.textDistance.setText(UtilText.formatDistance(userfriend.distance));

        // Assign Online Icon
        ViewUserHelper.setUserOnlineIcon(holder.imageOnline, userfriend);

        // Assign Actions
        holder.buttonBlock.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The handler captures the friend for this binding. Rebinding a recycled row replaces
            // it, so a click never targets a friend shown earlier.
            if (listener != null) listener.onClickBlock(friend); } } );

        // LOCATION_SHARE_NONE shows the off icon and LOCATION_SHARE_APPROVED shows the on icon. Any
        // other value shows the pending icon.
        if (userfriend.locationshare == ModelUser.LOCATION_SHARE_NONE) {
            holder.buttonShareSwitch.setImageResource(R.drawable.ic_turn_off_sharelocation);
        } else if (userfriend.locationshare == ModelUser.LOCATION_SHARE_APPROVED) {
            holder.buttonShareSwitch.setImageResource(R.drawable.ic_turn_on_sharelocation);
        } else {
            holder.buttonShareSwitch.setImageResource(R.drawable.ic_pendding_sharelocation);
        }

        holder.buttonShareSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch only reports the click; the share icon changes when the data changes,
                // for example through updateLocationshare.
                if (listener != null) listener.onClickShareSwitch(friend);
            }
        });

        return v;
    }

    //--------------------------------------------------------------------------
    static private class HolderGroup
    {
        /**
         * Subviews of a group row, looked up once at inflation.
         */
        public TextView textName;
        public TextView textMemberCount;
        public ImageView imagePhoto;
    }

    /**
     * Group rows bind only the name, member count and photo, and set no click handlers.
     */
    private View getChildViewGroup(int viewgroup, int viewchild, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View v = convertView;

        HolderGroup holder = null;

        final ModelGroup group = (ModelGroup)getChild(viewgroup, viewchild);

        if (convertView == null)
        {
            v = inflater.inflate(R.layout.list_group_contact, null);

            holder = new HolderGroup();

            holder.textName = (TextView)v.findViewById(R.id.groupname);
            holder.textMemberCount = (TextView)v.findViewById(R.id.countmembergroup);
            holder.imagePhoto = (ImageView)v.findViewById(R.id.groupPhoto);

            v.setTag(holder);
        }
        else
        {
            holder = (HolderGroup)v.getTag();
        }

        // Assign the group's name to the view...
        holder.textName.setText(group.name);
        // For example, a membercount of 5 shows "( 5 members )".
        holder.textMemberCount.setText("( " + group.membercount + " members )");

        // Assign picture
        UtilImage.setImageWithPlaceholder(getContext(), holder.imagePhoto, group.groups_photo, R.drawable.placeholder_group);

        return v;
    }

    //--------------------------------------------------------------------------
    static private class HolderInvitation
    {
        /**
         * One layout serves both group invitations and friend requests; the swipe actions and the
         * approve button apply only to friends.
         */
        public TextView textName;
        public TextView textStatus;
        public TextView textFriendDistance;
        public ImageView imagePhoto;
        public Button buttonReject;
        public Button buttonAccept;
        public View buttonApproveFriend;
        public View buttonBlockFriend;
        public SwipeLayout swipeLayout;
    }

    /**
     * Tells group invitations from friend requests by the child's runtime class. Each branch sets
     * the distance text, swipe state and approve button visibility, because a recycled row may
     * come from the other kind. A child of neither class leaves the recycled row's content
     * unchanged.
     */
    private View getChildViewInvitation(int viewgroup, int viewchild, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View v = convertView;

        HolderInvitation holder = new HolderInvitation();

        if (convertView == null)
        {
            v = inflater.inflate(R.layout.list_invitation_contact, null);

            holder.textName = (TextView)v.findViewById(R.id.userorgroupinvite);
            holder.textStatus = (TextView)v.findViewById(R.id.statusormembergroup);
            holder.imagePhoto = (ImageView)v.findViewById(R.id.imagePhoto);
            holder.buttonAccept = (Button)v.findViewById(R.id.btnapprove);
            holder.buttonReject = (Button)v.findViewById(R.id.btnignore);
            holder.textFriendDistance = (TextView)v.findViewById(R.id.friendDistance);
            holder.buttonApproveFriend = v.findViewById(R.id.buttonApproveFriend);
            holder.buttonBlockFriend = v.findViewById(R.id.buttonBlock);
            holder.swipeLayout = (SwipeLayout)v.findViewById(R.id.swipeLayout);

            v.setTag(holder);
        }
        else
        {
            // On reuse, the tagged holder replaces the fresh one created above.
            holder = (HolderInvitation)v.getTag();
        }

        final Object invitation = getChild(viewgroup, viewchild);

        if (invitation instanceof ModelGroup) {
            final ModelGroup group = (ModelGroup) invitation;

            // Assign the text field...
            holder.textName.setText(group.name);
            holder.textStatus.setText("( " + group.membercount + " members )");

            UtilImage.setImageWithPlaceholder(getContext(), holder.imagePhoto, group.groups_photo, R.drawable.placeholder_group);
            // A group has no distance; a recycled friend row must not keep its friend's.
            holder.textFriendDistance.setText("");

            holder.buttonAccept.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (listener != null) listener.onClickAcceptInvitation(group); } } );

            holder.buttonReject.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (listener != null) listener.onClickRejectInvitation(group); } } );

            // Group invitations use only the accept and reject buttons, so swiping to reveal the
            // friend actions is turned off.
            holder.swipeLayout.setSwipeEnabled(false);
            holder.buttonApproveFriend.setVisibility(View.GONE);

        } else if (invitation instanceof ModelFriend) {

            final ModelFriend friend = (ModelFriend) invitation;

            // Assign the text field...
            holder.textName.setText(friend.userfriend.users_oauth_name);

            // Describe how the friend request was made
            switch (friend.friends_addmethod)
            {
                // ADDMETHOD_OAUTH_ID's wording depends on the signed-in user's users_oauth_type, not the
                // friend's. Unknown values set empty text so a recycled row doesn't keep old
                // wording.
                case ModelFriend.ADDMETHOD_OAUTH_ID:
                    // Depends on the current user's account type
                    switch (ShymapClient.getUser().users_oauth_type)
                    {
                        case ModelUser.TYPE_FACEBOOK:
                            holder.textStatus.setText("Added you from Facebook");
                            break;

                        case ModelUser.TYPE_PHONE:
                            holder.textStatus.setText("Added you by phone number");
                            break;

                        default:
                            holder.textStatus.setText("");
                            break;
                    }
                    break;

                case ModelFriend.ADDMETHOD_SHYMAP_ID:
                    holder.textStatus.setText("Added you by User ID");
                    break;

                case ModelFriend.ADDMETHOD_SUGGESTION:
                    holder.textStatus.setText("Added you from suggestion");
                    break;

                default:
                    holder.textStatus.setText("");
                    break;
            }

            UtilImage.setImageWithPlaceholder(getContext(), holder.imagePhoto, friend.userfriend.users_oauth_photo, R.drawable.placeholder_user);

            holder.textFriendDistance.setText(UtilText.formatDistance(friend.userfriend.distance));

            holder.buttonApproveFriend.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (listener != null) listener.onClickApproveFriend(friend); } } );

            holder.buttonBlockFriend.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (listener != null) listener.onClickBlock(friend); } } );

            // Turns swiping and the approve button back on, since a recycled group row may have
            // turned them off.
            holder.swipeLayout.setSwipeEnabled(true);
            holder.buttonApproveFriend.setVisibility(View.VISIBLE);
        }

        return v;
    }

    //--------------------------------------------------------------------------
    private View getChildViewButtonShare(int viewgroup, int viewchild, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // A static button row with no data binding or click handler here; its single row comes
        // from getChildrenCount.
        View v = convertView;

        if (convertView == null)
        {
            v = inflater.inflate(R.layout.list_contact_btnshare, null);
        }

        return v;
    }

    //--------------------------------------------------------------------------
    private View getChildViewButtonSendContact(int viewgroup, int viewchild, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Like the share button row, this only inflates the address-book button layout once and
        // otherwise returns the recycled view.
        View v = convertView;

        if (convertView==null)
        {
            v = inflater.inflate(R.layout.list_contact_btnaddressbook, null);
        }

        return v;
    }

    //--------------------------------------------------------------------------
    static private class HolderLocalContact
    {
        /**
         * Subviews of a local contact row, looked up once at inflation.
         */
        public TextView textName;
        public TextView textPhone;
        public View buttonInvite;
    }

    /**
     * Binds the name and phone, and forwards invite clicks with the contact captured for this
     * binding.
     */
    private View getChildViewLocalContact(int viewgroup, int viewchild, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View v = convertView;

        HolderLocalContact holder = null;

        if (convertView == null)
        {
            v = inflater.inflate(R.layout.list_contact_local, null);

            holder = new HolderLocalContact();

            holder.textName = (TextView)v.findViewById(R.id.textName);
            holder.textPhone = (TextView)v.findViewById(R.id.textPhone);
            holder.buttonInvite = v.findViewById(R.id.buttonInvite);

            v.setTag(holder);
        }
        else
        {
            holder = (HolderLocalContact)v.getTag();
        }

        final LocalContact contact = (LocalContact)getChild(viewgroup, viewchild);

        holder.textName.setText(contact.name);
        holder.textPhone.setText(contact.phone);

        holder.buttonInvite.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (listener != null) listener.onClickInviteContact(contact); } } );

        return v;
    }

    //--------------------------------------------------------------------------
    public void removeButtonSendcontact ()
    {
        // Removing a section shifts every later section down by one index, so any section indices
        // a caller has stored for later sections change after this call.
        for (int viewgroup = 0; viewgroup < getGroupCount(); ++viewgroup)
        {
            if (groups.get(viewgroup).type == VIEW_TYPE_BTNSENDCONTACT)
            {
                groups.remove(viewgroup);
            }
        }

        notifyDataSetChanged();
    }

    //--------------------------------------------------------------------------
    public void removeFriendUser(long id)
    {
        // Searches each Friends section for the first friend whose user id matches, and removes
        // only that entry. notifyDataSetChanged runs only when a match is found. friendsTotalCount
        // is not changed, so the header keeps its count until setFriendsTotalCount is called
        // again.
        for (int viewgroup = 0; viewgroup < getGroupCount(); ++viewgroup)
        {
            if (groups.get(viewgroup).type == VIEW_TYPE_FRIEND)
            {
                List<? extends Object> friends = groups.get(viewgroup).children;

                int total = friends.size();

                int viewchild = 0;

                // When no id matches, the loop leaves viewchild equal to total, which is what the
                // check below tests.
                for(viewchild = 0; viewchild < total; ++ viewchild)
                {
                    ModelFriend friend = (ModelFriend)friends.get(viewchild);
                    if (friend.userfriend.id == id)
                    {
                        break;
                    }
                }

                if (viewchild < total)
                {
                    friends.remove(viewchild);
                    notifyDataSetChanged();
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    public void updateLocationshare(ModelUser user)
    {
        // Copies only locationshare from the given user onto the matching friend's user, then
        // redraws that single row rather than the whole list, so getChildViewFriend picks the new
        // share icon. For example, friend 2 of section 1 changing from NONE to APPROVED redraws
        // only row (1, 2), now with the on icon.
        for (int viewgroup = 0; viewgroup < getGroupCount(); ++viewgroup)
        {
            if (groups.get(viewgroup).type == VIEW_TYPE_FRIEND)
            {
                List<? extends Object> friends = groups.get(viewgroup).children;

                int total = friends.size();

                int viewchild = 0;

                ModelFriend friend = null;

                for(viewchild = 0; viewchild < total; ++ viewchild)
                {
                    friend = (ModelFriend)friends.get(viewchild);
                    if (friend.userfriend.id == user.id)
                    {
                        break;
                    }
                }

                if (viewchild < total)
                {
                    // Here friend is the matched item, because the loop broke before moving past
                    // it.
                    friend.userfriend.locationshare = user.locationshare;

                    UtilView.refreshExpandableListViewItem(viewgroup, viewchild ,listView);
                }
            }
        }
    }
    //--------------------------------------------------------------------------


}
