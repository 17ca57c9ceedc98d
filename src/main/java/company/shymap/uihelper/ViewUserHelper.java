/*
 * Picks the online-status dot for a user: lime while the model's islogin flag is set, dark gray
 * otherwise.
 */
package company.shymap.uihelper;

import android.widget.ImageView;

import company.shymap.R;
import company.shymap.model.ModelUser;

public class ViewUserHelper {

  public static void setUserOnlineIcon(ImageView icon, ModelUser data) {
    if (data.islogin) {
      icon.setImageResource(R.drawable.shape_circle_lime);
    } else {
      icon.setImageResource(R.drawable.shape_circle_darkgray);
    }
  }

}
