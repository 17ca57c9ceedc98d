/*
 * Shows a feedback form inside the shared activity_main shell and sends what the user types to the
 * Shymap API. onCreate inflates the form into containerContent and sets up the shared header with
 * a back button and a "Feedback" title, hiding the header's other parts. It fills the name and
 * photo from ShymapClient.getUser(). The submit handler checks the trimmed email, subject and
 * content, then calls sendFeedback behind a progress dialog. On success the form panel is swapped
 * for the done panel; on failure the form stays and the server's error message is shown.
 */
package company.shymap.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;

import retrofit.client.Response;

public class ActivityFeedback extends BaseActivity {

    private ImageView imageHeader, imageProfile;
    private EditText textEmail, textPhone, textSubject, textContent;
    public Button btnBack = null;
    public View btnSubmitFeedback = null;
    public TextView title;
    public TextView textName = null;
    private final String TYPE_KEY = "REQUEST_FEEDBACK_SHYMAP";
    /**
     * onCreate wires the submit button only while this is 0, and it starts at 0.
     */
    private int requestTypeValue = 0;
    /**
     * Two sibling panels in the inflated form: only a successful send hides containerForm and
     * shows containerDone.
     */
    private View containerForm, containerDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LinearLayout layoutFeedback = (LinearLayout) findViewById(R.id.containerContent);
        Bundle extras = getIntent().getExtras();
        // Passing attachToRoot as true adds the form as a child of containerContent, so the
        // activity-level findViewById calls below can reach its views.
        View view = getLayoutInflater().inflate(R.layout.activity_feedback_form, layoutFeedback, true);

        View header = findViewById(R.id.headerPage);
        imageHeader = (ImageView) findViewById(R.id.imageHeader);

        btnBack = (Button) findViewById(R.id.btnBackHeader);
        imageHeader.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Left margin of 20 (setMargins takes pixels) that is applied to the header title below.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout headerSplit = (LinearLayout) findViewById(R.id.headerSplit);
        headerSplit.setVisibility(View.GONE);

        title = (TextView) findViewById(R.id.titleHeader);
        title.setVisibility(View.VISIBLE);
        title.setText("Feedback");
        llp.setMargins(20, 0, 0, 0);
        title.setLayoutParams(llp);

        LinearLayout rightView = (LinearLayout) findViewById(R.id.rightHeader);
        rightView.setVisibility(View.INVISIBLE);

        containerForm = findViewById(R.id.containerForm);
        containerDone = findViewById(R.id.containerDone);

        // The result is dereferenced at once, so a signed-in user must exist before this activity
        // opens.
        final ModelUser user = ShymapClient.getUser();
        textName = (TextView) findViewById(R.id.textName);
        textName.setText(user.users_oauth_name);
        imageProfile = (ImageView) findViewById(R.id.userfeedback);
        UtilImage.setImageWithPlaceholder(this, imageProfile, user.users_oauth_photo, R.drawable.placeholder_user);
        textEmail = (EditText) findViewById(R.id.emailfeedback);
        textPhone = (EditText) findViewById(R.id.phonefeedback);
        textSubject = (EditText) findViewById(R.id.subjectfeedback);
        textContent = (EditText) findViewById(R.id.feedbackmessage);


        if (requestTypeValue == 0) {
            btnSubmitFeedback = findViewById(R.id.submitfeedback);
            btnSubmitFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each field is trimmed first, so a field holding only spaces, e.g. "   ", has
                    // length 0 and counts as empty.
                    String email = textEmail.getText().toString().trim();
                    String phone = textPhone.getText().toString().trim();
                    String subject = textSubject.getText().toString().trim();
                    String content = textContent.getText().toString().trim();
                    // Checked in order email, subject, content, and only the first empty one is
                    // reported; phone is never checked and may be sent empty.
                    if(email.length()==0){
                        UtilDialog.showAlert(ActivityFeedback.this, "", "Please enter your email");
                    }else if(subject.length()==0){
                        UtilDialog.showAlert(ActivityFeedback.this, "", "Please write a subject");
                    }else if(content.length()==0){
                        UtilDialog.showAlert(ActivityFeedback.this, "", "Please write your issues or problem");
                    }else {
                        // Kept final so both callbacks can dismiss it; every path through the
                        // callback closes it before changing the UI.
                        final ProgressDialog progress = UtilDialog.showProgress(ActivityFeedback.this, "", "Please wait");
                        ShymapClient.getApiService().sendFeedback(email,phone,subject,content, new ShymapCallback<Object>() {

                            @Override
                            public void onSuccess(Object res, Response response) {
                                progress.dismiss();
                                // The form is hidden rather than cleared, so a second send can
                                // only come from a new launch of the screen.
                                containerDone.setVisibility(View.VISIBLE);
                                containerForm.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFailure(ShymapError error) {
                                progress.dismiss();
                                // The form stays visible with the typed values, so the user can
                                // correct them and press submit again.
                                UtilDialog.showAlert(ActivityFeedback.this, "Error", error.message);
                            }
                        });
                    }
                }
            });
        }
    }
}
