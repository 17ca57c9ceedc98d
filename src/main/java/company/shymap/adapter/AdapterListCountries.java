/*
 * Shows each ModelCountry in the platform's single-line text row.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import company.shymap.model.ModelCountry;

/**
 * Country rows: name and phone code, e.g. "Indonesia (+62)".
 */
public class AdapterListCountries extends ArrayAdapter<ModelCountry> {

    public AdapterListCountries(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // That layout's root is a TextView, so ArrayAdapter's view can be cast and its toString
        // text overwritten; name Japan with phonecode 81 gives "Japan (+81)".
        TextView view = (TextView) super.getView(position, convertView, parent);
        ModelCountry country = getItem(position);
        view.setText(country.name + " (+" + country.phonecode + ")");
        return view;
    }
}
