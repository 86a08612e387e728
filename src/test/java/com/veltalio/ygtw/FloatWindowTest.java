/*
 * Checks the account window's side menu after a guest login, reusing FloatBallTest's login and tap
 * helpers with this class's host. pick imitates a row tap by building that row's view from the
 * adapter and passing it to performItemClick, then pumps 300 ms so the fragment switch has
 * happened before the next check. titles reads each row's title the same way, by resolving a title
 * id name and reading the text in each built row. webUrl asks the web fragment's WebView shadow
 * for the last URL it was told to load. The menu lists Account first, then the init data's items,
 * then More, and the More grid repeats only the init data's items.
 */
package com.veltalio.ygtw;

import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.api.RSFunctionViewType;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tapping the ball opens the account window; its side menu comes from the init data's float items. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    private void pick(String listId, int position) {
        AbsListView list = (AbsListView) host.find(listId);
        // performItemClick needs a row view; one is built from the adapter with no recycled view,
        // and the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.pump(300);
    }

    private static List<String> titles(AbsListView list, String titleId) {
        List<String> titles = new ArrayList<>();
        // The id name is resolved at run time against the list's own package.
        int id = list.getResources().getIdentifier(titleId, "id", list.getContext().getPackageName());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return titles;
    }

    private String webUrl() {
        return shadowOf((WebView) host.find("rs_fw_wv_fragment_web")).getLastLoadedUrl();
    }

    @Test
    public void ballOpensTheWindowWhoseMenuItemsOpenTheirPages() throws Exception {
        FloatBallTest.loginAsGuest(host);
        FloatBallTest.openWindow(host);
        assertTrue(host.await(() -> host.screen().equals("RSFloatWindowActivity/BindAccountFragment")));

        // Account, the init data's gift, service and custom items, and More
        assertEquals(Arrays.asList("Account", "Gift", "Customer Service", "Community", "More"),
                titles((AbsListView) host.find("rs_lv_fw_menu"), "rs_fl_iv_menu_title"));

        // Row 1 is Gift, which opens the web fragment on the gift page.
        pick("rs_lv_fw_menu", 1);
        assertEquals("RSFloatWindowActivity/WebFragment", host.screen());
        assertEquals("http://127.0.0.1:18088/web/gift", webUrl());

        // Row 4 is More; in its grid, position 2 is Community, which loads the community page in
        // the web fragment.
        pick("rs_lv_fw_menu", 4);
        assertEquals("RSFloatWindowActivity/MoreFragment", host.screen());
        assertEquals(Arrays.asList("Gift", "Customer Service", "Community"),
                titles((AbsListView) host.find("rs_fw_gv_fragment_more_items"), "rs_fw_tv_more_item_title"));
        pick("rs_fw_gv_fragment_more_items", 2);
        assertEquals("http://127.0.0.1:18088/web/community", webUrl());

        pick("rs_lv_fw_menu", 0);
        assertEquals("RSFloatWindowActivity/BindAccountFragment", host.screen());
        // The shrink button closes the window, so the game is back on top with the expanded ball.
        assertTrue(host.tap("rs_ibtn_fw_shrink"));
        assertTrue(host.screen().startsWith("AppActivity"));
        assertNotNull(host.find("rs_fl_logo_btn"));

        // opened on More, the window still opens the account page from its first row
        CoreSdkManager.getInstance().showFunctionView(RSFunctionViewType.RSFunctionTypeMore);
        // Only the activity is checked here, since the window opened this way starts on its More
        // page rather than on the account page.
        assertTrue(host.await(() -> host.screen().startsWith("RSFloatWindowActivity")));
        pick("rs_lv_fw_menu", 0);
        assertEquals("RSFloatWindowActivity/BindAccountFragment", host.screen());
    }
}
