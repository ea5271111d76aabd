package quatezo.android.im;

import org.jivesoftware.smackx.mam.MamManager;

import quatezo.android.app.ClientLog;

/**
 * Pages through the global message archive. Failures are logged and give null.
 */
class MamQueryBuilder {

    private static final String LOG_TAG = "MamQueryBuilder";

    private final MamManager mMamManager;
    private int mMax = 100;
    private MamManager.MamQueryResult mLastResult;

    MamQueryBuilder(MamManager mamManager) {
        mMamManager = mamManager;
    }

    MamQueryBuilder setMax(int max) {
        mMax = max;
        return this;
    }

    MamManager.MamQueryResult queryMostRecent() {
        try {
            mLastResult = mMamManager.mostRecentPage(null, mMax);
            return mLastResult;
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "queryMostRecent exception " + e.getMessage());
            return null;
        }
    }

    /**
     * A page lists its messages oldest first, so when the anchor is the last id of the previous
     * page, the older page is the one before that page's first id.
     */
    MamManager.MamQueryResult pagePrevious(String anchorId, int max) {
        try {
            if (mLastResult != null && anchorId.equals(mLastResult.mamFin.getRSMSet().getLast())) {
                mLastResult = mMamManager.pagePrevious(mLastResult, max);
            } else {
                mLastResult = mMamManager.pageBefore(null, anchorId, max);
            }
            return mLastResult;
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "pagePrevious exception " + e.getMessage());
            return null;
        }
    }
}
