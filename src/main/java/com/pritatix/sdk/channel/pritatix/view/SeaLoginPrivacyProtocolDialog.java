/*
 * Shows an account-level privacy agreement inside the common long panel and reports the player's
 * choice to PritatixServiceLite. The constructor names the content layout and registers
 * initProtocolView, which fills the texts from localized strings, links the two documents, picks
 * the confirm button and sets up the agreement checkbox each time the content view is built.
 * showNormal must be called before the player confirms or refuses, since both handlers read the
 * stored account id and callback when clicked. The isAgreement flag is the state shared between
 * the checkbox and the confirm button; config values decide whether the refuse button and the
 * checkbox appear at all.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixServiceLite;
import com.pritatix.sdk.js.BaseObject;
import com.pritatix.sdk.overseaui.view.CommonLongPanelDialog;
import com.pritatix.sdk.util.ResUtil;

/**
 * 登录后的账号隐私协议弹窗: the per-account agreement shown after login (layout
 * "ltsea_privacy_protocol_dialog", as the first-start SeaPolicyProtocolsDialog). Confirming, with the
 * box ticked, records the agreement for the account and calls the callback given to showNormal; the
 * refuse button reports the refusal for the account, which ends the app.
 */
public class SeaLoginPrivacyProtocolDialog extends CommonLongPanelDialog {

    private Activity mActivity;
    /**
     * Account id passed to PritatixServiceLite when the player agrees or refuses; it stays null
     * until showNormal runs.
     */
    private String mSid;
    private Callable mCallback;
    /**
     * True once the box is ticked, or from the start when the config hides the box; confirm is
     * refused while it is false.
     */
    private boolean isAgreement = false;

    public SeaLoginPrivacyProtocolDialog(Activity activity) {
        super(activity);
        mActivity = activity;
        setContentView("ltsea_privacy_protocol_dialog", true);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View subView, int index) {
                initProtocolView(subView);
            }
        });
    }

    /**
     * Stores the account and the callback; it does not show the panel. The callback receives true
     * when the player agrees.
     */
    public void showNormal(String sid, Callable callback) {
        // Both values are read only inside the click handlers, so calling this after the view is
        // built still takes effect.
        mSid = sid;
        mCallback = callback;
    }

    private void initProtocolView(View subView) {
        final Activity activity = mActivity;
        if (activity == null) {
            return;
        }
        TextView infoText = (TextView) subView.findViewById(ResUtil.getResId(activity, "id", "info_text"));
        infoText.setText(ResUtil.getLocalString("lt_privacy_common_read_protocol"));

        // Both document links are underlined text views that open the URL in the SDK web activity.
        TextView userProtocol = (TextView) subView.findViewById(ResUtil.getResId(activity, "id", "protocol_text"));
        userProtocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userProtocol.setText(ResUtil.getLocalString("lt_privacy_common_user_protocol"));
        userProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user-agreement link asks the config for URL type 2, the privacy-policy link
                // for type 1.
                openProtocolPage(activity, SdkConfigManager.getInstanse().getPrivacyProtocolUrl(activity, 2));
            }
        });

        TextView privacyText = (TextView) subView.findViewById(ResUtil.getResId(activity, "id", "privacy_text"));
        privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyText.setText(ResUtil.getLocalString("lt_privacy_common_private"));
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProtocolPage(activity, SdkConfigManager.getInstanse().getPrivacyProtocolUrl(activity, 1));
            }
        });

        // By default the confirm button is btn_right in the two-button row; when the config hides
        // the refuse button, the one-button row is shown and its btn_right_confirm becomes the
        // confirm button instead.
        int confirmId = ResUtil.getResId(activity, "id", "btn_right");
        if (SdkConfigManager.getInstanse().isNeedCloseRefuseBtn()) {
            confirmId = ResUtil.getResId(activity, "id", "btn_right_confirm");
            subView.findViewById(ResUtil.getResId(activity, "id", "cl_two_btns")).setVisibility(View.GONE);
            subView.findViewById(ResUtil.getResId(activity, "id", "cl_one_btns")).setVisibility(View.VISIBLE);
        }
        Button confirmBtn = (Button) subView.findViewById(confirmId);
        confirmBtn.setText(ResUtil.getLocalString("lt_other_common_ok"));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the tick, a toast asks the player to agree and neither the agreement nor
                // the callback happens.
                if (!isAgreement) {
                    Toast.makeText(activity, ResUtil.getLocalString("lt_android_login_agreement_privacy"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The agreement is recorded before the callback runs, so code reacting to the
                // callback sees it stored already.
                PritatixServiceLite.addAgreePrivacyPolicy(mSid, activity);
                if (mCallback != null) {
                    // The callback is optional; a null one still records the agreement.
                    mCallback.call(true);
                }
            }
        });

        Button refuseBtn = (Button) subView.findViewById(ResUtil.getResId(activity, "id", "btn_left"));
        refuseBtn.setText(ResUtil.getLocalString("lt_privacy_common_protocol_back"));
        refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refuse button is wired even when its row is hidden by config; the fixed
                // Chinese text is sent as the refusal reason.
                PritatixServiceLite.reportDisagreeSeaPolicy(mSid, activity, "不同意相关政策");
            }
        });

        final ImageView agreementBtn = (ImageView) subView.findViewById(ResUtil.getResId(activity, "id", "iv_agreement_btn"));
        // Reset whenever the view is built, so a rebuilt panel starts unticked and shows the
        // unticked icon.
        isAgreement = false;
        agreementBtn.setImageResource(ResUtil.getMipmapId(activity, "ic_sea_agreement_unchoose_round"));
        agreementBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and swaps the icon to match.
                isAgreement = !isAgreement;
                agreementBtn.setImageResource(ResUtil.getMipmapId(activity,
                        isAgreement ? "ic_sea_agreement_choose_round" : "ic_sea_agreement_unchoose_round"));
            }
        });
        // The config may skip the box: agreement is then preset.
        if (SdkConfigManager.getInstanse().isNeedCheckPrivacy()) {
            agreementBtn.setVisibility(View.GONE);
            isAgreement = true;
        }
    }

    /**
     * Opens the URL in SdkActivity, passing BaseObject's class name under objectName next to the
     * url extra.
     */
    private void openProtocolPage(Activity activity, String url) {
        Bundle param = new Bundle();
        param.putString("url", url);
        param.putString("objectName", BaseObject.class.getName());
        Intent intent = new Intent();
        intent.setClass(activity, SdkActivity.class);
        intent.putExtras(param);
        activity.startActivity(intent);
    }
}
