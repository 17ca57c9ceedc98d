/*
 * Shows the promo detail screen: the detail layout is inflated into the content container of the
 * shared main layout, and the shared header is set to a back button and the title "Promo Detail",
 * with the logo image, split area and right-hand header hidden.
 */
package company.shymap.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.R;

public class ActivityShopPromoDetail extends BaseActivity {
    private final String TYPE_KEY = "REQUEST_DASHBOARD_SHYMAP";
    public Button btnBack = null;
    public TextView title = null;
    private ImageView imageHeader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        LinearLayout mainContainerContent = (LinearLayout) findViewById(R.id.containerContent);
        // Passing true attaches the inflated detail layout to the container, so the header views
        // found below come from the shared main layout.
        getLayoutInflater().inflate(R.layout.activity_shop_promo_detail, mainContainerContent, true);

        RelativeLayout mainPage = (RelativeLayout) findViewById(R.id.mainPage);
        mainPage.setBackgroundColor(getResources().getColor(R.color.shymapcolor_bg_white));

        View headerPage = findViewById(R.id.headerPage);
        imageHeader =(ImageView)findViewById(R.id.imageHeader);
        btnBack = (Button)findViewById(R.id.btnBackHeader);
        imageHeader.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);

        // The back button goes through onBackPressed, so it behaves like the system back key.
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout headerSplit = (LinearLayout) findViewById(R.id.headerSplit);
        headerSplit.setVisibility(View.GONE);

        title = (TextView)findViewById(R.id.titleHeader);
        title.setVisibility(View.VISIBLE);
        title.setText("Promo Detail");
        // Layout margins are in pixels, so this 30 pixel offset looks different across screen
        // densities.
        llp.setMargins(30, 0, 0, 0);
        title.setLayoutParams(llp);

        LinearLayout rightHeader = (LinearLayout) findViewById(R.id.rightHeader);
        // INVISIBLE rather than GONE keeps the right header's space, so the header layout stays
        // the same size.
        rightHeader.setVisibility(View.INVISIBLE);
    }
}
