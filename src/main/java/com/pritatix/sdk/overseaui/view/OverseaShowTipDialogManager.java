package com.pritatix.sdk.overseaui.view;

import android.app.Activity;
import android.util.LruCache;
import android.view.View;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;

public class OverseaShowTipDialogManager {
    private LruCache<String, OverseaCommonDialog> mMemoryCache = new LruCache<>(10);
    /**
     * The Activity the cached dialogs were built with.
     */
    private Activity mActivity;

    public static OverseaShowTipDialogManager getInstanse() {
        return DialogManagerHolder.INSTANCE;
    }

    private static class DialogManagerHolder {
        private static final OverseaShowTipDialogManager INSTANCE = new OverseaShowTipDialogManager();
    }

    private OverseaShowTipDialogManager() {
    }

    /**
     * The dialogs are cached while the same Activity is passed; another Activity (e.g. one that
     * replaced a destroyed one) empties the cache, so they are built again on it.
     */
    private void checkActivity(Activity activity) {
        if (activity != mActivity) {
            mActivity = activity;
            mMemoryCache.evictAll();
        }
    }

    private void showDialog(Activity activity, String title, String message, String leftButtonText, String rightButtonText, DClickListener listener) {
        showDialog(activity, title, message, leftButtonText, rightButtonText, false, listener, null);
    }

    private void showDialog(Activity activity, String title, String message, String leftButtonText, String rightButtonText, DClickListener listener, CommonLongPanelDialog.Listener cancelListener) {
        showDialog(activity, title, message, leftButtonText, rightButtonText, false, listener, cancelListener);
    }

    private void showDialog(Activity activity, String title, String message, String leftButtonText, String rightButtonText, boolean isCanSel, DClickListener listener, CommonLongPanelDialog.Listener cancelListener) {

        checkActivity(activity);
        OverseaCommonDialog dialog = mMemoryCache.get(message);
        if (dialog == null) {
            dialog = new OverseaCommonDialog(activity, isCanSel);
            dialog.setTitle(title).setMessage(message);
            mMemoryCache.put(message, dialog);
        }

        dialog.setLeftButton(leftButtonText, new LOnClickListener(listener, dialog, false))
                .setRightButton(rightButtonText, new LOnClickListener(listener, dialog, true));
        dialog.setListener(cancelListener);
        DialogStack.getInstance().push(dialog, activity);
    }

    public void showNonOverseasUsersDialog(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_login_common_intercept_mainland_tips");
        String rightButtonText = ResUtil.getLocalString("lt_other_common_ok"); //确定
        String leftButtonText = ResUtil.getLocalString("lt_customer_common_contact");//客服系统
        showDialog(activity, title, message, leftButtonText, rightButtonText, true, listener, null);
    }

    public void showActivateGame(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_android_activate_game_msg");
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_other_common_cancel");
        showDialog(activity, title, message, okButtonText, cancelButtonText, listener);
    }


    public void showCancelPrivacyPolicy(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String curMsg = ResUtil.getLocalString("lt_privacy_common_protocol_sure_cancel");
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_privacy_common_protocol_back");
        showDialog(activity, title, curMsg, okButtonText, cancelButtonText, listener);
    }

    /**
     * 已绑定提示
     */
    public void showAccountBinded(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String center = ResUtil.getLocalString("lt_login_common_account_center_title");
        String unbind = ResUtil.getLocalString("lt_login_common_unbind");
        String msg = ResUtil.getLocalString("lt_login_common_has_bind_tips");
        String path = center + "-" + unbind;
        if (!PreCheck.isAnyBlank(msg)) {
            msg = msg.replace("%@-%@", path);
        }
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_other_common_cancel");

        showDialog(activity, title, msg, okButtonText, cancelButtonText, true, listener, null);
    }

    /**
     * 切换账号提示
     */
    public void showSwitchRemind(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_login_common_switch_account_continue");
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_other_common_cancel");
        showDialog(activity, title, message, okButtonText, cancelButtonText, listener);
    }

    /**
     * 绑定提示
     */
    public void showBindRemind(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_android_bind_remind_msg");
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_other_common_cancel");
        showDialog(activity, title, message, okButtonText, cancelButtonText, listener);
    }

    /**
     * 自动登录失败
     */
    public void showAutoLoginFail(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_android_auto_login_fail_msg");
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_other_common_cancel");
        showDialog(activity, title, message, okButtonText, cancelButtonText, listener);
    }

    /**
     * 无绑定创建账号
     */
    public void showGuestCreate(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_android_guest_create_msg");
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_other_common_cancel");
        showDialog(activity, title, message, okButtonText, cancelButtonText, listener);
    }

    /**
     * 无绑定账号去绑定
     */
    public void showGuestGotoBind(Activity activity, DClickListener listener, CommonLongPanelDialog.Listener cancelListener) {
        String title = ResUtil.getLocalString("lt_android_guest_no_bind_title");
        String message = ResUtil.getLocalString("lt_android_guest_no_bind_content");
        String left = ResUtil.getLocalString("lt_android_next_time_text");
        String right = ResUtil.getLocalString("lt_android_guest_no_bind_left");
        showDialog(activity, title, message, left, right, listener, cancelListener);
    }

    /**
     * 游客账号升级
     */
    public void showGuestUpgrade(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_android_guest_upgrade_msg");
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_other_common_cancel");
        showDialog(activity, title, message, okButtonText, cancelButtonText, listener);
    }

    /**
     * 违规充值禁止登录
     */
    public void showBanLoginForViolationRecharge(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_android_account_recharge_due_nologin");
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_customer_common_contact");
        showDialog(activity, title, message, cancelButtonText, okButtonText, listener);
    }

    public void showNoBindAccount(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_login_common_change_account");
        String message = ResUtil.getLocalString("lt_login_common_bind_guest_tips");
        String okButtonText = ResUtil.getLocalString("lt_android_continue_switch_text");
        String cancelButtonText = ResUtil.getLocalString("lt_other_common_cancel");
        showDialog(activity, title, message, okButtonText, cancelButtonText, listener);
    }

    /**
     * 账号提醒
     */
    public void showBanRecharge(Activity activity, DClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_android_account_recharge_due");
        String okButtonText = ResUtil.getLocalString("lt_other_common_ok");
        String cancelButtonText = ResUtil.getLocalString("lt_customer_common_contact");
        showDialog(activity, title, message, cancelButtonText, okButtonText, listener);
    }

    /**
     * GP支付无回调提示
     */
    public OverseaCommonDialog showGpPayNoResponseTipDialog(Activity activity, DAddTextClickListener listener) {
        String title = ResUtil.getLocalString("lt_other_common_tips");
        String message = ResUtil.getLocalString("lt_android_pay_no_notify_content");
        String okButtonText = ResUtil.getLocalString("lt_pay_common_finished");
        String cancelButtonText = ResUtil.getLocalString("lt_pay_common_retry");
        String content = ResUtil.getLocalString("lt_android_pay_no_notify_help");
        return showDialog(activity, title, message, okButtonText, cancelButtonText, false, content, listener);
    }


    /**
     * 可复制邮箱提示
     */
    public void showPleaseUserEmailTipDialog(Activity activity, DAddTextClickListener listener) {
        String email = SdkConfigManager.getInstanse().getHelperEmail();
        String title = ResUtil.getLocalString("lt_android_remind_text");
        String message = ResUtil.getLocalString("lt_login_common_email_contact");
        if (!PreCheck.isAnyBlank(message)) {
            message = message.replace("%@", email);
        }
        String okButtonText = ResUtil.getLocalString("lt_login_common_copy_email");
        String cancelButtonText = ResUtil.getLocalString("lt_other_common_ok");
        showDialog(activity, title, message, okButtonText, cancelButtonText, false, email, listener);
    }


    public interface DClickListener {
        boolean left();

        boolean right();
    }


    private OverseaCommonDialog showDialog(Activity activity, String title, String message, String leftButtonText,
                            String rightButtonText, boolean isCanSel, String content, DAddTextClickListener listener) {


        checkActivity(activity);
        OverseaCommonDialog dialog = mMemoryCache.get(message);
        if (dialog == null) {
            dialog = new OverseaCommonDialog(activity, isCanSel, true, content);
            dialog.setTitle(title);
            mMemoryCache.put(message, dialog);

        }

        dialog.setLeftButton(leftButtonText, new LOnClickListener(listener, dialog, false, false))
                .setRightButton(rightButtonText, new LOnClickListener(listener, dialog, true, false))
                .setMessage(message, new LOnClickListener(listener, dialog, false, true));
        DialogStack.getInstance().push(dialog, activity);
        return dialog;
    }

    public interface DAddTextClickListener extends DClickListener {
        boolean onClickContent();
    }

    private class LOnClickListener implements View.OnClickListener {
        private OverseaCommonDialog alertDialog;
        private DClickListener listener;
        private boolean isRight = false;// 是否是右方按钮
        private boolean isContent = false;// 是否是内容
        private DAddTextClickListener aListener;

        public LOnClickListener(DClickListener listener, OverseaCommonDialog alertDialog, boolean isRight) {
            this.listener = listener;
            this.alertDialog = alertDialog;
            this.isRight = isRight;
        }

        public LOnClickListener(DAddTextClickListener listener, OverseaCommonDialog alertDialog, boolean isRight, boolean isContent) {
            this.aListener = listener;
            this.alertDialog = alertDialog;
            this.isRight = isRight;
            this.isContent = isContent;
        }

        @Override
        public void onClick(View v) {
            if (aListener != null) {
                if (isRight) {
                    if (aListener.right()) {
                        return;
                    }
                    if (alertDialog != null) {
                        alertDialog.back();
                    }
                } else {
                    if (isContent) {
                        aListener.onClickContent();
                    } else {
                        if (aListener.left()) {
                            return;
                        }
                        if (alertDialog != null) {
                            alertDialog.cleanAll();
                        }
                    }
                }
            } else {
                if (isRight) {
                    if (listener != null && listener.right()) {
                        return;
                    }
                    if (alertDialog != null) {
                        alertDialog.back();
                    }
                } else {
                    if (listener != null && listener.left()) {
                        return;
                    }
                    if (alertDialog != null) {
                        alertDialog.cleanAll();
                    }
                }
            }
        }
    }

}
