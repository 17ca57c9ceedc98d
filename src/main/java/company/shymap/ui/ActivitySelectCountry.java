/*
 * Lists countries read from a bundled JSON resource, filters them by name prefix as the user
 * types, and acts on a tap according to the mode extra. In MODE_SELECT, the default, the chosen
 * country goes back to the caller as JSON under "country" with RESULT_OK. In MODE_REGISTER it is
 * saved to the server and to the stored user, and the app then restarts at the dashboard whether
 * or not saving worked.
 */
package company.shymap.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListCountries;
import company.shymap.model.ModelCountry;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.UtilDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import retrofit.client.Response;

public class ActivitySelectCountry extends BaseActivity {

	AdapterListCountries adapter;
	/**
	 * Full list, read once in onCreate; the search filter always rebuilds the adapter from this
	 * array, never from the adapter's already filtered contents.
	 */
	ModelCountry[] countries;
	
	public static final String KEY_MODE = "mode";
	
	public static final int MODE_SELECT = 0;
	public static final int MODE_REGISTER = 1;
	
	/**
	 * MODE_SELECT unless the intent carries a "mode" extra.
	 */
	int mode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the shared main layout and inflates the country list into its containerContent
		// slot.
		setContentView(R.layout.activity_main);

		LinearLayout containerContent = (LinearLayout) findViewById(R.id.containerContent);
		getLayoutInflater().inflate(R.layout.activity_select_country,
				containerContent, true);

		mode = MODE_SELECT;
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey(KEY_MODE)){
			mode = extras.getInt(KEY_MODE);
		}
		
		if(mode == MODE_REGISTER){
			UtilDialog.showAlert(this, "", "Please select the country you currently live in");
		}

		findViewById(R.id.headerPage);

		ImageView imageHeader = (ImageView) findViewById(R.id.imageHeader);
		Button btnBack = (Button) findViewById(R.id.btnBackHeader);

		imageHeader.setVisibility(View.GONE);
		btnBack.setVisibility(View.VISIBLE);

		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		((LinearLayout) findViewById(R.id.headerSplit)).setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.titleHeader);
		title.setVisibility(View.VISIBLE);
		title.setText("Select Country");

		((LinearLayout) findViewById(R.id.rightHeader)).setVisibility(View.INVISIBLE);


		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new AdapterListCountries(this);
		listView.setAdapter(adapter);

		Resources resources = getResources();
		InputStream is = resources.openRawResource(R.raw.country_list);
		// Gson parses the raw resource straight into an array; the reader is closed afterward, and
		// a failure to close is only logged.
		JsonReader reader = new JsonReader(new InputStreamReader(is));
		countries = Statics.gson.fromJson(reader, ModelCountry[].class);
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		adapter.addAll(countries);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ModelCountry country = (ModelCountry) parent.getItemAtPosition(position);
				onCountrySelected(country);
			}
		});
		
		EditText textSearch = (EditText) findViewById(R.id.textsearch);
		textSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Trimmed, so text made only of spaces counts as empty and restores the full list.
				String search = s.toString().trim();
				
				if(search.length() == 0) {
					
					adapter.clear();
					adapter.addAll(countries);
				}
				else {
					List<ModelCountry> searchCountry = new ArrayList<ModelCountry>();
					// Quoting makes the typed text literal, and a leading ^ with find() tests a
					// case-insensitive prefix: "ge" matches "Germany" but not "Niger".
					Pattern pattern = Pattern.compile("^" + Pattern.quote(search), Pattern.CASE_INSENSITIVE);
					
					for(ModelCountry country : countries) {
						if(pattern.matcher(country.name).find()) {
							searchCountry.add(country);
						}
					}
					adapter.clear();
					adapter.addAll(searchCountry);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void onCountrySelected(final ModelCountry country) {
		
		if(mode == MODE_SELECT){
			// Returns the launching intent itself, with the country added, as the result data.
			Intent intent = getIntent();
			intent.putExtra("country", Statics.gson.toJson(country));
			setResult(Activity.RESULT_OK, intent);
			finish();
			
		}
		else if(mode == MODE_REGISTER){
			String countryCode = country.code;
			
			final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");
			
			ShymapClient.getApiService().setCountry(countryCode, new ShymapCallback<Object>() {
				@Override
				public void onSuccess(Object obj, Response response) {
					progress.dismiss();
					// Updates the cached user and stores it before leaving, so the next screen
					// sees the new country.
					ShymapClient.getUser().country = country;
					ShymapClient.getInstance().storeUser(ActivitySelectCountry.this);
					gotoDashboard();
				}

				@Override
				public void onFailure(ShymapError error) {
					progress.dismiss();
					// On failure the error is shown and the dashboard still opens once the alert
					// is dismissed, so registration never stays stuck on this screen.
					AlertDialog alert = UtilDialog.showAlert(ActivitySelectCountry.this, "Error", "Cannot set country: " + error.message);
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							gotoDashboard();
						}
					});
				}
			});
			
		}
		
	}
	
	private void gotoDashboard(){
		Intent intent = new Intent(this, ActivityDashboard.class);
		// NEW_TASK with CLEAR_TASK drops every activity in the task, this one included, so back
		// cannot return to country selection.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
}
