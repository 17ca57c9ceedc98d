/*
 * Wraps the shop tab fragment in a bare activity and maps MODE_NOMAP or MODE_MAP from the mode
 * extra to the fragment's select modes. The fragment transaction is built in onCreate but held
 * uncommitted until onGPSServiceConnected. fragmentHasCommit keeps it from being committed twice
 * if that callback repeats.
 */
package company.shymap.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import company.shymap.ui.dashboard.ActivityDashboardTabShop;

public class ActivitySelectShop extends BaseFragmentActivity {

	public static final String KEY_MODE = "mode";
	
	public static final int MODE_NOMAP = 0;
	public static final int MODE_MAP = 1;

	private boolean fragmentHasCommit;
	
	/**
	 * Kept as a field so the commit can happen later, outside onCreate.
	 */
	private FragmentTransaction fragmentTransaction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		int mode = MODE_NOMAP;
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey(KEY_MODE)){
			mode = extras.getInt(KEY_MODE);
		}
		
		ActivityDashboardTabShop tabShop = new ActivityDashboardTabShop();
		Bundle bundle = new Bundle();
		// fragment modes: MODE_SELECT = no map, MODE_SELECT_MAP = map
		if(mode == MODE_NOMAP){
			bundle.putInt(ActivityDashboardTabShop.KEY_MODE, ActivityDashboardTabShop.MODE_SELECT);
		}
		else if(mode == MODE_MAP){
			bundle.putInt(ActivityDashboardTabShop.KEY_MODE, ActivityDashboardTabShop.MODE_SELECT_MAP);
		}
		tabShop.setArguments(bundle);
		
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(android.R.id.content, tabShop);
		// committed once the GPS service is connected
		
	}
	

	@Override
	public void onGPSServiceConnected() {
		// A transaction can be committed only once, so repeated connection callbacks must skip the
		// commit.
		if(!fragmentHasCommit) {
			fragmentHasCommit = true;
			fragmentTransaction.commit();
		}
	}

}
