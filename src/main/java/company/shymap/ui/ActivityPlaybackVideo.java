/*
 * Plays the video named by the uri extra in a VideoView with an attached MediaController. Request
 * headers that ShymapClient.addRequestHeader produces are gathered into a map and handed to
 * setVideoURI through reflection. Playback starts once the player reports that it is prepared. If
 * the reflective call fails, an error alert is shown and dismissing it closes the screen.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import company.shymap.R;
import company.shymap.service.ShymapClient;
import company.shymap.utils.UtilDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ActivityPlaybackVideo extends BaseActivity {
	String uriString;
	View containerProgressBar;
	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uriString = getIntent().getExtras().getString("uri");

		setContentView(R.layout.activity_playback_video);
		containerProgressBar = findViewById(R.id.containerProgressBar);
		videoView = (VideoView) findViewById(R.id.videoView);

		MediaController mc = new MediaController(this);
		mc.setAnchorView(videoView);
		mc.setMediaPlayer(videoView);
		videoView.setMediaController(mc);

		Uri uri = Uri.parse(uriString);

		// ShymapClient writes its headers through the proxy callback, which copies each key and
		// value into this map; a repeated key keeps the last value put.
		final Map<String, String> headers = new HashMap<String, String>();
		ShymapClient.getInstance().addRequestHeader(
				new ShymapClient.HeaderSetterProxy() {
					@Override
					public void addHeader(String key, String value) {
						headers.put(key, value);
					}
				});

		// setVideoURI(Uri, Map) is invoked reflectively to pass the request headers
		try {
			Method method = videoView.getClass().getMethod(
					"setVideoURI", new Class[] { Uri.class, Map.class });
			method.invoke(videoView, uri, headers);
		} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
			// Any failure to find or call the two-argument setVideoURI ends the screen, because
			// the alert's dismiss listener calls finish.
			e1.printStackTrace();
			AlertDialog alert = UtilDialog.showAlert(this, "Error", "Cannot play video: " + e1.getMessage());
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The progress view stays visible until preparation finishes. Then playback starts
				// without waiting for input from the controller.
				containerProgressBar.setVisibility(View.GONE);
				videoView.start();
			}
		});
	}
}
