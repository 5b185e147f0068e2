package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IOnLoginListener;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.aihelp.config.ConversationConfig;
import net.aihelp.config.FaqConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.ConversationIntent;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.init.AIHelpSupport;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;
import net.aihelp.ui.listener.OnMessageCountArrivedCallback;

import org.json.JSONObject;

/**
 * AIHelp平台，实现类
 */
public class Aihelp extends ToolPlug implements IOnLoginListener {
    private static final String GUEST = "-游客";
    private static final String NO_LOGIN = "-guest";

    private String mUserId = "";//用户id
    private String mUserName = "";//用户名
    private String mLanguage;//用户选择的语言
    private Callable<Object> mGlobalCallback;
    private OnMessageCountArrivedCallback mMessageCountArrivedCallback;
    private String mPlatformName;//渠道名
    private String mGameName;//游戏名
    private String mGame;//游戏Id

    private boolean isParamsNull = false;
    private boolean isStartNotify = false;
    private int noReadMsgCount = 0;


    /**
     * 切换AIhelp支持语言
     *
     * @param data
     */
    private void changeLanguage(String data) {
        try {
            Map<String, Object> paramsMap = getParams(data);
            if (paramsMap == null || paramsMap.isEmpty()) {
                return;
            }

            String language = String.valueOf(paramsMap.get("lan"));
            if (PreCheck.isAnyBlankOrNull(language)) {
                return;
            }

            mLanguage = language;

            if (isParamsNull) {
                return;
            }

            BaseUtil.logDebugMsg(ConstantUtil.TAG, "aiHelp 切换语言 ：" + language);
            AIHelpSupport.updateSDKLanguage(language);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * object数据转换
     */
    private Map<String, Object> getParams(Object data) {
        try {
            Map<String, Object> paramsMap = null;
            if (data == null) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "data 不能为空！");
                return paramsMap;
            }

            if (data instanceof String) {
                JSONObject jsonObject = new JSONObject((String) data);
                paramsMap = jsonToHashMap(jsonObject);
            } else if (data instanceof Map) {
                paramsMap = (Map<String, Object>) data;
            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "data 必须为map对象或者json字符串！");
                return paramsMap;
            }

            return paramsMap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private Map<String, Object> jsonToHashMap(JSONObject object) throws Exception {
        Map<String, Object> paramsMap = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String objKey = String.valueOf(keys.next());
            String tmpValue = object.optString(objKey);
            paramsMap.put(objKey, tmpValue);
        }
        return paramsMap;
    }


    private void sendNoReadMsgCount(String value) {
        try {
            if (mGlobalCallback != null) {
                if (isStartNotify) {
                    isStartNotify = false;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("cType", "AiHelpNoReadMsgCallback");
                params.put("msgCount", value);
                mGlobalCallback.call(JsonUtil.getInstanceNoCode().toJson(params));

            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "========send aihelp not read msg error: callback is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "========send aihelp not read msg error: exception");
        }
    }

    private void setUserInfo(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            mUserId = jsonObject.getString("userId");

            mUserName = mPlatformName + "-" + mGameName;

            String type = jsonObject.getString("isGuest");
            if ("1".equals(type)) {
                mUserName += GUEST;
            }
            mUserName += "-" + mUserId;
            AIHelpSupport.updateUserInfo(new UserConfig.Builder().setUserId(mUserId).setUserName(mUserName).build());
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "数据解析失败");
        }

    }


    private void startGetNoRead() {
        if (mMessageCountArrivedCallback == null) {
            mMessageCountArrivedCallback = new OnMessageCountArrivedCallback() {
                @Override
                public void onMessageCountArrived(int i) {
                    // i 为服务器返回的未读消息数
                    Log.e(ConstantUtil.TAG, "========receive aihelp msg :" + i);
                    if (isStartNotify) {
                        noReadMsgCount = i;
                    }
                    sendNoReadMsgCount("" + i);
                }
            };
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "启动aihelp未读消息监听");
            AIHelpSupport.startUnreadMessageCountPolling(mMessageCountArrivedCallback);
        } else {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "已经启动aihelp未读消息监听，无需再次启动");
        }
    }


    /**
     * 参数接入 三个自定义key加进去
     * key: appKey
     * key: appId
     * key: domain
     */
    @Override
    public void init(Context context) {
        try {
            Map<String, Object> paramsMap = SdkConfigManager.getInstanse().getPlugConfig("aihelp");
            if (paramsMap == null || paramsMap.isEmpty()) {
                Log.e(ConstantUtil.TAG, "AIHelp params 未配置!");
                isParamsNull = true;
                return;
            }
            isParamsNull = false;

            String appKey = String.valueOf(paramsMap.get("appKey"));
            String appId = String.valueOf(paramsMap.get("appId"));
            String domain = String.valueOf(paramsMap.get("domain"));


            try {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "初始化AiHelp!");
                AIHelpSupport.setOnAIHelpInitializedCallback(new OnAIHelpInitializedCallback() {
                    @Override
                    public void onAIHelpInitialized() {
                        BaseUtil.logErrorMsg(ConstantUtil.TAG, "AIHelp elva Initialization Done!");
                        isStartNotify = true;
                        startGetNoRead();
                    }
                });

                AIHelpSupport.init((Activity) context, appKey, domain, appId);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            mGameName = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME_NAME);
            mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);

            PlugManager.getInstance().registerLoginListener(this);

            if ("jys".equals(SdkConfigManager.getInstanse().getPlatform())) {
                mPlatformName = ResUtil.getString(context, "lt_platform_jys");
            } else if ("310001".equals(SdkConfigManager.getInstanse().getChannelNo())) {
                mPlatformName = ResUtil.getString(context, "lt_platform_ltoversea");
            } else {
                mPlatformName = ResUtil.getString(context, "lt_platform_pritatix");
            }

            if (!PreCheck.isAnyBlank(mLanguage)) {
                AIHelpSupport.updateSDKLanguage(mLanguage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "aiHelp初始化失败");
        }
    }

    @Override
    public void onLogin(String data) {
        setUserInfo(data);

        startGetNoRead();
    }

    @Override
    public void onLogout(String data) {
        //退出登录时清空用户信息
        mUserName = "";
        mUserId = "";

    }


    @Override
    public void setGlobalNotificationListener(Callable<Object> callable) {
        mGlobalCallback = callable;
        if (isStartNotify) {
            sendNoReadMsgCount("" + noReadMsgCount);
        }

    }

    /**
     * 打开aihelp FAQ页面；data 含 lan 时只切换语言
     */
    @Override
    public void start(Context context, Callable callable, String data) {
        try {
            if (!PreCheck.isAnyBlank(data) && data.contains("lan")) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "aihelp 切换语言");
                changeLanguage(data);
                return;
            }

            //判断是否有配置aihelp
            if (isParamsNull) {
                String textTip = ResUtil.getLocalString("lt_android_no_helper_util_tips");
                if (PreCheck.isAnyBlank(textTip)) {
                    textTip = "Customer service tool not integrated";
                }
                Toast.makeText(context, textTip, Toast.LENGTH_SHORT).show();
                return;
            }

            //aihelp设置
            FaqConfig faqConfig = new FaqConfig.Builder()
                    .setShowConversationMoment(ShowConversationMoment.ALWAYS)//设置常驻入口
                    .setConversationConfig(
                            new ConversationConfig.Builder()
                                    .setConversationIntent(ConversationIntent.BOT_SUPPORT)
                                    .setStoryNode("帳號問題")
                                    .build()

                    )
                    .build();

            if (PreCheck.isAnyBlank(mUserName)) {
                mUserName = mPlatformName + "-" + mGameName + NO_LOGIN;
            }

            //设置用户（如果登录后，则是用登录的用户）信息
            AIHelpSupport.updateUserInfo(new UserConfig.Builder().setUserId(mUserId).setUserName(mUserName).build());
            startGetNoRead();
            AIHelpSupport.showAllFAQSections(faqConfig);
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "aiHelp调用异常");
        }

    }

}
