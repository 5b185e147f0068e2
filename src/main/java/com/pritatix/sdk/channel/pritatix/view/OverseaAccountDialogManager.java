/*
 * Keeps one lazily built instance of each overseas-account dialog in a holder-class singleton, and
 * either returns that instance or pushes it onto DialogStack to show it. Every getter and show
 * method first calls checkActivity, so all cached dialogs belong to the last Activity passed in.
 * Passing a different Activity clears the whole cache, and the next call builds fresh dialogs on
 * it. The bind and change connect dialogs are separate AccountConnectDialog objects; only the bind
 * one gets setShowBind.
 */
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
     * The Activity the cached dialogs were built with.
     */
    private Activity mActivity;

    /**
     * Holder idiom: INSTANCE is created when this nested class is first loaded, which is on the
     * first getInstanse call, and JVM class initialization creates it exactly once.
     */
    private static class DialogManagerHolder{
        private static final OverseaAccountDialogManager INSTANCE = new OverseaAccountDialogManager();
    }

    public static OverseaAccountDialogManager getInstanse(){
        return DialogManagerHolder.INSTANCE;
    }

    /**
     * Each dialog is cached while the same Activity is passed; another Activity (e.g. one that
     * replaced a destroyed one) drops the cached dialogs, so they are built again on it.
     */
    private void checkActivity(Activity context){
        if (context != mActivity) {
            mActivity = context;
            accountCenterDialog = null;
            accountConnectDialogForBind = null;
            accountConnectDialogForChange = null;
            privacyProtocolDialog = null;
            userBirthYearChooseDialog = null;
        }
    }

    /**
     * Here setShowBind runs only when the dialog is first built. showAccountConnectDialogForBind
     * runs it on every call, and it works on this same cached object.
     */
    public AccountConnectDialog getAccountConnectDialogForBind(Activity context){
        checkActivity(context);
        if (accountConnectDialogForBind == null) {
            accountConnectDialogForBind = new AccountConnectDialog(context);
            accountConnectDialogForBind.setShowBind();
        }
        return accountConnectDialogForBind;
    }

    /**
     * This is a different object from the bind dialog and never gets setShowBind, so both setups
     * can exist at once.
     */
    public AccountConnectDialog getAccountConnectDialogForChange(Activity context){
        checkActivity(context);
        if (accountConnectDialogForChange == null) {
            accountConnectDialogForChange = new AccountConnectDialog(context);
        }
        return accountConnectDialogForChange;
    }

    public PrivacyProtocolDialog getPrivacyProtocolDialog(Activity context){
        checkActivity(context);
        if (privacyProtocolDialog == null) {
            privacyProtocolDialog = new PrivacyProtocolDialog(context);
            // The cached instance starts in manage mode; a later showNormal on the same object
            // switches it to login mode for every caller.
            privacyProtocolDialog.showManagePage();
        }
        return privacyProtocolDialog;
    }

    public void showAccountCenterDialog(Activity context){
        checkActivity(context);
        if (accountCenterDialog == null) {
            accountCenterDialog = new AccountCenterDialog(context);
        }
        // The same cached object is pushed on every call while the Activity stays the same.
        DialogStack.getInstance().push(accountCenterDialog, context);
    }

    public void showAccountConnectDialogForBind(Activity context){
        checkActivity(context);
        if (accountConnectDialogForBind == null) {
            accountConnectDialogForBind = new AccountConnectDialog(context);
        }
        // This is applied on every show, not only on creation, so the dialog is in bind mode each
        // time it is pushed.
        accountConnectDialogForBind.setShowBind();
        DialogStack.getInstance().push(accountConnectDialogForBind, context);
    }

    public void showAccountConnectDialogForChange(Activity context){
        checkActivity(context);
        if (accountConnectDialogForChange == null) {
            accountConnectDialogForChange = new AccountConnectDialog(context);
        }
        DialogStack.getInstance().push(accountConnectDialogForChange, context);
    }

    public void showPrivacyProtocolDialog(Activity context){
        checkActivity(context);
        if (privacyProtocolDialog == null) {
            privacyProtocolDialog = new PrivacyProtocolDialog(context);
            // Only a newly built dialog is put in manage mode. A cached one keeps whatever mode
            // showNormal or showManagePage last set.
            privacyProtocolDialog.showManagePage();
        }
        DialogStack.getInstance().push(privacyProtocolDialog, context);
    }

    public void showUserBirthYearChooseDialog(Activity context){
        checkActivity(context);
        if (userBirthYearChooseDialog == null) {
            userBirthYearChooseDialog = new UserBirthYearChooseDialog(context, new Callable<Object>() {
                @Override
                public void call(Object data) {

                }
            });
        }
        DialogStack.getInstance().push(userBirthYearChooseDialog, context);
    }

    /**
     * The constructor is private, so instances come only through getInstanse.
     */
    private OverseaAccountDialogManager(){}
}
