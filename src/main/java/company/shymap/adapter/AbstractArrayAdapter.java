/*
 * Passes the context and row layout id straight to ArrayAdapter, adding no state or behaviour of
 * its own.
 */
package company.shymap.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Base of the app's list adapters; subclasses inflate their rows in getView.
 */
public abstract class AbstractArrayAdapter<T> extends ArrayAdapter<T> {

    public AbstractArrayAdapter(Context context, int layoutResource) {
        super(context, layoutResource);
    }
}
