/*
 * Runs the shared start-up sequence for the SDK services and reports when it is done. initSDK
 * stores the activity and language, then asks SdkConfigManager to load config, whose result is
 * handled in onConfigSDK on the UI thread. On result 1 it fetches the advertising id, starts
 * tracking and plugins, switches language, and through the Handler moves to the first-run privacy
 * step. On result 2 it reports false to the game and shows a blocking dialog that ends the
 * process. Each branch of the privacy step ends in notifyObserversForChange, in the dialog case
 * once the dialog's callback runs.
 */
package com.pritatix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.pritatix.sdk.callback.CallBackService;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.shushu.ShushuLogHelper;
import com.pritatix.sdk.util.AdvertisingIdUtil;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.LocalLanguageUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PreferencesUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.view.SeaPolicyProtocolsDialog;

import java.util.Map;
import java.util.Observable;

/**
 * One instance serves both as the Observable that publishes start-up completion and as the
 * CallBackService for account and payment events; PritatixSDK hands the same object to both
 * service constructors.
 */
public class PritatixCommon extends Observable implements CallBackService {

    /**
     * Set by initSDK and used by every later step, including savePreConfig and the UI-thread
     * runnables, so initSDK must run first.
     */
    private Activity mActivity;
    /**
     * The game's init callback, which may be null; this class invokes it only on the result-2
     * path, with false.
     */
    private Callable<Boolean> mCallback;

    private String mChannelNo;
    private String mGame;
    private String mLangCode;


    /**
     * This Handler is bound to the Looper of the thread that builds PritatixCommon, so the privacy
     * dialog is shown on that thread. The message code is not read.
     */
    private Handler mShowHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            showSeaPrivacyDialog();
            return false;
        }
    });

    public PritatixCommon(Callable<Boolean> callback) {
       this.mCallback = callback;
    }

    /**
     * 初始化第一步
     */
    public void initSDK(Activity activity, String langCode) {
        mActivity = activity;
        mChannelNo = SdkConfigManager.getInstanse().getChannelNo();
        mGame = SdkConfigManager.getInstanse().getGame();
        mLangCode = langCode;
        PhoneUtil.getNotchInfo(activity);
        loadConfig();
    }

    /**
     * Login, register, logout and pay events pass their raw message on to PlugManager.
     */
    @Override
    public void loginCallBack(String msg, IPritaTixCallback notifier) {
        PlugManager.getInstance().login(msg);
    }

    @Override
    public void registerCallBack(String msg, IPritaTixCallback notifier) {
        PlugManager.getInstance().register(msg);
    }

    @Override
    public void logoutCallBack(String msg, IPritaTixCallback notifier) {
        PlugManager.getInstance().logout(msg);
    }

    /**
     * Quit and cancel events trigger nothing in this class.
     */
    @Override
    public void quitCallBack(String msg, IPritaTixCallback notifier) {

    }

    @Override
    public void payCallBack(String msg, IPritaTixCallback notifier) {
        PlugManager.getInstance().pay(msg);
    }

    @Override
    public void cancelCallBack(String msg, IPritaTixCallback notifier) {

    }

    /**
     * Called only from the result-1 branch of onConfigSDK. It first calls setYuenanGzone(true)
     * when the sea channel tag from properties equals LT_SEA_CHANNEL_YUENAN_TAG, then switches
     * language; the switch callback posts to mShowHandler even when the result is blank, so the
     * privacy step runs either way.
     */
    private void checkLanguageAndSwitch() {
        String sdkTag = PropertiesUtil.getPropertiesValue(PropertiesUtil.SEA_CHANNEL_TAG);
        BaseUtil.logErrorMsg("yuan", "===============sdkTag=============：" + sdkTag);
        if(BaseConstantUtil.LT_SEA_CHANNEL_YUENAN_TAG.equals(sdkTag)){
            SdkConfigManager.getInstanse().setYuenanGzone(true);
        }
        LocalLanguageUtil.getInstance().switchLanguage(mActivity,mLangCode, new Callable<String>() {
            @Override
            public void call(String result) {
                if(!PreCheck.isAnyBlankOrNull(result)){
                    BaseUtil.logErrorMsg(ConstantUtil.TAG,"===CheckLanguageAndSwitch===result:"+result);
                }
                mShowHandler.sendEmptyMessage(1);
            }
        });
    }


    /*
        加载SDK配置
     */
    private void loadConfig() {
        SdkConfigManager.getInstanse().initConfig(mActivity, new Callable<Integer>() {
            @Override
            public void call(Integer result) {
                onConfigSDK(result);
            }
        });
        // Runs as soon as initConfig returns, not from its callback, storing the device language
        // under the preConfig preferences.
        savePreConfig();
    }

    public void savePreConfig() {
        PreferencesUtil.savePreferences(mActivity, "preConfig", "language", PhoneUtil.getLanguage(mActivity));
    }

    /**
     * Moves to the UI thread because the branches show dialogs; a result other than 1 or 2 does
     * nothing, so neither observers nor the game callback hear back.
     */
    public void onConfigSDK(int result) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (result == 1) {
                    // The advertising id lookup is started first and stored when its callback
                    // fires; nothing here waits for it before tracking and plugin start-up
                    // continue.
                    setGaid(mActivity);
                    PhoneUtil.getArea();
                    ShushuLogHelper.getInstance().initShushu(mActivity);  //埋点初始化
                    PlugManager.getInstance().initOnActivity(mActivity);
                    checkLanguageAndSwitch();

                } else if (result == 2) {
                    // The game learns of the failure before the dialog appears; the dialog cannot
                    // be cancelled and its only button kills the current process.
                    if (mCallback != null) {
                        mCallback.call(false);
                    }
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "回调游戏initSDK 结束");
                    new AlertDialog.Builder(mActivity)
                            .setTitle( ResUtil.getString(mActivity,"lt_package_abnormal_text"))
                            .setMessage( ResUtil.getString(mActivity,"lt_package_abnormal_msg"))
                            .setCancelable(false)
                            .setPositiveButton( ResUtil.getString(mActivity,"lt_confirm_text"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }).show();
                }
            }
        });
    }


    /**
     * Once the lookup calls back, the id is stored in both SdkConfigManager and ShushuLogHelper.
     */
    private static void setGaid(Context context) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "get gaid");
        AdvertisingIdUtil.getInstance().getGaid(context.getApplicationContext(), new Callable<String>() {
            @Override
            public void call(final String gaid) {
                SdkConfigManager.getInstanse().setGaid(gaid);
                BaseUtil.logDebugMsg(ConstantUtil.TAG,"----gaid = "+gaid);
                ShushuLogHelper.getInstance().setGaid(gaid);
            }
        });
    }

    private static void setOaid(final Context context) {
        String channelNo =  PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
        if(BaseUtil.isOfficial(channelNo) || "130061".equals(channelNo) || "130065".equals(channelNo)){
            PhoneUtil.getOAID(context, new Callable<Object>() {
                @Override
                public void call(Object result) {
                    if(result instanceof Map) {
                        Map<String,Object> data = (Map<String,Object>)result;
                        String oaid = String.valueOf( data.get("oaid"));
                        int code = (int) data.get("oaidCode");
                        SdkConfigManager.getInstanse().setOaid(oaid);
                        SdkConfigManager.getInstanse().setOaidCode(code);
                        BaseUtil.logDebugMsg(ConstantUtil.TAG,"设置oaid为："+oaid);
                    }
                }
            });
        }
    }

    /**
     * The dialog is shown only when isSeaFirstPolicyExist returns false; otherwise observers are
     * notified at once.
     */
    private void showSeaPrivacyDialog() {
        try {
            boolean isSeaFirstPolicyExist = SdkConfigManager.getInstanse().isSeaFirstPolicyExist(mActivity);

            if (!isSeaFirstPolicyExist) {
                SeaPolicyProtocolsDialog dialog = new SeaPolicyProtocolsDialog(mActivity);
                dialog.showNormal(new Callable<Object>() {
                    @Override
                    public void call(Object result) {
                        // On the dialog's result, the shown-this-run flag and the preference key
                        // are set, and the dialog is popped from DialogStack before observers are
                        // notified.
                        SdkConfigManager.getInstanse().setThisTimeShowSeaPolicy(true);
                        SharedPreferencesUtil.put(mActivity, "oversea_first_policy_tags_file", "oversea_first_policy_is_dialog_exist", Boolean.TRUE);
                        DialogStack.getInstance().pop(mActivity);
                        notifyObserversForChange();
                    }
                });
                DialogStack.getInstance().push(dialog, mActivity);
                ShushuLogHelper.getInstance().showFirstPolicyDialogReport(mActivity, null);
            } else {
                notifyObserversForChange();
            }
        }catch (Exception e){
            e.printStackTrace();
            // A failure while checking or showing the dialog still notifies observers, so start-up
            // is not left hanging.
            notifyObserversForChange();
        }
    }


    /**
     * Posts to the UI thread; setChanged must come first because Observable.notifyObservers sends
     * nothing unless the changed flag is set and clears it afterward, so each call delivers one
     * notification with a null argument.
     */
    private void notifyObserversForChange() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers();
            }
        });
    }
}
