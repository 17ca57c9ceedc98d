/*
 * Builds chat-thread rows showing the other party's name and photo, a preview and time of the last
 * message, an unread badge, and a status badge for messages the signed-in account sent. Each row
 * is a SwipeLayout dragged from the right edge to reveal a delete view. That view reports the
 * row's position to an optional Listener. Child views are kept in a holder stored as the view tag.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import company.shymap.R;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelMessageThread;
import company.shymap.service.ShymapClient;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;

import java.util.ArrayList;
import java.util.List;

public class AdapterMessageThread extends AbstractArrayAdapter<ModelMessageThread> {


    private final LayoutInflater inflater;
    /**
     * Null until setListener is called. The delete click checks it at click time.
     */
    Listener listener;

    public AdapterMessageThread(Context context) {
        super(context, R.layout.list_chats_items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * Returns a new list in adapter order, so changing the result does not change the adapter.
     */
    public List<ModelMessageThread> getAllItems(){
        List<ModelMessageThread> array = new ArrayList<ModelMessageThread>();
        for(int i=0;i<getCount();i++){
            array.add(getItem(i));
        }
        return array;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolderMessageThread holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_chats_items, null);
            holder = new ViewHolderMessageThread();


            holder.name = (TextView) vi.findViewById(R.id.tvProfileName);
            holder.msg = (TextView) vi.findViewById(R.id.tvChatContent);
            holder.time = (TextView) vi.findViewById(R.id.tvChatTimestamp);
            holder.ava = (ImageView) vi.findViewById(R.id.ivChatProfile);
            holder.msgCount = (TextView) vi.findViewById(R.id.tvChattUnread);
            holder.textMessageStatus = (TextView) vi.findViewById(R.id.tvChatStatus);
            holder.buttonDelete = vi.findViewById(R.id.back);

            // The swipe mode and edge are set only at inflate time. Recycled rows keep the
            // settings from their first setup.
            SwipeLayout swipeLayout =  (SwipeLayout)vi.findViewById(R.id.swipeLayout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);

            vi.setTag(holder);
        } else
            holder = (ViewHolderMessageThread) vi.getTag();

        final ModelMessageThread cl = getItem(position);
        // Records which position this row was last bound to.
        holder.position = position;
        holder.name.setText(cl.getOtherName());
        UtilImage.setImageWithPlaceholder(getContext(),holder.ava, cl.getOtherPhoto(), cl.getOtherPhotoPlaceholder());
        // Without a last message, the preview and time are set to empty so that a recycled row
        // shows no text from another thread.
        if(cl.lastmessage!=null){
            holder.msg.setText(cl.lastmessage.getPlaceholderText());
            // TYPE_TEXT is drawn dark gray. TYPE_LOCATIONSHARE and every other type are drawn light green.
            if (cl.lastmessage.messages_type == ModelMessage.TYPE_TEXT) {
                holder.msg.setTextColor(getContext().getResources().getColor(R.color.dark_gray75));
            } else if (cl.lastmessage.messages_type == ModelMessage.TYPE_LOCATIONSHARE) {
                holder.msg.setTextColor(getContext().getResources().getColor(R.color.light_green));
            } else {
                holder.msg.setTextColor(getContext().getResources().getColor(R.color.light_green));
            }
            holder.time.setText(UtilDate.formatTimeThread(cl.lastmessage.created_at));
        }else{
            holder.msg.setText("");
            holder.time.setText("");
        }
        // A count of 0 hides the badge. Any other count is shown as is, for example 3 as "3". Both
        // branches set visibility, so recycled rows are reset.
        if (cl.unreadcount == 0) {
            holder.msgCount.setVisibility(View.GONE);
        } else {
            holder.msgCount.setText(Integer.toString(cl.unreadcount));
            holder.msgCount.setVisibility(View.VISIBLE);
        }

        // The status badge appears only when the last message's account_id equals the signed-in
        // account's id. Otherwise it is hidden.
        if(cl.lastmessage!=null && cl.lastmessage.account_id== ShymapClient.getUser().account.id){
            holder.textMessageStatus.setVisibility(View.VISIBLE);
            // A readercount of 0 shows "D" on light green. A group thread with 4 readers shows
            // "4", and a one-to-one thread shows "R", both on dark green.
            if(cl.lastmessage.readercount==0){
                holder.textMessageStatus.setText("D");
                holder.textMessageStatus.setBackgroundResource(R.drawable.shape_circle_lightgreen);
            }else{
                if(cl.isgroup){
                    holder.textMessageStatus.setText(Integer.toString(cl.lastmessage.readercount));
                }else {
                    holder.textMessageStatus.setText("R");
                }
                holder.textMessageStatus.setBackgroundResource(R.drawable.shape_circle_darkgreen);
            }
        }else{
            holder.textMessageStatus.setVisibility(View.GONE);
        }

        // The listener is replaced on each bind so that it reports this row's current position.
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.OnClickDelete(position);
                }
            }
        });

        return vi;
    }

    static class ViewHolderMessageThread {
        int position;
        TextView name;
        TextView msg;
        ImageView ava;
        TextView time;
        TextView msgCount;

        TextView textMessageStatus;

        View buttonDelete;
    }

    public interface Listener{
        public void OnClickDelete(int position);
    }

}
