/*
 * Shows one vendor menu image, with buttons to suggest it in a message and to download it.
 * newInstance stores the menu and vendor as JSON, plus a position, in the fragment arguments.
 * onCreate parses them back, so the fields are set only after onCreate. The image is requested
 * once, after the first layout pass, and both buttons read the parsed menu.
 */
package company.shymap.ui;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelVendor;
import company.shymap.model.ModelVendormenu;
import company.shymap.utils.UtilActivityDispatcher;

public class FragmentZoomMenu extends BaseFragment {
    private ModelVendormenu menu;
    private ModelVendor vendor;
    /**
     * Index passed to newInstance and returned by getPosition.
     */
    int position;

    public static FragmentZoomMenu newInstance (ModelVendormenu menu, ModelVendor vendor, int position) {
        FragmentZoomMenu f = new FragmentZoomMenu();

        Bundle args = new Bundle();
        args.putString("menu", Statics.gson.toJson(menu));
        args.putString("vendor", Statics.gson.toJson(vendor));
        args.putInt("position", position);
        f.setArguments(args);

        return f;
    }

    /**
     * menu stays null until onCreate has parsed the arguments.
     */
    public long getMenuId() {
        return menu.id;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        menu = Statics.gson.fromJson(extras.getString("menu"), ModelVendormenu.class);
        vendor = Statics.gson.fromJson(extras.getString("vendor"), ModelVendor.class);
        position = extras.getInt("position");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_zoom_menu_fragment, container, false);

        final ImageView imageMenu;
        View buttonSuggest;
        View buttonDownload;

        imageMenu = (ImageView) v.findViewById(R.id.menuShop);
        buttonSuggest = v.findViewById(R.id.btnSendMenuZoom);
        buttonDownload = v.findViewById(R.id.buttonDownload);

        // fit() needs the view's measured size, so loading waits for the first global layout. The
        // listener then removes itself, so the image is loaded only once.
        imageMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Statics.picasso
                        .load(FragmentZoomMenu.this.menu.vendormenus_url)
                        .placeholder(R.drawable.placeholder_menu)
                        .fit()
                        .centerInside()
                        .into(imageMenu);

                imageMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        buttonSuggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suggestion carries both the menu and its vendor.
                ModelMessagelink messagelink = new ModelMessagelink(menu, vendor);
                UtilActivityDispatcher.sendSuggestion(getActivity(), messagelink);
            }
        });

        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The download uses the same menu URL that the image view displays.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(menu.vendormenus_url));
                // Every download is saved under this one fixed name in the public Downloads
                // folder.
                String filename = "WhoMove-Menu-Image.jpg";
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                UtilActivityDispatcher.downloadFile(getActivity(), request);
            }
        });

        return v;
    }
}
