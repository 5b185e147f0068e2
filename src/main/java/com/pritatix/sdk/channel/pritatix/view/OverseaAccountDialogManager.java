package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.dialog.DialogStack;

/**
 * 外区账号相关弹框管理
 */
public class OverseaAccountDialogManager {


    private AccountCenterDialog accountCenterDialog;

    private AccountConnectDialog accountConnectDialogForBind;

    private AccountConnectDialog accountConnectDialogForChange;

    private PrivacyProtocolDialog privacyProtocolDialog;

    private UserBirthYearChooseDialog userBirthYearChooseDialog;

    /**
     * Holder idiom: the single instance is created on the first getInstanse call, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class DialogManagerHolder{
        private static final OverseaAccountDialogManager INSTANCE = new OverseaAccountDialogManager();
    }

    public static OverseaAccountDialogManager getInstanse(){
        return DialogManagerHolder.INSTANCE;
    }

    /**
     * Each dialog is cached for the life of the singleton, so it stays bound to the Activity
     * passed when it was first created; later context arguments are ignored.
     */
    public AccountConnectDialog getAccountConnectDialogForBind(Activity context){
        if (accountConnectDialogForBind == null) {
            accountConnectDialogForBind = new AccountConnectDialog(context);
            // Bind mode is applied here only at creation; showAccountConnectDialogForBind
            // reapplies it on every show.
            accountConnectDialogForBind.setShowBind();
        }
        return accountConnectDialogForBind;
    }

    /**
     * This instance never gets setShowBind, which keeps it separate from the bind instance.
     */
    public AccountConnectDialog getAccountConnectDialogForChange(Activity context){
        if (accountConnectDialogForChange == null) {
            accountConnectDialogForChange = new AccountConnectDialog(context);
        }
        return accountConnectDialogForChange;
    }

    public PrivacyProtocolDialog getPrivacyProtocolDialog(Activity context){
        if (privacyProtocolDialog == null) {
            privacyProtocolDialog = new PrivacyProtocolDialog(context);
            // The cached instance starts in manage mode; a later showNomal on the same object
            // switches it to login mode for every caller.
            privacyProtocolDialog.showManagePage();
        }
        return privacyProtocolDialog;
    }

    public void showAccountCenterDialog(Activity context){
        if (accountCenterDialog == null) {
            accountCenterDialog = new AccountCenterDialog(context);
        }
        DialogStack.getInstance().push(accountCenterDialog, context);
    }

    public void showAccountConnectDialogForBind(Activity context){
        if (accountConnectDialogForBind == null) {
            accountConnectDialogForBind = new AccountConnectDialog(context);
        }
        accountConnectDialogForBind.setShowBind();
        DialogStack.getInstance().push(accountConnectDialogForBind, context);
    }

    public void showAccountConnectDialogForChange(Activity context){
        if (accountConnectDialogForChange == null) {
            accountConnectDialogForChange = new AccountConnectDialog(context);
        }
        DialogStack.getInstance().push(accountConnectDialogForChange, context);
    }

    public void showPrivacyProtocolDialog(Activity context){
        if (privacyProtocolDialog == null) {
            privacyProtocolDialog = new PrivacyProtocolDialog(context);
            privacyProtocolDialog.showManagePage();
        }
        DialogStack.getInstance().push(privacyProtocolDialog, context);
    }

    public void showUserBirthYearChooseDialog(Activity context){
        if (userBirthYearChooseDialog == null) {
            userBirthYearChooseDialog = new UserBirthYearChooseDialog(context, new Callable<Object>() {
                @Override
                public void call(Object data) {

                }
            });
        }
        DialogStack.getInstance().push(userBirthYearChooseDialog, context);
    }

    private OverseaAccountDialogManager(){}
}
