package com.pritatix.sdk;

/**
 * Holds literal names and keys. The plain String literals are compile-time constants that get
 * copied into the code that uses them, so reading them never initializes this class; only
 * NEW_MAC_GAMES, MONITOR_PLUGS or G_2 do.
 */
public class SdkConstant {

    /**
     * Both policy values end in the same numeric suffix, while the protocol values below have
     * none. Changing the suffix yields a different name, so anything looked up under the old name
     * no longer matches.
     */
    public static final String POLICY_EXIST_FILE = "policy_exist_file_23";
    public static final String POLICY_EXIST_KEY = "policy_exist_type_23";
    public static final String PROTOCOL_EXIST_FILE = "protocol_exist_file";
    public static final String PROTOCOL_EXIST_KEY = "protocol_exist_type";
    public static final String HAS_GET_NOTCH_SCREEN_INFO = "has_get_notch_screen_info";
    public static final String NOTCH_SCREEN_RECT = "notch_screen_rect";
    public static final String LANGUAGE_VERSION_FILE_NAME = "languageConfig";
    /**
     * A one-element array, so code that iterates it sees only the single entry "csj".
     */
    public static final String[] NEW_MAC_GAMES = {"csj"};
    public static final String LOCALIZATION_LANGUAGE_TAGS_FILE = "localization_language_tags_file";
    public static final String OVERSEA_BIRTH_YEAR_CHOOSE_FILE = "oversea_birth_year_choose_file";
    public static final String OVERSEA_FIRST_POLICY_TAGS_FILE = "oversea_first_policy_tags_file";
    public static final String OVERSEA_FIRST_POLICY_IS_DIALOG_EXIST = "oversea_first_policy_is_dialog_exist";
    /**
     * The value ends with an underscore and has no suffix, unlike POLICY_EXIST_KEY, so it reads as
     * a prefix that more text is appended to.
     */
    public static final String OVERSEA_POLICY_EXIST_KEY = "policy_exist_type_";
    public static final String OVERSEA_POLICY_AGREE_REPORT_FAIL_KEY = "fail_report_data";
    public static final String OVERSEA_POLICY_WITHDRAW_REPORT_FAIL_KEY = "fail_report_withdraw_data";
    public static final String OVERSEA_GOOGLE_OUTAPP_ORDER_FLAG = "isOutAppPay";//外充标识
    /**
     * Also ends with an underscore, so it reads as a prefix that more text is appended to.
     */
    public static final String OVERSEA_GOOGLE_OUTAPP_ORDER = "google_outapp_order_";
    /**
     * A user-facing Chinese message saying the network is poor and asking the user to try again
     * later.
     */
    public static final String LT_NETWORK_ABNORMAL_MSG = "您当前网络不佳，请稍后再试";
    /**
     * Eight plugin names matched as exact strings. Spelling and case differ between entries such
     * as TouTiao and ToutiaoPack, so each must be kept verbatim.
     */
    public static final String[] MONITOR_PLUGS = {"TouTiao", "GdtLog", "Ksmonitor", "UcToutiao", "BaiduLog", "ToutiaoPack", "HioLog","KsQff"};

    public static final String SEA_CONFIG_NAME_PROTOCOL = "protocolConfig";
    public static final String SEA_CONFIG_NAME_EMAIL = "emailAddress";
    public static final String SEA_CONFIG_NAME_GZONE = "gzoneCheck";
    public static final String SEA_CONFIG_PRIORITY_CONTROL = "priorityControl";
    public static final String SEA_CONFIG_PRIORITY_CONTROL_SIM = "checkSim";
    public static final String SEA_CONFIG_PRIORITY_CONTROL_NO_FEEL = "noFeel";

    public static final String ENV_HOTFIX_VERSION = "HotfixVersion";
    public static final String ENV_FILE_DIR = "FilesDir";
    public static final String ENV_EXTERNAL_DIR = "ExternalDir";

    public static final String SEA_YUENAN_TAGS_FILE = "lt_sea_yuenan_tags_file";
    public static final String SEA_YUENAN_IS_FRIST_PAGE_SHOW = "lt_sea_yuenan_is_first_page_show";
    public static final String SEA_YUENAN_REGISTER_DATA = "lt_sea_yuenan_register_data";
    public static final String COPY_OLDFILES = "copy_oldfiles";

    /**
     * Firebase, AppsFlyer, Adjust and the unsuffixed set each get their own key and file value, so
     * no two providers share a name.
     */
    public static final String ACTIVATE_REPORT_KEY_FIREBASE = "activate_reported_type_firebase";
    public static final String ACTIVATE_REPORT_FILE_FIREBASE = "activate_report_file_firebase";

    public static final String ACTIVATE_REPORT_KEY_APPSFLYER = "activate_reported_type_appsflyer";
    public static final String ACTIVATE_REPORT_FILE_APPSFLYER = "activate_report_file_appsflyer";

    public static final String ACTIVATE_REPORT_KEY_ADJUST = "activate_reported_type_adjust";
    public static final String ACTIVATE_REPORT_FILE_ADJUST = "activate_report_file_adjust";

    public static final String ACTIVATE_REPORT_KEY = "activate_reported_type";
    public static final String ACTIVATE_REPORT_FILE = "activate_report_file";

    public static final String SOCIAL_PLUG_WX = "WXShare";
    public static final String SOCIAL_PLUG_QQ = "QQShare";

    public static final String SHUSHU_SDK_REPORT_KEY_INIT = "init_ltsdk";
    public static final String SHUSHU_SDK_REPORT_KEY_LOGIN = "login_ltsdk";
    public static final String SHUSHU_SDK_REPORT_KEY_VIEW = "view_ltsdk";
    public static final String SHUSHU_SDK_REPORT_KEY_CLICK = "click_ltsdk";

    public static final String VIOLATION_APP_INFO_FILE = "violation_app_info_file";
    public static final String VIOLATION_APP_INFO_LIST = "violation_app_info_list";
    public static final String VIOLATION_APP_INFO_DATE = "violation_app_info_date";

    /**
     * The package name of the Xposed installer app.
     */
    public static final String XPOSED_INSTALLER_PAKAGENAME= "de.robv.android.xposed.installer";

    /**
     * Not a compile-time constant: it is computed at class initialization by the native G2, which
     * first runs SocketHelper's static initializer. If the native library is missing, the
     * resulting Error also fails SdkConstant's initialization, and NEW_MAC_GAMES and MONITOR_PLUGS
     * become unreachable too.
     */
    public static final String G_2 = SocketHelper.G2();
}
