/*
 * Holds the SDK's shared constants: request paths, server status and error codes, handler message
 * codes, file and preference names, and page paths. Most are literal compile-time constants, which
 * javac copies into every class that reads them, so changing one takes effect only after those
 * classes are recompiled. G_1 and the AesUtil-backed addresses are instead computed by method
 * calls when the class initializes, which happens on the first read of a field that is not a
 * constant. Several fields are non-final statics that any code can reassign at runtime.
 */
package com.pritatix.sdk.util;

import com.pritatix.sdk.SocketHelper;

public class BaseConstantUtil {
    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;

    public static final int ORIENTATION_LANDSCAPE_PORTRAIT = 2;

    /**
     * Paths carry no host part and start with a slash, so a base address has to be put in front of
     * each before a request is made.
     */
    public static final String CREATE_ORDER_URL = "/sdk/pay!createOrder.action";
    public static final String PRITATIX_CHECK_WALLOW = "/sdk/pay!checkWallow.action";
    public static final String PAGE = "/mobile/sdk/";
    public static final String ERROR = "error";

    public static final String SUCCESS = "success";
    /**
     * Server codes are kept as strings, so compare them with equals, not as numbers.
     */
    public static final String PWD_ERROR_TYPE = "10001";
    public static final String NOTPAY = "10019";
    public static final String CANCEL = "cancel";

    /**
     * SUCCESS_STATUS is "0" while STATUS_SUCCESS and HTTP_RESULT_SUC below are "1"; the two
     * success codes differ, so match the one the response being read uses.
     */
    public static final String SUCCESS_STATUS = "0";
    public static final String PRITATIX_LOGMONITOR_URL = "";
    public static final String PRITATIX_ACTIVATE_GAME = "/terrace/game_service/activateGame.do";
    public static final String PRITATIX_CHECK_WALLOW_DEMO = "";

    /**
     * activate状态 是否需要激活
     */
    public static String STATUS = "status";
    /**
     * Like STATUS above and RESULT below, this is a non-final static: it is read at runtime
     * instead of being inlined, and any code can reassign it.
     */
    public static String STATUS_NEED_ACTIVATE = "9";
    /**
     * 返回结果
     */
    public static String RESULT = "result";
    /**
     * 激活
     */
    public static final String ACTIVATE_API = "activate";
    /**
     * Both timeouts hold 5000 but are separate fields, so changing one leaves the other as it is.
     */
    public static final int TIMEOUT_LOGIN = 5000;
    /** 最大超时时间 */
    public static final int TIMEOUT_DEFAULT = 5000;
    public static final String VIOLATION_APP_INFO_URL = "";
    public static final String REPORT_VIOLATION_APP_API = "/api/plugin_check_log!report.action";
    public static final String REPORT_SIGN_KEY = "lt_report_log";
    public final static String PRITATIX_FILE_PATH = "pritatixSdk";

    public final static String PRITATIX_FILE_NAME = "data.txt";
    public final static String PRITATIX_FILE_NAME_UUID = "uuid.txt";
    /** 保存SharedPreference的名字 */
    public final static String PRITATIX_PREFERENCE = "pritatixConfig";

    public static final String PRITATIX_PAY_RECORD = "";
    public static final String CHANNEL_REPORT_URL = "";
    public static final String CHECK_IP_FILE = "ipCheck.txt";

    /**
     * 通知cp的apiName
     */
    public static final String get_pay_result = "/sdk/pay!getResult.action";
    public static String MONEY_CNY = "CNY";

    public static final int PERMISSION_GOTO_SETTING_LOGIN_CODE = 100;
    /**
     * 定制版请求导航栏返回键权限,不用处理返回
     */
    public static int REQUEST_CODE_NO_BACK;

    /**
     * Message codes are 0 and 2 through 16, with no 1; each must stay unique so one message cannot
     * be taken for another.
     */
    public static final int MSG_LOGIN_SUCCESS = 0;
    public static final int MSG_LOGIN_FAIL = 2;
    public static final int MSG_ORDER_GENERATE_SUCCESS = 3;
    public static final int MSG_ORDER_GENERATE_FAIL = 4;
    public static final int MSG_PAY_SUCCESS = 5;
    public static final int MSG_PAY_FAIL = 6;
    public static final int MSG_LOGOUT = 7;
    public static final int MSG_QUIT = 8;
    public static final int MSG_NOTIFY = 9;
    public static final int MSG_ACTION = 10;
    public static final int MSG_ACTIVATE_FAIL = 11;
    public static final int MSG_FINISH_LOGINDIALOG = 12;
    public static final int MSG_BIND_IDCARD_FAIL = 13;
    public static final int MSG_BIND_IDCARD_SUCCESS = 14;
    public static final int MSG_AREA_STINT = 15;
    public static final int MSG_ACCOUNT_STOP_USE = 16;

    /**
     * 重要 关乎充值的唯一key
     */
    public static final String G_1 = SocketHelper.G1();

    public static final String LT_SDK_HELPER = "lt_sdk_helper";

    /**
     * 升级模式，老游戏用，登录失败错误码
     */
    public static final String UPGRADE_LOGIN_FAIL = "10024";

    /**
     * 游戏启动状态
     */
    public static final String START_PLUG_NULL = "10";

    /**
     * 防沉迷localstore key值
     */
    public final static String PRITATIX_DATA_FILE_NAME = "leitingdata.txt";

    /**
     * 充值返回业务错误码之一
     */
    public static final String STATUS_CHECK_WALLOW_ACCESS_PAY_FAIL = "-13";

    /**
     * 登陆失败
     */
    public static final int STATUS_LOGIN_AUTH_FAIL = -1;
    /**
     * Login status codes run from -1 to -6, one per failure kind, and being negative they cannot
     * collide with the message codes above.
     */
    public static final int STATUS_LOGIN_AUTH_CANCLE = -2;
    public static final int STATUS_LOGIN_DATA_PARSE_EXCEPTION = -3;
    public static final int STATUS_LOGIN_RETURN_NULL = -4;
    public static final int STATUS_LOGIN_ERROR = -5;

    public static final int STATUS_LOGIN_UN_INIT = -6;

    /**
     * STATUS_SUCCESS and HTTP_RESULT_SUC both hold "1" but are separate non-final fields, so
     * reassigning one does not change the other.
     */
    public static String STATUS_SUCCESS = "1";
    public static String STATUS_FAIL = "2";
    public static String HTTP_RESULT_SUC = "1";

    public static final String JS_OBJECT = "jsObject";

    public static final String GZONE_JS_OBJECT = "viJsObject";

    public static final int GZONE_DEFALT_TIME = 30000;

    public static final String LT_CHILD_PROTOCOL_HTML = "/terrace/news/news_detail_ff80808171a5bad00171a64f785b0007.html";

    public static final String LT_PROTOCOL_HTML = "/terrace/news/news_detail_ff80808171a5bad00171a64e53870006.html";

    public static final String LT_PRIVACY_HTML = "/terrace/news/news_detail_ff8080816f6510d4016f9e532924003e.html";

    public static final String PRITATIX_SDK_CONFIG_URL = "";

    public static final String LT_SEA_PROTOCOL_URL = "";

    public static final String LT_SEA_SHUSHU_SDK_URL = "";

    public static final String PRITATIX_SEA_SDK_CONFIG_URL = "";

    public static final String LT_LOGOUT_URL = "";

    public static final String LT_FORGET_ACCOUNT_URL = "";

    public static final String PRIVACY_RECORD_FILE = "PrivacyPolicyData.txt";

    public static final String PROTOCOL_RECORD_FILE = "ProtocolData.txt";
    /**
     * 主备机切换Url
     */
    public static final String LOGIN_BACKUP_URL1 = AesUtil
            .decrypt("");
    /**
     * Like LOGIN_BACKUP_URL1, this and the fields below come from AesUtil.decrypt during class
     * initialization; if decrypt throws, initialization fails and later uses of the class raise
     * NoClassDefFoundError.
     */
    public static final String LOGIN_BACKUP_URL2 = AesUtil
            .decrypt("");
    public static final String PAY_BACKUP_URL1 = AesUtil
            .decrypt("");
    public static final String PAY_BACKUP_URL2 = AesUtil
            .decrypt("");
    public static final String LT_PRIVACY_PROTOCOL_HTML_URL = AesUtil
            .decrypt("");

    public static final String LT_SEA_YUENAN_PROTOCOL_URL = AesUtil
            .decrypt("");

    public static final String LT_SEA_YUENAN_GZONE_REPORT_URL = AesUtil
            .decrypt("");

    public static final String LT_SEA_YUENAN_GZONE_REGISTER_FORM_URL = AesUtil
            .decrypt("");

    public static final String LT_SEA_YUENAN_GZONE_REAL_NAME_URL = AesUtil
            .decrypt("");
    /**
     * Non-final, so comparisons against this tag see whatever value was last assigned.
     */
    public static String LT_SEA_CHANNEL_YUENAN_TAG = "vn";
}
