/*
 * Shows a privacy-consent dialog on top of BaseCommonLongPanelDialog and turns the user's answer
 * into either a callback or an exit of the app. The constructor loads the layout, registers
 * initViewAction as the sub-view hook, and sends back and close through the refusal path.
 * initViewAction fills the texts, links the two protocol labels to openSDKActivity, and wires a
 * confirm button and a back button through initBtnAnimation, while setAgreement keeps the
 * isAgreement flag in step with a checkbox image. Confirming while isAgreement is true calls the
 * callback stored by showNormal with true. Backing out, closing or pressing the back button all go
 * through reportDisagreementPolicy, which reports the refusal and then finishes the activity and
 * ends the process.
 */
package com.pritatix.sdk.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.dialog.BaseCommonLongPanelDialog;
import com.pritatix.sdk.js.BaseObject;
import com.pritatix.sdk.shushu.ShushuLogHelper;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.LocalLanguageUtil;
import com.pritatix.sdk.util.ObjectUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 公用的显示 隐私协议的弹窗
 */
public class SeaPolicyProtocolsDialog  extends BaseCommonLongPanelDialog{

    /**
     * Receives true when the user confirms with agreement given; only showNormal sets it, and the
     * confirm handler calls it directly, so showNormal has to have run before the user can press
     * confirm.
     */
    private Callable mCallback;
    //判断是否同意了的flag
    private boolean isAgreement = false;
    /**
     * The activity the dialog belongs to; it supplies resources and starts the protocol pages, and
     * it is the activity finished on refusal.
     */
    private Activity mContext;

    /**
     * Back and close on the base panel both count as refusing the policy, so either one ends in
     * reportDisagreementPolicy and an exit of the app.
     */
    public SeaPolicyProtocolsDialog(final Activity context) {
        super(context);
        mContext = context;
        setContentView("ltsea_privacy_protocol_dialog", true);
        setOnCreateSubViewListener(new BaseCommonLongPanelDialog.IOnCreateSubViewListener() {

            @Override
            public void setSubViewAction(View longPanelView, int contentViewIndex) {
                // Every lookup needs longPanelView, so all view wiring waits for this hook instead
                // of running in the constructor.
                initViewAction(longPanelView, contentViewIndex);
            }
        });
        setListener(new BaseCommonLongPanelDialog.Listener() {

            @Override
            public void onBack() {
                reportDisagreementPolicy(context);
            }

            @Override
            public void onClose() {
                reportDisagreementPolicy(context);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initBtnAnimation(final Button button, final View.OnClickListener listener) {
        button.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;
            private float offsetX;
            private float offsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // ACTION_DOWN records the start point and ACTION_UP measures the drag; other
                    // actions, such as ACTION_MOVE, change nothing.
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        offsetX = event.getX() - startX;
                        offsetY = event.getY() - startY;

                        // The axis with the larger movement picks the branch, and a drag of 5
                        // pixels or less on that axis plays nothing; e.g. down at (10,10) and up
                        // at (2,13) gives offsetX -8 and offsetY 3, so the left branch plays,
                        // while a drag of (4,2) plays nothing. All four directions play the same
                        // animation.
                        if (Math.abs(offsetX) > Math.abs(offsetY)) {
                            if (offsetX < -5) { // 向左滑
                                ObjectAnimator objAnimatorLeft = ObjectAnimator
                                    .ofFloat(button, "scaleX", 1, 0.6f, 1);
                                objAnimatorLeft.start();
                            } else if (offsetX > 5) { // 向右滑
                                ObjectAnimator objAnimatorRight = ObjectAnimator
                                    .ofFloat(button, "scaleX", 1, 0.6f, 1);
                                objAnimatorRight.start();
                            }
                        } else {
                            if (offsetY < -5) { // 向上滑
                                ObjectAnimator objAnimatorTop = ObjectAnimator
                                    .ofFloat(button, "scaleX", 1, 0.6f, 1);
                                objAnimatorTop.start();
                            } else if (offsetY > 5) { // 向下滑
                                ObjectAnimator objAnimatorBottom = ObjectAnimator
                                    .ofFloat(button, "scaleX", 1, 0.6f, 1);
                                objAnimatorBottom.start();
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the touch unconsumed, so the long-click and click
                // listeners below still receive the gesture.
                return false;
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ObjectAnimator objectAnimator = ObjectAnimator
                    .ofFloat(button, "scaleX", 1, 0.6f, 1);
                objectAnimator.start();
                // Returning false marks the long press as not handled by this listener.
                return false;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                ObjectAnimator objectAnimator = ObjectAnimator
                    .ofFloat(button, "scaleX", 1, 0.6f, 1);
                // The caller's listener runs from onAnimationEnd, so the real action happens only
                // after the squeeze has played.
                objectAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onClick(v);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                objectAnimator.start();

            }
        });
    }

    private void initViewAction(View longPanelView, int contentViewIndex) {
        // With no stored activity the panel is left without any handlers.
        final Activity activity = mContext;
        if (null == activity) {
            return;
        }
        // A failure while finding or casting any view stops the wiring at that point; views wired
        // earlier keep their handlers.
        try {
            //设置说明文字
            TextView contentTv = (TextView) longPanelView.findViewById(ResUtil.getResId(activity, "id", "info_text"));
            contentTv.setText(ResUtil.getLocalString("lt_privacy_common_read_protocol"));
            //设置协议文字带下滑线
            TextView userTv = (TextView) longPanelView.findViewById(ResUtil.getResId(activity, "id", "protocol_text"));

            LocalLanguageUtil.getInstance().getCurrentLanguage();
            // setFlags replaces all paint flags with the underline flag alone rather than adding
            // it to the existing ones.
            userTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            userTv.setText(ResUtil.getLocalString("lt_privacy_common_user_protocol"));
            userTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The config manager is asked with type 2 for the user-protocol address; the
                    // privacy label below asks with type 1.
                    String userAgreement = SdkConfigManager.getInstanse().getPrivacyProtocolUrl(mContext,2);
                    openSDKActivity(activity, userAgreement);
                }
            });
            //隐私协议带下划线
            TextView privacyAgreementTv = (TextView) longPanelView
                .findViewById(ResUtil.getResId(activity, "id", "privacy_text"));
            privacyAgreementTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            privacyAgreementTv
                .setText(ResUtil.getLocalString("lt_privacy_common_private"));
            privacyAgreementTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String privacyAgreement = SdkConfigManager.getInstanse().getPrivacyProtocolUrl(mContext,1);
                    openSDKActivity(activity, privacyAgreement);
                }
            });
            // Both button rows exist in the layout; the single-button row is shown, and the
            // two-button row hidden, only when the refuse button is configured to be closed.
            int cl_two_btns_id = ResUtil.getResId(activity, "id", "cl_two_btns");
            int cl_one_btns_id = ResUtil.getResId(activity, "id", "cl_one_btns");
            View cl_two_btns = longPanelView.findViewById(cl_two_btns_id);
            View cl_one_btns = longPanelView.findViewById(cl_one_btns_id);

             //初始化右侧按钮  id不同
            int btn_right = ResUtil.getResId(activity, "id", "btn_right");
            //隐藏拒绝按钮
            if (SdkConfigManager.getInstanse().isNeedCloseRefuseBtn()){
                // The single-button row has its own confirm button id, so the lookup below must
                // switch to it together with the visibility change.
                btn_right = ResUtil.getResId(activity, "id", "btn_right_confirm");
                cl_two_btns.setVisibility(View.GONE);
                cl_one_btns.setVisibility(View.VISIBLE);
            }
            Button btnRight = (Button) longPanelView.findViewById(btn_right);
            btnRight.setText(ResUtil.getLocalString("lt_other_common_ok"));
            initBtnAnimation(btnRight, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Confirm succeeds only with isAgreement set; otherwise a short toast asks the
                    // user to accept first and nothing else happens.
                    if (isAgreement) {
                        mCallback.call(true);
                    } else {
                        String tips = ResUtil.getLocalString("lt_android_login_agreement_privacy");
                        Toast.makeText(activity,
                            tips,
                            Toast.LENGTH_SHORT)
                            .show();
                    }
                }
            });

            Button btnLeft = (Button) longPanelView.findViewById(ResUtil.getResId(activity, "id", "btn_left"));
            btnLeft.setText(ResUtil.getLocalString("lt_privacy_common_protocol_back"));
            initBtnAnimation(btnLeft, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The back button counts as refusing, the same as closing the panel.
                    reportDisagreementPolicy(activity);
                }
            });

            // Runs after both buttons are wired; when privacy checking is configured it sets
            // isAgreement to true straight away.
            setAgreement(activity,longPanelView, new Callable<Boolean>() {
                @Override
                public void call(Boolean isAgree) {
                    isAgreement = isAgree;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 小米11需要单独处理地址
     */
    private boolean isXiaomiEleven(){
        try{
            String deviceBrand = PhoneUtil.getDeviceBrand();
            String tmpBrand = deviceBrand.trim();
            String upperBrand = tmpBrand.toUpperCase();
            if (upperBrand.contains("XIAOMI") && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                return true;
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /***
     * 处理协议打开activity不能正常显示的问题
     */
    private void openSDKActivity(Activity activityTarget, String urlAddress){
        if (isXiaomiEleven() && SdkConfigManager.getInstanse().isOpenYuenanCheck()){
            openUrlOut(activityTarget,urlAddress);
        }else{
            Bundle param = new Bundle();
            param.putString("url", urlAddress);
            param.putString("objectName", BaseObject.class.getName());
            Intent intent = new Intent();
            intent.setClass(activityTarget, SdkActivity.class);
            intent.putExtras(param);
            activityTarget.startActivity(intent);
        }
    }

    /**
     * 小米11打开url地址
     */
    private void openUrlOut(Activity context ,String url){
        try{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 上报不同意的情况
     */
    private void reportDisagreementPolicy(final Activity activity) {
        try {
            if (SdkConfigManager.getInstanse().isYuenanGzone()) {
                String tagsFileName = "lt_sea_yuenan_tags_file";
                String firstPageShowKey = "lt_sea_yuenan_is_first_page_show";
                SharedPreferencesUtil.put(activity, tagsFileName, firstPageShowKey,false);
            }

            // The payload is a one-entry map, so the JSON data holds only the time of refusal in
            // the yyyy-MM-dd HH:mm:ss pattern.
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("time", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss"));
            String data = ObjectUtil.toJson(objectMap);
            ShushuLogHelper.getInstance().clickReport(activity, "首次弹窗不同意相关政策", data, new Callable<Object>() {
                @Override
                public void call(Object o) {
                    // finish closes the activity and System.exit(0) then ends the whole process,
                    // so nothing of the app keeps running after a refusal.
                    activity.finish();
                    System.exit(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
            System.exit(0);
        }
    }

    /**
     * 设置复选框是否选择
     * */
    private void setAgreement(final Activity activity, View view, final Callable<Boolean> callable) {
        try {
            final ImageView button = (ImageView) view.findViewById(ResUtil.getResId(activity, "id", "iv_agreement_btn"));
            button.setImageResource(ResUtil.getMipmapId(activity,"ic_sea_agreement_unchoose_round"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAgreement) {
                        button.setImageResource(ResUtil.getMipmapId(activity,"ic_sea_agreement_unchoose_round"));
                        callable.call(false);
                    } else {
                        button.setImageResource(ResUtil.getMipmapId(activity,"ic_sea_agreement_choose_round"));
                        callable.call(true);
                    }
                }
            });
            // With isNeedCheckPrivacy true the checkbox is hidden and agreement is granted up
            // front, so confirm works without a tap on the box.
            if (SdkConfigManager.getInstanse().isNeedCheckPrivacy()) {
                button.setVisibility(View.GONE);
                callable.call(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure before callable runs leaves isAgreement false, so confirm keeps showing
            // its toast; a long toast reports the problem.
            Toast.makeText(activity, ResUtil.getLocalString("lt_android_exception_happened_tips"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the callback that a successful confirm calls with true; the method does nothing else.
     */
    public void showNormal(Callable callback){
        mCallback = callback;
    }
}
