/*
 * Classifies a touch gesture on a view as a left, right, up or down swipe by comparing the current
 * pointer position with where it went down, measured in dp. The result is read through
 * swipeDetected and getAction. Because onTouch returns false, the view's own touch handling still
 * runs.
 */
package company.shymap.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {
	@SuppressWarnings("unused")
	private static final String logTag = "SwipeDetector";
	
	private static final int HORIZONTAL_MIN_DISTANCE = 40;
    private static final int VERTICAL_MIN_DISTANCE = 80;

    public static enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    private float densityRatio;
    private float downX, downY, upX, upY;
    
    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }
    
    public SwipeDetector() {
    	DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();    	
    	// DENSITY_DEFAULT is 160, so on a 320 dpi screen the ratio is 2 and a 100 px move counts
    	// as 50 dp, past the 40 dp horizontal threshold.
    	densityRatio = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }
    
    private float px2dp(float px) {
    	return px / densityRatio;
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN: {
	            downX = event.getX();
	            downY = event.getY();
	            mSwipeDetected = Action.None;
	            break;
	        }
	        // The gesture is reclassified on every move, so the last move before release decides.
	        // Nothing resets it on ACTION_UP, so the result holds until the next ACTION_DOWN.
	        case MotionEvent.ACTION_MOVE: {
	            upX = event.getX();
	            upY = event.getY();

	            // Deltas are start minus current, so a negative deltaX means the finger moved
	            // right (LR) and a negative deltaY means it moved down (TB). Horizontal wins
	            // whenever it passes its threshold; vertical is checked only otherwise.
	            float deltaX = px2dp(downX - upX);
	            float deltaY = px2dp(downY - upY);
	            
	            // horizontal swipe detection
	            if (Math.abs(deltaX) > HORIZONTAL_MIN_DISTANCE) {
	                // left or right
	                if (deltaX < 0) { mSwipeDetected = Action.LR; break; }
	                if (deltaX > 0) { mSwipeDetected = Action.RL; break; }
	            }
	            // vertical swipe detection
	            else if (Math.abs(deltaY) > VERTICAL_MIN_DISTANCE) {
	                // top or down
	                if (deltaY < 0) { mSwipeDetected = Action.TB; break; }
	                if (deltaY > 0) { mSwipeDetected = Action.BT; break; }
	            }
	            
	            
	            break;
	        }
		}
		
		return false;
	}
}
