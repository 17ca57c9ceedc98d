/*
 * Binds a context to GPSService and holds the service reference while connected. The context
 * passed to bindServices must implement IBaseActivity, because onServiceConnected casts it to
 * report the connection.
 */
package company.shymap.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import company.shymap.GPSService;

public class ServiceBinder {

    /**
     * Null until the binding connects and again after a disconnect, so getGPSService can return
     * null.
     */
    private GPSService gpsService;
    private Context context;

    public GPSService getGPSService() {
        return gpsService;
    }

    public void bindServices(Context context) {
        this.context = context;
        // BIND_AUTO_CREATE starts the service if needed; the connection result arrives later
        // through gpsServiceConnection.
        context.bindService(new Intent(context, GPSService.class), gpsServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindServices(Context context) {
        context.unbindService(gpsServiceConnection);
    }

    private ServiceConnection gpsServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            gpsService = ((GPSService.GPSBinder) service).getService();
            ((IBaseActivity)context).onGPSServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            gpsService = null;
        }
    };
}
