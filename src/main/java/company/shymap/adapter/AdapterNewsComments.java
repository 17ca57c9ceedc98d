/*
 * Lists the comments on a news item in the reverse of their stored order, each with the
 * commenter's photo, name, text and time. getItem is overridden to flip positions, so getView and
 * any other caller that goes through getItem see the last stored comment first.
 */
package company.shymap.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.BaseModelComment;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;

import java.util.Date;

public class AdapterNewsComments extends AbstractArrayAdapter<BaseModelComment>{

	private static final String TAG = "AdapterNewsComments";

	public AdapterNewsComments(Context context) {
		super(context, R.layout.list_news_comments);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The null initializer runs before the constructor body, so the inflater assigned in the
	 * constructor is kept.
	 */
	private LayoutInflater inflater = null;

	@Override
	public BaseModelComment getItem(int position) {
		// Maps each position from the end of the stored items. With 4 comments, position 0 reads
		// stored index 3 and position 3 reads stored index 0.
		return super.getItem(getCount()-1-position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_news_comments, null);
			
			holder = new Holder();
			holder.imageUser = (ImageView) vi.findViewById(R.id.imageUser);
			holder.textName =(TextView) vi.findViewById(R.id.textName);
			holder.textMessage = (TextView) vi.findViewById(R.id.textMessage);
			holder.textTime = (TextView) vi.findViewById(R.id.textTime);
			vi.setTag(holder);
		} else
			holder = (Holder) vi.getTag();


		BaseModelComment comment = getItem(position);

		UtilImage.setImageWithPlaceholder(getContext(),holder.imageUser, comment.getCommenter().getPhoto(),R.drawable.placeholder_user);

		holder.textName.setText(comment.getCommenter().getName());
		holder.textMessage.setText(comment.getText());
		// Logs on every bind, once per row each time it is drawn.
		Log.d(TAG,"created at: "+comment.created_at+" now: "+new Date());
		holder.textTime.setText(UtilDate.formatTimeNewsComment(comment.created_at));

		return vi;
	}
	
	static class Holder{
		ImageView imageUser;
		TextView textName;
		TextView textMessage;
		TextView textTime;
	}

}
