package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.google.gson.Gson;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.constant.AdStatusEnum;
import com.pritatix.sdk.shushu.ShushuLogHelper;
import com.pritatix.sdk.util.AdConfigUtil;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.ads.RewardedAd;

/**
 * The game activity. CocosBridge reaches the SDK through it: init, pay, product info, analytics
 * and the app version. The activity's lifecycle is forwarded to the SDK service once init has
 * created it.
 */
public class AppActivity extends Cocos2dxActivity {

    private String mLoginStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKWrapper.getInstance().init(this);
        CocosBridge.onCreator(this);
    }

    /**
     * JS "initPritatixSdk": starts the SDK in the language the game asks for. A true init result
     * hands over to CocosBridge, which then replays a login the game asked for earlier.
     */
    public void setPritatixSdkLan(String lan) {
        PritatixSDK.initSDK(this, lan, CocosBridge.pritaTixCB, new Callable<Boolean>() {
            @Override
            public void call(Boolean result) {
                Log.d(CocosBridge.LogTag, "initSDK result: " + result);
                if (Boolean.TRUE.equals(result)) {
                    CocosBridge.pritatixSdkInited();
                }
            }
        });
    }

    public void setLoginStr(String loginStr) {
        mLoginStr = loginStr;
    }

    public void quitApp() {
        finish();
    }

    public void reqPay(String params) {
        PritatixSDK.getInstance().pay(params, CocosBridge.pritaTixCB);
    }

    /**
     * JS "reqProductInfo": params carries the product ids ({"productInfo":[...]}) that the Google
     * Play channel looks up; its answer goes back to JS under the same name.
     */
    public void getProductInfo(String params) {
        PritatixSDK.getInstance().getChannelExtInfo("Googleplay", params, new Callable<String>() {
            @Override
            public void call(String data) {
                CocosBridge.callCocos("reqProductInfo", data);
            }
        });
    }

    public String getPackageVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * JS "shushuEventReport": a game event. Before the analytics config is loaded it is kept and
     * sent with the batch after init.
     */
    public void taTrack(String eventName, JSONObject properties) {
        ShushuLogHelper.getInstance().gameReport(this, eventName, properties.toString(), null);
    }

    /**
     * JS "publicParamsInfo": the game's user id becomes the account of the events that follow.
     */
    public void taInit(String userId) {
        Map<String, String> user = new HashMap<String, String>();
        user.put("userId", userId);
        Gson gson = new Gson();
        UserBean userBean = gson.fromJson(gson.toJson(user), UserBean.class);
        ShushuLogHelper.getInstance().setUser(userBean);
    }

    /**
     * JS "showRewardVideoAd": the ad-unit id comes from AdConfigUtil's ad config (its URL is hidden, so
     * the cached config decides); the ad is loaded and shown, each ad status goes to the ad log, and JS
     * is told the outcome: "reward" (watched to the end), "close" (closed early) or "error" with msg.
     */
    public void showRewardVideoAd() throws JSONException {
        final Map<String, Object> adInfo = new HashMap<String, Object>();
        adInfo.put("adType", "rewardVideo");
        reportAd(adInfo, AdStatusEnum.START, null);
        AdConfigUtil.getInstance().getConfigInfo(this, new AdConfigUtil.AdconfigCallback() {
            @Override
            public void success(Map<String, Object> map) {
                loadRewardVideoAd(adInfo, String.valueOf(map.get("rewardVideoId")));
            }

            @Override
            public void fail() {
                reportAd(adInfo, AdStatusEnum.ERROR, "no ad config");
                tellAdOutcome("error", "no ad config");
            }
        });
    }

    private void loadRewardVideoAd(final Map<String, Object> adInfo, String adUnitId) {
        RewardedAd ad = new RewardedAd(adUnitId, new RewardedAd.Listener() {
            private boolean rewarded;

            @Override
            public void onLoaded(RewardedAd ad) {
                reportAd(adInfo, AdStatusEnum.LOADSUCCESS, null);
                ad.show(AppActivity.this);
            }

            @Override
            public void onShown(RewardedAd ad) {
                reportAd(adInfo, AdStatusEnum.SHOW, null);
            }

            @Override
            public void onRewarded(RewardedAd ad) {
                rewarded = true;
                reportAd(adInfo, AdStatusEnum.SDKREWARD, null);
            }

            @Override
            public void onClosed(RewardedAd ad) {
                reportAd(adInfo, AdStatusEnum.CLOSE, null);
                if (rewarded) {
                    reportAd(adInfo, AdStatusEnum.GAMEREWARD, null);
                }
                tellAdOutcome(rewarded ? "reward" : "close", "");
            }

            @Override
            public void onError(RewardedAd ad, int code, String msg) {
                reportAd(adInfo, AdStatusEnum.ERROR, code + " " + msg);
                tellAdOutcome("error", msg);
            }
        });
        adInfo.put("adId", adUnitId);
        reportAd(adInfo, AdStatusEnum.LOAD, null);
        ad.load();
    }

    /** One ad status to the ad log: AdConfigUtil maps it to the log's code and ExceptionReportUtil sends it. */
    private void reportAd(Map<String, Object> adInfo, AdStatusEnum status, String msg) {
        Map<String, Object> logMap = new HashMap<String, Object>(adInfo);
        if (msg != null) {
            logMap.put("msg", msg);
        }
        Map<String, Object> report = AdConfigUtil.getInstance().makeAdReportLog(this, status.getStatus(), logMap);
        AdConfigUtil.getInstance().doAdReportLog(report);
    }

    private void tellAdOutcome(String status, String msg) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("status", status);
        result.put("msg", msg);
        CocosBridge.callCocosWithObj("showRewardVideoAd", result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().onPause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().onStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().onRestart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (PritatixSDK.getInstance() != null) {
            PritatixSDK.getInstance().dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
