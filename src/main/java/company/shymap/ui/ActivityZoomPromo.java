/*
 * Shows one vendor promotion on a full screen: the vendor header, the promo text, a like and
 * comment bar, an optional photo with a download button, and a suggest button that sends the promo
 * as a link. Opening the screen logs a view of the promo on the server, and the result of that
 * call is ignored. Going back returns the promo to the caller as JSON.
 */
package company.shymap.ui;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelPromo;
import company.shymap.model.ModelVendor;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.uihelper.ViewLikeCommentBarHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilImage;

import retrofit.client.Response;

public class ActivityZoomPromo extends BaseActivity {
    private ModelPromo promo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();

        promo = Statics.gson.fromJson(b.getString("promo"), ModelPromo.class);

        setContentView(R.layout.activity_zoom_promo);

        View rootView = findViewById(android.R.id.content);
        ImageView imageShop = (ImageView) findViewById(R.id.zoomShopIcon);
        TextView textShopName = (TextView) findViewById(R.id.zoomShopName);
        TextView textShopDate = (TextView) findViewById(R.id.zoomShopDate);
        TextView textUserTime = (TextView) findViewById(R.id.zoomUserTime);
        ImageView buttonSuggest = (ImageView) findViewById(R.id.btnSendZoomShopTimeline);
        View buttonDownload = findViewById(R.id.buttonDownload);

        TextView textPromo = (TextView) findViewById(R.id.textPromo);
        final ImageView imagePromo = (ImageView) findViewById(R.id.imageShopProduct);

        // The bar's views are looked up under the content root, then filled from the promo.
        ViewLikeCommentBarHelper.Holder holderLikeComment = new ViewLikeCommentBarHelper.Holder();
        ViewLikeCommentBarHelper.assignViewHolder(this, rootView, holderLikeComment);
        ViewLikeCommentBarHelper.setViewContent(this, holderLikeComment, promo);

        ModelVendor vendor = promo.vendor;
        UtilImage.setImageWithPlaceholder(this, imageShop, vendor.vendors_photo, R.drawable.placeholder_shop);
        textShopName.setText(vendor.vendors_name);
        textPromo.setText(promo.promos_text);

        // Only the first promo file is shown and downloaded.
        if (promo.hasPhoto()){
            // The load waits for layout so fit() has a measured size, and the listener removes
            // itself so the image loads once.
            imagePromo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Statics.picasso.load(promo.file[0].promofiles_url)
                            .placeholder(R.drawable.placeholder_timeline)
                            .fit().centerInside().into(imagePromo);
                    imagePromo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            // Visibility is set in both branches, so the button depends only on whether the promo
            // has a photo.
            buttonDownload.setVisibility(View.VISIBLE);
            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(promo.file[0].promofiles_url));
                    String filename = "WhoMove-Promo-Image.jpg";
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    UtilActivityDispatcher.downloadFile(ActivityZoomPromo.this, request);
                }
            });
        } else {
            imagePromo.setVisibility(View.GONE);
            buttonDownload.setVisibility(View.GONE);
        }

        buttonSuggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suggestion carries a link built from the whole promo.
                ModelMessagelink link = new ModelMessagelink(promo);
                UtilActivityDispatcher.sendSuggestion(ActivityZoomPromo.this, link);
            }
        });

        // Both callbacks are empty, so a failed log call changes nothing on screen.
        ShymapClient.getApiService().logPromoSee(promo.id, new ShymapCallback<Object>() {
            @Override
            public void onSuccess(Object o, Response response) {
            }

            @Override
            public void onFailure(ShymapError shymapError) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The timeline skips its reload on RESULT_CANCELED and takes the promo back from here.
        setResult(RESULT_CANCELED, new Intent().putExtra("promo", Statics.gson.toJson(promo)));
        // setResult must come before super.onBackPressed, which finishes the activity and delivers
        // the result set at that moment.
        super.onBackPressed();
    }
}
