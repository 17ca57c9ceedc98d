/*
 * Shows short labels for places in a list holding mixed item types. A ModelUserplace item shows
 * its short name, and a Long item shows a count followed by a plus sign. Items of any other type
 * leave the recycled text as it was.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelUserplace;

/**
 * Items are typed as Object so user places and a trailing count can share one list.
 */
public class AdapterWhomovePlaces extends AbstractArrayAdapter<Object> {

    private final LayoutInflater inflater;

    public AdapterWhomovePlaces(Context context) {
        super(context, R.layout.activity_who_move_place_thumbnail);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        Object obj = getItem(position);
        Holder holder;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.activity_who_move_place_thumbnail, null);

            holder = new Holder();
            holder.textShort = (TextView) vi.findViewById(R.id.textShort);
            vi.setTag(holder);
        } else {
            holder = (Holder) vi.getTag();
        }

        if (obj instanceof ModelUserplace) {
            ModelUserplace userplace = (ModelUserplace) obj;
            holder.textShort.setText(userplace.getShortName());
        } else if (obj instanceof Long) {
            Long morePlace = (Long) obj;
            // String concatenation turns a Long of 4 into "4+".
            holder.textShort.setText(morePlace + "+");
        }

        return vi;
    }

    private static class Holder {
        TextView textShort;
    }

}
