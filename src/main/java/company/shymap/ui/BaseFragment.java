/*
 * On each resume, reports a screen view to Statics.tracker, named by the concrete subclass's
 * canonical class name.
 */
package company.shymap.ui;

import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;

import company.shymap.Statics;

public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();

        Statics.tracker.setScreenName(getClass().getCanonicalName());
        Statics.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
