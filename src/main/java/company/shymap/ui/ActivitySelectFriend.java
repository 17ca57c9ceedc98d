/*
 * Wraps the contact tab fragment in a bare activity and turns this activity's mode extra into the
 * fragment's mode argument. In suggestion mode it also forwards the "messagelink" extra. A mode
 * value other than the two constants leaves the fragment with no mode argument.
 */
package company.shymap.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import company.shymap.ui.dashboard.ActivityDashboardTabContact;

/**
 * Hosts the contact tab fragment. Activity MODE_SELECT maps to the fragment's MODE_SELECT and
 * activity MODE_SUGGESTION maps to the fragment's MODE_SUGGESTION.
 */
public class ActivitySelectFriend extends BaseFragmentActivity {

	public static final String KEY_MODE = "mode";
	
	public static final int MODE_SELECT = 0;
	public static final int MODE_SUGGESTION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Selection is the default when no mode extra is given.
		int mode = MODE_SELECT;
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey(KEY_MODE)){
			mode = extras.getInt(KEY_MODE);
		}
		
		ActivityDashboardTabContact tabContact = new ActivityDashboardTabContact();
		Bundle bundle = new Bundle();
		// fragment modes: MODE_SELECT = select, MODE_SUGGESTION = suggestion
		if(mode == MODE_SELECT){
			bundle.putInt(ActivityDashboardTabContact.KEY_MODE, ActivityDashboardTabContact.MODE_SELECT);
		}
		else if(mode == MODE_SUGGESTION){
			bundle.putInt(ActivityDashboardTabContact.KEY_MODE, ActivityDashboardTabContact.MODE_SUGGESTION);
			// extras is non-null here, since this branch is reached only after the mode key was
			// read from it.
			bundle.putString("messagelink", extras.getString("messagelink"));
		}
		tabContact.setArguments(bundle);
		
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Added to the window's root content view, so no layout file is needed; it is committed at
		// once.
		fragmentTransaction.add(android.R.id.content, tabContact);
		fragmentTransaction.commit();
	}
 
}
