/*
 * Lists the user's saved places, with a footer button that opens the add-place screen and a delete
 * action on each row that asks for a yes/no confirmation. The list is fetched again on every
 * resume, so a place added in the add-place screen appears when the user comes back. A delete
 * calls the server first. The row is removed from the adapter only after the server reports
 * success; on failure the row stays and the server's message is shown.
 */
package company.shymap.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import company.shymap.R;
import company.shymap.adapter.AdapterListUserplace;
import company.shymap.model.ModelUserplace;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.UtilDialog;

import retrofit.client.Response;

public class ActivityUserPlace extends BaseActivity{
    private View buttonBack;
    private ListView listView;

    private AdapterListUserplace adapter;
    private View buttonAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_place);

        buttonBack = findViewById(R.id.btnBackHeader);
        listView = (ListView)findViewById(R.id.listView);

        // The footer goes in before setAdapter further down, because older Android releases reject
        // a footer added after the adapter is set.
        View viewFooter = getLayoutInflater().inflate(R.layout.activity_user_place_view_add, null);
        listView.addFooterView(viewFooter);
        buttonAdd = viewFooter.findViewById(R.id.buttonAddPlace);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityUserPlace.this, ActivityAddPlace.class);
                startActivity(intent);
            }
        });
        adapter = new AdapterListUserplace(this, new AdapterListUserplace.Listener() {
            @Override
            public void OnClickDelete(final ModelUserplace userplace) {
                UtilDialog.showAlertYesNo(ActivityUserPlace.this, "", "Are you sure you want to delete this place?", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the delete; any other button just closes
                        // the dialog and leaves the row alone.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            final ProgressDialog progress = UtilDialog.showProgress(ActivityUserPlace.this, "", "Please wait");
                            ShymapClient.getApiService().deleteUserPlace(userplace.id, new ShymapCallback<Object>() {
                                @Override
                                public void onSuccess(Object o, Response response) {
                                    // The progress dialog is dismissed in both callbacks, so it
                                    // closes whether the request succeeds or fails.
                                    progress.dismiss();

                                    // Removing the row locally after success keeps the list in
                                    // step with the server without fetching it again.
                                    adapter.remove(userplace);
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onFailure(ShymapError shymapError) {
                                    progress.dismiss();
                                    UtilDialog.showAlert(ActivityUserPlace.this, "Error", shymapError.message);
                                }
                            });
                        }
                    }
                });
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs on the first resume right after onCreate, so the adapter built there
        // already exists when a response arrives. Clearing before addAll replaces the list instead
        // of appending a second copy. On failure the list shown keeps its previous content.
        ShymapClient.getApiService().getUserPlaces(new ShymapCallback<ModelUserplace[]>() {
            @Override
            public void onSuccess(ModelUserplace[] modelUserplaces, Response response) {
                adapter.clear();
                adapter.addAll(modelUserplaces);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(ShymapError shymapError) {

            }
        });
    }
}
