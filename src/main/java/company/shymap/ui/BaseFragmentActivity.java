/*
 * Base class for support-library fragment screens, with the same lifecycle work as the other base
 * activities. A ServiceBinder is bound and the application's activity count raised between onStart
 * and onStop. startPostLocation is called on resume when isPrevInBackground() is true.
 */
package company.shymap.ui;

import android.support.v4.app.FragmentActivity;

import company.shymap.PostLocationService;
import company.shymap.ShymapApplication;

public class BaseFragmentActivity extends FragmentActivity implements IBaseActivity {
    private ServiceBinder serviceBinder = new ServiceBinder();

    @Override
    public ServiceBinder getServiceBinder() {
        return serviceBinder;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Undone in the same order by onStop, keeping binds and count changes balanced.
        serviceBinder.bindServices(this);
        ShymapApplication.incrementActivityCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceBinder.unbindServices(this);
        ShymapApplication.decrementActivityCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ShymapApplication.isPrevInBackground()) {
            PostLocationService.startPostLocation(this);
        }
    }

    //override method if needed
    @Override
    public void onGPSServiceConnected() {

    }
}
