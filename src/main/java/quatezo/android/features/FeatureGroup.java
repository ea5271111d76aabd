/*
 * Shows whether the app is online and the sorted list of features the server offers. The state
 * lives in static fields, so it outlives the page; the server side reaches it through sPanel, the
 * FeatureInterface, possibly from any thread. Each change posts refreshShown to the main looper,
 * which redraws only the page currently registered in sShown; onCreateView registers a page and
 * onDestroyView unregisters it.
 */
package quatezo.android.features;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import quatezo.android.app.ClientLog;
import quatezo.android.app.FeatureInterface;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.necxtcom.R;

/**
 * The features page: whether the app is online, and the features the server offers. The panel
 * mode is kept for the whole app (FeatureInterface), the page shows it while it exists.
 */
public class FeatureGroup extends Fragment {
    private static final String LOG_TAG = FeatureGroup.class.getSimpleName();

    private static boolean sOnline = false;
    /**
     * Set when availabilities are cleared; switching to online resets it so features show again.
     */
    private static boolean sAvailabilitiesCleared = false;
    /**
     * At most one page receives updates: the one created last.
     */
    private static FeatureGroup sShown;

    private TextView mModeView;
    private ListView mListView;

    private static final FeatureInterface sPanel = new FeatureInterface() {
        @Override
        public void FeaturePanelchandeModeTo(String mode) {
            ClientLog.i(LOG_TAG, "mode " + mode);
            // Any mode other than exactly "ONLINE" counts as offline.
            sOnline = "ONLINE".equals(mode);
            if (sOnline) {
                sAvailabilitiesCleared = false;
            }
            refreshShown();
        }

        @Override
        public void clearUserFeatureAvailabilities() {
            sAvailabilitiesCleared = true;
            refreshShown();
        }
    };

    public static FeatureInterface getFeatureInterface() {
        return sPanel;
    }

    private static void refreshShown() {
        // Posted to the main thread because views may only be touched there; sShown is read when
        // the task runs, so a page destroyed meanwhile is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sShown != null) {
                    sShown.updateViews();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        mModeView = new TextView(inflater.getContext());
        layout.addView(mModeView);
        mListView = new ListView(inflater.getContext());
        layout.addView(mListView);
        // Registered before the first draw so later mode changes reach this page.
        sShown = this;
        updateViews();
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Only the registered page clears the slot, so destroying an older page cannot unregister
        // a newer one.
        if (sShown == this) {
            sShown = null;
        }
        mModeView = null;
        mListView = null;
        super.onDestroyView();
    }

    public void onPageEntered() {
        ClientLog.d(LOG_TAG, "onPageEntered");
        updateViews();
    }

    private void updateViews() {
        // No view exists before onCreateView or after onDestroyView.
        if (mModeView == null) {
            return;
        }
        mModeView.setText(sOnline ? R.string.app_online_mode : R.string.app_offline_mode);
        // Cleared availabilities show an empty list rather than the server's features.
        String[] features = sAvailabilitiesCleared ? new String[0] : ServerInfo.getFeatures();
        Arrays.sort(features);
        mListView.setAdapter(new ArrayAdapter<>(mListView.getContext(), android.R.layout.simple_list_item_1, features));
    }
}
