package company.shymap.uihelper;

import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelRecordedlocation;

/**
 * Helper class to update views for history location point
 */
public class HistoryPointHelper {

	/**
	 * Update the views for the history point, either a stay point (type 1) or a move point (type 0)
	 * 
	 * @param imagePoint
	 * @param textNumber
	 * @param record
	 */
	public static void setHistoryPoint(ImageView imagePoint, TextView textNumber, ModelRecordedlocation record) {
		// Only types 1 and 0 are handled. Any other type leaves both views untouched, so a
		// recycled row keeps the previous record's number and icon.
		if( record.type == 1 ){
			
			// Only stay points show their number. A stay linked to a user place uses the place
			// icon whether or not it is the newest.
			textNumber.setText(Integer.toString(record.number));
			
			if( record.userplace != null ){
				imagePoint.setImageResource(R.drawable.shape_circle_history_stay_place);
			} else {
				if( record.isNewest ){
					imagePoint.setImageResource(R.drawable.shape_circle_history_stay_new);
				} else {
					imagePoint.setImageResource(R.drawable.shape_circle_history_stay);
				}	
			}

		} else if( record.type == 0 ){
			
			// Cleared so a recycled view does not keep the number of a stay point shown earlier.
			textNumber.setText("");

			if( record.isNewest ){
				imagePoint.setImageResource(R.drawable.shape_circle_history_move_new);
			} else {
				imagePoint.setImageResource(R.drawable.shape_circle_history_move);
			}	

		}
	}
}
