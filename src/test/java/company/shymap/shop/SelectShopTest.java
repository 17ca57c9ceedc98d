/*
 * Covers shop picking and shop content inside a chat: suggesting a shop from the picker, searching
 * and the favourites filter in that picker, and a menu card received in a chat. chatFrom sets up
 * both users and a first message from the friend, then opens that thread from the dashboard.
 * pickerFromChat builds on chatFrom and stores the chat in the chat field so the picked shop can
 * be returned into it. The friend's credentials stay in friend so messages can be read back as the
 * receiver.
 */
package company.shymap.shop;

import android.widget.EditText;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import company.shymap.R;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivitySelectShop;
import company.shymap.ui.ActivityZoomMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SelectShopTest extends ShopJobs {

    private String friend;

    /** A chat opened from the dashboard's chat list after a friend wrote (message: the query of its send). */
    private ActivityChatFriend chatFrom(String phone, String message, String shown) throws Exception {
        fix(-6.176, 106.824);
        // The friend's number differs only in its prefix: +6281200000041 gives +6281300000041, so
        // both users can be registered in one test.
        friend = registerUser(phone.replace("+62812", "+62813"), "Eko");
        token = registerUser(phone, "Dina");
        long me = signIn(token).id;
        // The message query is appended unchanged, either as type=0 with text or as type=2 with a
        // menu reference.
        call(friend, "POST", "/v/3/user/message?userid=" + me + "&" + message);
        ActivityDashboard dash = startSignedIn().get();
        ListView threads = (ListView) dash.findViewById(R.id.listView);
        waitFor(() -> shows(threads, shown));
        // Opens the first thread row once the friend's message is shown.
        threads.performItemClick(threads.getChildAt(0), 0, 0);
        return next(ActivityChatFriend.class);
    }

    /** The chat's suggest-a-shop picker. */
    private ActivitySelectShop pickerFromChat(String phone) throws Exception {
        chat = chatFrom(phone, "type=0&text=where%20to", "where to");
        chat.findViewById(R.id.suggestPlaceChatFriend).performClick();
        ActivitySelectShop select = next(ActivitySelectShop.class);
        waitFor(() -> select.findViewById(R.id.listShopItem) != null
                && ((ListView) select.findViewById(R.id.listShopItem)).getAdapter().getCount() == 20);
        return select;
    }

    private ActivityChatFriend chat;

    /** J4: a shop picked from the list goes back to the chat and, confirmed, reaches the friend as a shop link. */
    @Test
    public void suggestShopInChat() throws Exception {
        ActivitySelectShop select = pickerFromChat("+6281200000041");
        ListView list = (ListView) select.findViewById(R.id.listShopItem);
        assertEquals("Kopi Monas", name(list, 0));
        tapRow(list, 0);
        assertTrue(select.isFinishing());
        returnResult(select, chat);
        // Returning the shop opens a confirm dialog, and pressing yes sends the shop as a message
        // with a link.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesCenterIconDialog).performClick();
        runServices();
        waitFor(() -> {
            // Read as the friend, the thread must hold a link to the vendors table with id 1, the
            // Kopi Monas row tapped above.
            return call(friend, "GET", "/v/3/user/thread/message?user_id=" + myId() + "&offset=0&limit=20").toString()
                    .contains("\"messagelinks_reftable\":\"vendors\",\"messagelinks_refid\":1,");
        });
    }

    /** J2, J3: search by name and its clearing; the favourites filter lands empty, then lists the favourite. */
    @Test
    public void searchAndFavouritesFilter() throws Exception {
        ActivitySelectShop select = pickerFromChat("+6281200000042");
        ListView list = (ListView) select.findViewById(R.id.listShopItem);
        EditText search = (EditText) select.findViewById(R.id.boxsearch).findViewById(R.id.textsearch);
        search.setText("sate");
        // The search runs on the keyboard's search action, while emptying the box alone brings
        // back the 20 rows.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter().getCount() == 1 && "Warung Sate Sabang".equals(name(list, 0)));
        search.setText("");
        waitFor(() -> list.getAdapter().getCount() == 20);

        select.findViewById(R.id.buttonFilterFavorite).performClick();
        waitFor(() -> select.findViewById(R.id.containerLanding).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        // The favourite is added directly on the server. Switching to All and back to Favourite is
        // what reloads the filter.
        call(token, "POST", "/v/3/vendor/addFavorite?vendorid=3");
        select.findViewById(R.id.buttonFilterAll).performClick();
        waitFor(() -> list.getAdapter().getCount() == 20);
        select.findViewById(R.id.buttonFilterFavorite).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1 && "Bakmi Gajah Mada".equals(name(list, 0)));
        // With a row shown, the empty landing view is hidden again.
        assertEquals(View.GONE, select.findViewById(R.id.containerLanding).getVisibility());
    }

    /** J16, J23: a menu card in a chat opens the shop's menus at that menu, loaded from the server. */
    @Test
    public void menuCardInChat() throws Exception {
        ActivityChatFriend chat = chatFrom("+6281200000043", "type=2&reftable=vendormenus&refid=402", "Eko");
        // A one-element array lets the lambda keep the card view it found.
        View[] card = new View[1];
        waitFor(() -> (card[0] = chat.findViewById(R.id.menuShop)) != null && card[0].isShown());
        assertTrue(shows(chat.findViewById(R.id.list_view), "Roti Cikini"));
        card[0].performClick();
        ActivityZoomMenu zoom = next(ActivityZoomMenu.class);
        ViewPager pager = (ViewPager) zoom.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        // The pager holds three menus and opens at the second, the one the card refers to.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shows(zoom.findViewById(R.id.containerHeader), "Roti Cikini"));
    }
}
