/*
 * A host activity implements this so ServiceBinder can reach it once GPSService binds.
 */
package company.shymap.ui;

public interface IBaseActivity {

    public ServiceBinder getServiceBinder();
    public void onGPSServiceConnected();
}
