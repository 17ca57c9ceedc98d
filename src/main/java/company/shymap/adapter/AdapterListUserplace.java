/*
 * Shows saved places, one row each, with a short name, a name and an address, plus a delete button
 * that hands the place to the Listener given to the constructor. Rows keep their child views in a
 * Holder stored as the view tag so that recycled rows skip the lookups.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelUserplace;

public class AdapterListUserplace extends AbstractArrayAdapter<ModelUserplace> {

    private final LayoutInflater inflater;
    private Listener listener;

    public AdapterListUserplace(Context context, Listener listener) {
        super(context, R.layout.list_userplace_item);
        this.listener = listener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        Holder holder;

        if (convertView == null) {
            // The layout is inflated with no parent, so the layout attributes on the row root in
            // the XML are not applied.
            vi = inflater.inflate(R.layout.list_userplace_item, null);
            holder = new Holder();
            holder.textShort = (TextView) vi.findViewById(R.id.textShort);
            holder.textName = (TextView) vi
                    .findViewById(R.id.textName);
            holder.textAddress = (TextView) vi
                    .findViewById(R.id.textAddress);
            holder.buttonDelete = vi.findViewById(R.id.buttonDelete);
            vi.setTag(holder);
        } else
            holder = (Holder) vi.getTag();

        final ModelUserplace userplace = getItem(position);

        holder.textShort.setText(userplace.getShortName());
        holder.textName.setText(userplace.name);
        holder.textAddress.setText(userplace.address);

        // The click listener is set again on each bind so that it captures the place at this
        // position rather than one from an earlier use of the row.
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener turns the delete button into a no-op.
                if(listener!=null){
                    listener.OnClickDelete(userplace);
                }
            }
        });

        return vi;
    }

    private static class Holder {
        public TextView textShort;
        public TextView textName;
        public TextView textAddress;
        public View buttonDelete;
    }

    /**
     * Receives the place object itself, not its position.
     */
    public interface Listener {
        public void OnClickDelete(ModelUserplace userplace);
    }

}
