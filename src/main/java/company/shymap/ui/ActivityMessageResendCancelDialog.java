package company.shymap.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelMessage;

/**
 * Offers resend or cancel for a message that failed to send. Returns RESULT_OK with the launch
 * intent ("message" kept) plus "response": 1 resend, 2 cancel. Back returns RESULT_CANCELED.
 */
public class ActivityMessageResendCancelDialog extends BaseActivity {

    public static final int RESPONSE_RESEND = 1;
    public static final int RESPONSE_CANCEL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.activity_message_resend_cancel_dialog);

        ModelMessage message = Statics.gson.fromJson(getIntent().getStringExtra("message"), ModelMessage.class);

        Button buttonResend = (Button) findViewById(R.id.buttonResend);
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        // An uploaded message whose file failed (TYPE_ATTACHMENT with a server id) only loses its upload.
        if (message != null && message.messages_type == ModelMessage.TYPE_ATTACHMENT && message.id > 0) {
            buttonCancel.setText("Cancel upload");
        }

        buttonResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResponse(RESPONSE_RESEND);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResponse(RESPONSE_CANCEL);
            }
        });
    }

    private void finishWithResponse(int response) {
        Intent intent = getIntent();
        intent.putExtra("response", response);
        setResult(RESULT_OK, intent);
        finish();
    }
}
