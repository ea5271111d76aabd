/*
 * Builds a checkable group of call-mode items in the given menu, one for each mode whose server
 * feature is available, and checks the current mode. Clicking an item stores that mode as the call
 * mode. It then starts the VoIP service for VoIP, or else stops the VoIP monitor and, for CTI,
 * starts the CSTA monitor. Last it asks the activity to rebuild its options menu so the check mark
 * follows the new mode.
 */
package quatezo.android.dialer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.voip.VoipUtility;

/**
 * Adds the call modes the server offers to the dialer menu, the current one checked; picking
 * one makes it the call mode.
 */
public class DeviceMenu {
    private static final String LOG_TAG = "DeviceMenu";
    private static final int GROUP_CALLMODE = 1;

    /**
     * MODES and FEATURES are parallel arrays: FEATURES[i] names the server feature that MODES[i]
     * needs, so both must keep the same length and order.
     */
    private static final int[] MODES = { UserInfo.CALLMODE_VOIP, UserInfo.CALLMODE_CALLBACK,
            UserInfo.CALLMODE_CALLTHROUGH, UserInfo.CALLMODE_CTI, UserInfo.CALLMODE_DIRECTCALL };
    // the server feature a mode needs; direct calls need none
    private static final String[] FEATURES = { "VOIP", "CALL_BACK", "CALL_THROUGH", "CTI", null };

    public DeviceMenu(Menu menu, LayoutInflater inflater) {
        final Context context = inflater.getContext();
        for (int i = 0; i < MODES.length; i++) {
            final int mode = MODES[i];
            // A mode whose feature the server lacks gets no item; for example, a server without
            // "CTI" leaves the CTI entry out.
            if (FEATURES[i] != null && !ServerInfo.isServerFeatureAvailable(FEATURES[i]))
                continue;
            // The order argument is the array index, so the items keep the MODES order even when
            // some are skipped; the item id is NONE, so only their listeners tell the items apart.
            MenuItem item = menu.add(GROUP_CALLMODE, Menu.NONE, i, UserInfo.getCallModeLocalizedString(mode));
            // The check mark is taken from the stored mode when the menu is built, and clicking
            // alone does not move it.
            item.setCheckable(true).setChecked(UserInfo.getCallMode() == mode);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    selectCallMode(context, mode);
                    return true;
                }
            });
        }
        // Making the group exclusive shows its items as a single choice.
        menu.setGroupCheckable(GROUP_CALLMODE, true, true);
    }

    private static void selectCallMode(Context context, int mode) {
        ClientLog.i(LOG_TAG, "call mode " + UserInfo.getCallMode() + " -> " + mode);
        UserInfo.setCallMode(mode);
        UserInfo.makePersistant();
        // Only VoIP mode starts the VoIP service; every other mode stops the VoIP monitor, and CTI
        // additionally starts the CSTA monitor.
        if (mode == UserInfo.CALLMODE_VOIP) {
            MobileClientApp.initVoipService();
        } else {
            VoipUtility.getVoipUtility().stopVoipMonitor();
            if (mode == UserInfo.CALLMODE_CTI)
                VoipUtility.getVoipUtility().startCSTAMonitor();
        }
        // Only an Activity context can rebuild its options menu; in any other context the shown
        // check mark stays as it was.
        if (context instanceof Activity)
            ((Activity) context).invalidateOptionsMenu();
    }
}
