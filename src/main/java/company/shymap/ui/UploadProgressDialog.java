/*
 * Shows upload progress as a number with a Cancel button that asks for confirmation before
 * cancelling. Wrapper chooses which dialog to show. If its UploadProgressProxy is not listening,
 * it shows a plain "Please wait" progress dialog. Otherwise it shows this dialog, fed by a
 * progress listener on the proxy, and a confirmed cancel stops the upload through the proxy.
 * Progress callbacks are posted to the main looper before they touch the views.
 */
package company.shymap.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.service.ShymapUploadService;
import company.shymap.utils.CountingFileRequestBody;
import company.shymap.utils.UtilDialog;

public class UploadProgressDialog extends ProgressDialog {

    private ProgressBar progressBar;
    private TextView textPercent;
    private View buttonCancel;

    public UploadProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_progress_dialog);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        textPercent = (TextView) findViewById(R.id.textPercent);
        buttonCancel = findViewById(R.id.buttonCancel);
        // The views must be found first, because setProgress writes to them; this starts both at
        // 0.
        setProgress(0);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Left empty so the back key does nothing; the Cancel button is the only way to cancel from
     * the dialog itself.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Shows a yes/no alert instead of cancelling at once. Only the positive button calls the base
     * cancel, which fires the cancel listener set by Wrapper.
     */
    @Override
    public void cancel() {
        UtilDialog.showAlertYesNo(getContext(),
                "Warning",
                "Are you sure you want to cancel?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            UploadProgressDialog.super.cancel();
                    }
                });
    }

    /**
     * Writes to views that exist only after onCreate, so it must not be called before then. The
     * text shows the bare number with no percent sign.
     */
    @Override
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        textPercent.setText(Integer.toString(progress));
    }

    public static class Wrapper {

        private ShymapUploadService.UploadProgressProxy progressProxy;
        private Context context;

        public Wrapper(Context context) {
            this.context = context;
            progressProxy = new ShymapUploadService.UploadProgressProxy();
        }

        public ShymapUploadService.UploadProgressProxy getProgressProxy() {
            return progressProxy;
        }

        private ProgressDialog progressDialog;

        public void show() {

            // progressProxy is assigned in the constructor and never reset, so the null test does
            // not hold here and the choice rests on isListening.
            if (progressProxy == null || progressProxy.isListening == false) {
                progressDialog = UtilDialog.showProgress(context, "", "Please wait");
            }
            else {
                final UploadProgressDialog dialog = new UploadProgressDialog(context);
                progressProxy.setProgressListener(new CountingFileRequestBody.ProgressListener() {
                    @Override
                    public void transferred(final long num, long total) {
                        // Multiplying before dividing keeps whole-percent precision in long
                        // arithmetic; for example, 512 of 2048 bytes gives 51200/2048 = 25.
                        final int progress = (int)(num * 100/ total);
                        Log.d("UtilDialog", "upload progress " + progress + " " +  num + "/" +  total);
                        // transferred may be called off the main thread, so the view update is
                        // posted to the main looper.
                        Handler handler = new Handler(context.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setProgress(progress);
                            }
                        });
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Runs only after the user confirms in cancel above.
                        progressProxy.cancelUpload();
                    }
                });
                dialog.show();
                // Stored so dismiss closes whichever dialog show created; dismiss does nothing if
                // show was never called.
                progressDialog = dialog;
            }
        }

        public void dismiss() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
