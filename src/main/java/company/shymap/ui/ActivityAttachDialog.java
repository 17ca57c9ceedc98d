/*
 * A dialog screen that lets the user pick one of six attachment kinds and hands the choice back to
 * the screen that launched it. Each button stores a numeric code under ATTACH_TYPE_KEY in the
 * launching intent, sets RESULT_OK with that intent, and finishes. The caller reads the code in
 * its result handler. Closing the dialog without pressing a button sets no result, so the caller
 * then sees RESULT_CANCELED and no code.
 */
package company.shymap.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import company.shymap.R;

public class ActivityAttachDialog extends BaseActivity {
	private final String PAGE_KEY = "REQUEST_FROM_PAGE";
	private final String TYPE_KEY = "REQUEST_ATTACH_SOMETHING";
	private int requestTypeValue = 0;
	// Result values stored under ATTACH_TYPE_KEY
	public static final int ATTACH_TAKE_PICTURE	 		= 1;
	public static final int ATTACH_CHOOSE_PICTURE 		= 2;
	public static final int ATTACH_VOICE_NOTE 			= 3;
	public static final int ATTACH_CHOOSE_FILE 		= 4;
	public static final int ATTACH_TAKE_VIDEO 	= 5;
	public static final int ATTACH_CHOOSE_VIDEO 	= 6;
	/**
	 * This is a public extra key, so the launching screen can read the chosen code from the
	 * returned intent.
	 */
	public static final String ATTACH_TYPE_KEY = "REQUEST_ATTACH";

	/**
	 * These are plain Views rather than Buttons, so the layout may use any clickable view for each
	 * option.
	 */
	private View btnTakePicture , btnChoosePicture, btnVoiceNote, btnTakeFile, btnTakeVideo, btnChooseVideo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // (must be before
		// setContentView)
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// A transparent window background lets the layout draw its own panel instead of the
		// default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.activity_attach_dialog);
		btnTakePicture = findViewById(R.id.btnTakePicture);
		btnChoosePicture = findViewById(R.id.btnChoosePicture);
		btnVoiceNote = findViewById(R.id.btnVoiceNote);
		btnTakeFile = findViewById(R.id.btnTakeFile);
		btnTakeVideo = findViewById(R.id.btnTakeVideo);
		btnChooseVideo = findViewById(R.id.btnChooseVideo);
		
		btnTakePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent that started this screen is reused as the result, so any extras the
				// caller put in come back alongside the chosen code.
				Intent intent = getIntent();
				intent.putExtra(ATTACH_TYPE_KEY, ATTACH_TAKE_PICTURE);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btnChoosePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra(ATTACH_TYPE_KEY, ATTACH_CHOOSE_PICTURE);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btnVoiceNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra(ATTACH_TYPE_KEY, ATTACH_VOICE_NOTE);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btnTakeFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				// The view named btnTakeFile reports ATTACH_CHOOSE_FILE. There is no separate
				// "take file" code.
				intent.putExtra(ATTACH_TYPE_KEY, ATTACH_CHOOSE_FILE);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btnTakeVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra(ATTACH_TYPE_KEY, ATTACH_TAKE_VIDEO);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btnChooseVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra(ATTACH_TYPE_KEY, ATTACH_CHOOSE_VIDEO);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
