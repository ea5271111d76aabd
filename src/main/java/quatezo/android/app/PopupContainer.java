/*
 * Shows a screen as a dialog by filling an empty FrameLayout with a child fragment chosen by the
 * popupType argument. Type 8 builds a ContactsSelectFragment flagged as popup and chat, with
 * isGroupChat passed on; any other type leaves the dialog empty. The static sCurrent lets
 * dismissPopup close the popup on screen from anywhere.
 */
package quatezo.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import quatezo.android.contacts.ContactsSelectFragment;

/**
 * Dialog that shows a screen as a popup on tablets, where phones open a HelperActivity. Argument
 * "popupType" picks the screen: 8 = contact picker for a new chat ("isGroupChat" passed on).
 * Only one popup is shown at a time.
 */
public class PopupContainer extends DialogFragment {
    private static final String LOG_TAG = PopupContainer.class.getSimpleName();
    public static final int POPUP_CHAT_ADD = 8;

    /**
     * Set when the view is created, and cleared by dismissPopup or by this popup's own
     * onDestroyView.
     */
    private static PopupContainer sCurrent;

    public static void dismissPopup() {
        if (sCurrent != null) {
            ClientLog.d(LOG_TAG, "dismissPopup");
            // Allowing state loss lets the popup close even after the activity state was saved.
            sCurrent.dismissAllowingStateLoss();
            sCurrent = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sCurrent = this;
        FrameLayout layout = new FrameLayout(inflater.getContext());
        // The generated id is the container id the child fragment transaction needs.
        layout.setId(View.generateViewId());
        // On recreation the child fragment manager restores the content itself; adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            // Missing arguments give popupType -1, so no content is added.
            Fragment content = createContent(getArguments() == null ? new Bundle() : getArguments());
            if (content != null) {
                getChildFragmentManager().beginTransaction().add(layout.getId(), content).commit();
            }
        }
        return layout;
    }

    private Fragment createContent(Bundle args) {
        int popupType = args.getInt("popupType", -1);
        ClientLog.i(LOG_TAG, "popupType=" + popupType);
        if (popupType == POPUP_CHAT_ADD) {
            Bundle contentArgs = new Bundle();
            contentArgs.putBoolean(ContactsSelectFragment.ARG_IS_POPUP, true);
            contentArgs.putBoolean(ContactsSelectFragment.ARG_IS_CHAT, true);
            contentArgs.putBoolean(ContactsSelectFragment.ARG_IS_GROUPCHAT, args.getBoolean("isGroupChat", false));
            ContactsSelectFragment fragment = new ContactsSelectFragment();
            fragment.setArguments(contentArgs);
            return fragment;
        }
        ClientLog.e(LOG_TAG, "unknown popupType " + popupType);
        return null;
    }

    @Override
    public void onDestroyView() {
        // Cleared only if this is still the current popup, so a newer popup stays reachable by
        // dismissPopup.
        if (sCurrent == this) {
            sCurrent = null;
        }
        super.onDestroyView();
    }
}
