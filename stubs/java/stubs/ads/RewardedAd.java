/*
 * Stand-in for a rewarded-video ad service (no ad network is rebuilt here). An ad of one ad-unit id is loaded, then
 * shown; the listener hears of it as an ad SDK reports it, on the main thread: loaded (or an error), shown, rewarded
 * and closed. A blank ad-unit id fails to load; the stand-in viewer always watches the video to the end.
 */
package stubs.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class RewardedAd {

    /** Error codes given to Listener.onError. */
    public static final int ERROR_NO_FILL = 1;
    public static final int ERROR_NOT_LOADED = 2;

    public interface Listener {
        void onLoaded(RewardedAd ad);

        void onShown(RewardedAd ad);

        void onRewarded(RewardedAd ad);

        void onClosed(RewardedAd ad);

        void onError(RewardedAd ad, int code, String msg);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private final Listener mListener;
    private boolean mLoaded;

    public RewardedAd(String adUnitId, Listener listener) {
        mAdUnitId = adUnitId;
        mListener = listener;
    }


    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(mAdUnitId) || "null".equals(mAdUnitId)) {
                    mListener.onError(RewardedAd.this, ERROR_NO_FILL, "no ad for ad unit " + mAdUnitId);
                    return;
                }
                mLoaded = true;
                mListener.onLoaded(RewardedAd.this);
            }
        });
    }

    public void show(Activity activity) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mLoaded) {
                    mListener.onError(RewardedAd.this, ERROR_NOT_LOADED, "ad not loaded");
                    return;
                }
                mLoaded = false;
                mListener.onShown(RewardedAd.this);
                mListener.onRewarded(RewardedAd.this);
                mListener.onClosed(RewardedAd.this);
            }
        });
    }
}
