/*
 * Shows one photo at full size under a small icon and a name, and offers to download the big
 * photo. The intent extras pick the source, checked in this order: a chat attachment with its
 * user, a user, a vendor, a group, or plain name and photo strings. An attachment with an API URL
 * loads through an authenticated Picasso, and one without it loads from a local file path. Every
 * other source loads by URL through the shared Picasso. The load mode set in onCreate decides how
 * the big image is requested and whether the download carries the client's headers.
 */
package company.shymap.ui;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessagefile;
import company.shymap.model.ModelUser;
import company.shymap.model.ModelVendor;
import company.shymap.service.ShymapClient;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilImage;

import java.io.File;

public class ActivityZoomProfpic extends BaseActivity{
    private String name, smallPhoto, bigPhoto;
    private int smallPlaceholder, bigPlaceholder;
    private Picasso picasso;
    private Holder holder;
    /**
     * MODE_URL unless a chat attachment sets MODE_API or MODE_LOCAL.
     */
    private LoadMode loadMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        loadMode = LoadMode.MODE_URL;

        if (b.containsKey("messagefile")){
            ModelMessagefile file = Statics.gson.fromJson(b.getString("messagefile"), ModelMessagefile.class);
            ModelUser user = Statics.gson.fromJson(b.getString("user"), ModelUser.class);

            // For an attachment, the small icon and the name come from the "user" extra, while the
            // big image is the file itself.
            name = user.users_oauth_name;
            smallPhoto = user.users_oauth_photo;

            if (file.messagefiles_apiurl != null) {
                bigPhoto = file.messagefiles_apiurl;
                loadMode = LoadMode.MODE_API;
            }
            else {
                bigPhoto = file.filePath;
                loadMode = LoadMode.MODE_LOCAL;
            }

            smallPlaceholder = R.drawable.placeholder_user;
            bigPlaceholder = R.drawable.placeholder_image;
        } else if (b.containsKey("user")){
            ModelUser user = Statics.gson.fromJson(b.getString("user"), ModelUser.class);

            name = user.users_oauth_name;
            // For a user, a vendor or a group, one photo serves both the icon and the big image.
            smallPhoto = bigPhoto = user.users_oauth_photo;
            smallPlaceholder = R.drawable.placeholder_user;
            bigPlaceholder = R.drawable.placeholder_user;
        } else if (b.containsKey("vendor")){
            ModelVendor vendor = Statics.gson.fromJson(b.getString("vendor"), ModelVendor.class);

            name = vendor.vendors_name;
            smallPhoto = bigPhoto = vendor.vendors_photo;
            smallPlaceholder = R.drawable.placeholder_shop;
            bigPlaceholder = R.drawable.placeholder_shop;
        } else if (b.containsKey("group")){
            ModelGroup group = Statics.gson.fromJson(b.getString("group"), ModelGroup.class);

            name = group.name;
            smallPhoto = bigPhoto = group.groups_photo;
            smallPlaceholder = R.drawable.placeholder_group;
            bigPlaceholder = R.drawable.placeholder_group;
        } else {
            // Fallback: the extras are read as given, and any missing one is null.
            name = b.getString("name");
            smallPhoto = b.getString("smallPhoto");
            bigPhoto = b.getString("bigPhoto");
            smallPlaceholder = R.drawable.placeholder_user;
            bigPlaceholder = R.drawable.placeholder_user;
        }

        // API files need the authenticated Picasso instance
        if (loadMode == LoadMode.MODE_API){
            picasso = ShymapClient.getInstance().getApiPicasso(this);
        } else {
            picasso = Statics.picasso;
        }

        setContentView(R.layout.activity_zoom_profpic);

        holder = new Holder();
        holder.imageSmall = (ImageView) findViewById(R.id.zoomIcon);
        holder.textName = (TextView) findViewById(R.id.zoomName);
        holder.imageBig = (ImageView) findViewById(R.id.zoomImage);
        holder.buttonDownload = findViewById(R.id.buttonDownload);

        setViewContent(holder);
    }

    private void setViewContent(final Holder holder) {
        UtilImage.setImageWithPlaceholder(this, holder.imageSmall, smallPhoto, smallPlaceholder);
        holder.textName.setText(name);

        // A null or empty big photo sends no request, and imageBig keeps what the layout gives it.
        if (bigPhoto != null && bigPhoto.length() > 0) {
            // The load waits for the first layout so fit() has the view's final size. The listener
            // removes itself, so the image is requested once.
            holder.imageBig.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RequestCreator creator;
                    if (loadMode != LoadMode.MODE_LOCAL) {
                        creator = picasso.load(bigPhoto);
                    } else {
                        // A local file is neither read from nor written to Picasso's memory cache.
                        creator = picasso.load(new File(bigPhoto))
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                    }
                    creator.placeholder(bigPlaceholder)
                            .fit().centerInside().into(holder.imageBig);
                    holder.imageBig.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }

        // The download manager takes web addresses only: a file on this device has nothing to
        // download.
        if (loadMode == LoadMode.MODE_LOCAL) {
            // The button is hidden, but its listener below is still attached.
            holder.buttonDownload.setVisibility(View.GONE);
        }

        holder.buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every download is saved under the same fixed file name in the public Downloads
                // folder.
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(bigPhoto));
                String filename = "WhoMove-Image.jpg";
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                if (loadMode == LoadMode.MODE_API) {
                     // DownloadManager makes its own request, so for API files the client copies
                     // its headers onto it through this proxy.
                     ShymapClient.getInstance().addRequestHeader(new ShymapClient.HeaderSetterProxy() {
                         @Override
                         public void addHeader(String name, String value) {
                             request.addRequestHeader(name, value);
                         }
                     });
                }
                UtilActivityDispatcher.downloadFile(ActivityZoomProfpic.this, request);

            }
        });
    }
    /**
     * Holds the four views looked up once in onCreate.
     */
    static class Holder {
        public ImageView imageSmall , imageBig;
        public TextView textName;
        public View buttonDownload;
    }

    enum LoadMode {
        MODE_URL, MODE_API, MODE_LOCAL
    }
}
