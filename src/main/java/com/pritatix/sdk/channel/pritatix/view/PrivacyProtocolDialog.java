/*
 * Privacy-notice dialog with tappable user-agreement and privacy-policy links, built on
 * CommonLongPanelDialog through a sub-view listener that calls initViewAction. It works in two
 * modes that callers set through showManagePage or showNormal. In manage mode the left button asks
 * whether to withdraw consent and log out. In login mode the left button accepts and runs the
 * login callback, while the right button finishes the Activity and ends the process. Both buttons
 * play a scaleX squeeze, and a click acts only once that animation ends.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixServiceLite;
import com.pritatix.sdk.channel.pritatix.PritatixUserManagerLite;
import com.pritatix.sdk.js.BaseObject;
import com.pritatix.sdk.overseaui.view.CommonLongPanelDialog;
import com.pritatix.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.pritatix.sdk.util.LocalLanguageUtil;
import com.pritatix.sdk.util.ResUtil;

/**
 * 外区隐私政策弹框
 */
public class PrivacyProtocolDialog extends CommonLongPanelDialog {

    /**
     * The Activity the dialog was built on, used for resources, starting pages and finishing.
     */
    private Activity mContext;
    /**
     * Set only by showNormal; it is called with null when the left button is pressed in login
     * mode.
     */
    private Callable mLoginCallback;
    /**
     * Decides the button labels in initViewAction and the button actions at click time. It is
     * false (login mode) until showManagePage is called.
     */
    private boolean isManage = false;
    private boolean isDialog = false;

    public PrivacyProtocolDialog(Activity context) {
        super(context);
        mContext = context;
        setContentView("privacy_protocol_dialog", true);
        // Labels are chosen from isManage when this runs, but click handlers read isManage at the
        // moment of each click.
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View subView, int type) {
                initViewAction(subView, type);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initBtnAnimation(Button button,View.OnClickListener listener){
        button.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;
            private float offsetX;
            private float offsetY;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    int action = motionEvent.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            startX = motionEvent.getX();
                            startY = motionEvent.getY();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            offsetX = motionEvent.getX() - startX;
                            offsetY = motionEvent.getY() - startY;

                            // The longer axis of the drag decides which offset is tested; every
                            // direction plays the same animation. For example, down at (10,10) and
                            // up at (3,12) give offsetX −7 against offsetY 2, and −7 < −5, so the
                            // squeeze plays.
                            if (Math.abs(offsetX) > Math.abs(offsetY)) {
                                //X轴移动
                                if (offsetX < -5) {
                                    ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.60f, 1f).start();
                                } else if (offsetX > 5) {
                                    ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.60f, 1f).start();
                                }
                            } else {
                                //y轴移动
                                if (offsetY < -5) {
                                    ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.60f, 1f).start();
                                } else if (offsetY > 5) {
                                    ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.60f, 1f).start();
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.60f, 1f).start();
                // Returning false leaves the long press unconsumed, so a click still follows on
                // release.
                return false;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.60f,1f);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The real action is delayed until the 1 → 0.6 → 1 scaleX run has
                        // finished.
                        listener.onClick(view);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animator.start();
            }
        });
    }

    private void initViewAction(View subView, int index) {
        final Activity activity = mContext;
        // Without an Activity nothing is wired.
        if (activity == null) {
            return;
        }


        // 设置文本
        TextView infoText = subView.findViewById(ResUtil.getResId(activity, "id", "info_text"));
        infoText.setText(ResUtil.getLocalString("lt_privacy_common_read_protocol"));

        TextView userProtocol = subView.findViewById(ResUtil.getResId(activity, "id", "protocol_text"));

        LocalLanguageUtil.getInstance().getCurrentLanguage();
        userProtocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userProtocol.setText(ResUtil.getLocalString("lt_privacy_common_user_protocol"));
        userProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user-agreement link asks SdkConfigManager for type 2 and the privacy link
                // below asks for type 1.
                String userUrl = SdkConfigManager.getInstanse().getPrivacyProtocolUrl(mContext,2);
                openSDKActivity(activity, userUrl);
            }
        });

        TextView privacyText = subView.findViewById(ResUtil.getResId(activity, "id", "privacy_text"));
        privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyText.setText(ResUtil.getLocalString("lt_privacy_common_private"));
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String privacyUrl = SdkConfigManager.getInstanse().getPrivacyProtocolUrl(mContext, 1);
                openSDKActivity(activity, privacyUrl);
            }
        });

        Button btnRight = (Button) subView.findViewById(ResUtil.getResId(activity, "id", "btn_right"));
        btnRight.setText(ResUtil.getLocalString("lt_privacy_common_protocol_back"));
        initBtnAnimation(btnRight, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // back() runs in both modes. Only in login mode does declining also finish the
                // Activity and end the process with System.exit(0).
                back();
                if (!isManage) {
                    activity.finish();
                    System.exit(0);
                }
            }
        });


        // 设置左按钮
        Button leftButton = (Button) subView.findViewById(ResUtil.getResId(activity, "id", "btn_left"));
        leftButton.setText(ResUtil.getLocalString("lt_other_common_ok"));
        initBtnAnimation(leftButton, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In manage mode this button does not dismiss; it opens a confirmation tip whose
                // left choice withdraws consent.
                if (isManage) {
                    OverseaShowTipDialogManager.getInstanse().showCancelPrivacyPolicy(activity, new OverseaShowTipDialogManager.DClickListener() {
                        @Override
                        public boolean left() {
                            UserBean userBean = PritatixUserManagerLite.getInstance().getLoginUser();
                            // Without a logged-in user or session id, a toast is shown and no
                            // request is sent.
                            if (userBean == null || userBean.getSid() == null) {
                                Toast.makeText(activity, ResUtil.getLocalString("lt_android_data_format_msg"), Toast.LENGTH_LONG).show();
                                return false;
                            }
                            String sid = userBean.getSid();
                            // sid is read once before userLogout and reused for both the
                            // disagreement call and the report after logout.
                            PritatixServiceLite.disagreePrivacyPolicy(sid, activity);
                            PritatixUserManagerLite.getInstance().userLogout(activity);
                            PritatixServiceLite.reportDisagreeSeaPolicy(sid, activity, "取消授权并退出");

                            return false;
                        }

                        @Override
                        public boolean right() {
                            return false;
                        }
                    });
                }else {
                    // In login mode, accepting dismisses the dialog and then runs the login
                    // callback, if one was set.
                    dismiss();
                    if(mLoginCallback!=null){
                        mLoginCallback.call(null);
                    }
                }
            }
        });



        // These labels reflect isManage when the sub-view is set up. Switching mode later changes
        // click behaviour but not these texts until initViewAction runs again.
        if(isManage){
            leftButton.setText(ResUtil.getLocalString("lt_android_cancel_privacy_policy_text"));

            // 返回
            btnRight.setText(ResUtil.getLocalString("lt_privacy_common_protocol_back"));
        }
    }

    /**
     *
     * @Description 判断文件是否存在
     */
    private boolean isFileExists(String str) {
        try {
            String[] files = mContext.getAssets().list("html/localProtocols");
            if (files != null) {
                if (files.length > 0) {
                    for (String s : files) {
                        if (s.equals(str)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 用于打开sdk activity容器
     */
    private void openSDKActivity(Activity activity, String url) {
        // Both extras are strings: the page URL and the bridge class passed by its name rather
        // than as an instance. SdkActivity opens on top of activity.
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("objectName", BaseObject.class.getName());

        Intent intent = new Intent();
        intent.setClass(activity, SdkActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * 管理页面
     */
    public void showManagePage() {
        // Only the flag changes; the labels follow on the next sub-view setup and the actions on
        // the next click.
        isManage = true;
    }

    /**
     * 登录页面
     */
    public void showNormal(Callable callable){
        // Resets isManage, so a dialog used as a manage page afterwards needs showManagePage
        // again.
        mLoginCallback = callable;
        isDialog = true;
        isManage = false;
    }


}
