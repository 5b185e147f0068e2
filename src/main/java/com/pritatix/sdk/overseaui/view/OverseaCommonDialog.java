/*
 * Builds a tip panel from the layout "pritatix_common_tip". The constructor picks the layout, the
 * close button and whether a content line may appear. The setters only store texts and listeners,
 * and they return the dialog so calls can be chained. initTipView copies the stored values into
 * the freshly inflated view each time the panel is shown, so values set after a show appear only
 * on the next show.
 */
package com.pritatix.sdk.overseaui.view;

import android.app.Activity;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritatix.sdk.util.ResUtil;

/**
 * 海外通用提示弹窗: title, message, an optional clickable content line and two buttons
 * (layout "pritatix_common_tip").
 */
public class OverseaCommonDialog extends CommonLongPanelDialog {

    private boolean mHasContent;
    private String mContent;
    private String mTitle;
    private String mMessage;
    private String mLeftText;
    private String mRightText;
    private View.OnClickListener mLeftClick;
    private View.OnClickListener mRightClick;
    private View.OnClickListener mContentClick;

    /**
     * @param isCanSel true shows the frame's close button
     */
    public OverseaCommonDialog(Activity activity, boolean isCanSel) {
        this(activity, isCanSel, false, null);
    }

    /**
     * @param hasContent true shows the content line (an e-mail or a help text) under the message
     */
    public OverseaCommonDialog(Activity activity, boolean isCanSel, boolean hasContent, String content) {
        super(activity);
        mHasContent = hasContent;
        mContent = content;
        // Passing true re-inflates the content on every show, so initTipView reruns and picks up
        // values changed since the last show.
        setContentView("pritatix_common_tip", true);
        setCloseVisible(isCanSel ? View.VISIBLE : View.GONE);
        // The frame calls this listener after adding the new content view, and the tip texts are
        // bound there.
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View subView, int index) {
                initTipView(subView);
            }
        });
    }

    public OverseaCommonDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public OverseaCommonDialog setMessage(String message) {
        mMessage = message;
        return this;
    }

    /**
     * @param contentClick click on the content line
     */
    public OverseaCommonDialog setMessage(String message, View.OnClickListener contentClick) {
        mMessage = message;
        // The content listener only takes effect when the dialog was built with hasContent and a
        // non-empty content; otherwise the content line stays hidden.
        mContentClick = contentClick;
        return this;
    }

    public OverseaCommonDialog setLeftButton(String text, View.OnClickListener listener) {
        mLeftText = text;
        mLeftClick = listener;
        return this;
    }

    public OverseaCommonDialog setRightButton(String text, View.OnClickListener listener) {
        mRightText = text;
        mRightClick = listener;
        return this;
    }

    private void initTipView(View subView) {
        TextView titleTv = (TextView) subView.findViewById(ResUtil.getResId(subView.getContext(), "id", "pritatix_tip_title"));
        titleTv.setText(mTitle);
        // A null or empty title hides the title line, while the message line is always shown, even
        // when empty.
        titleTv.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);

        TextView messageTv = (TextView) subView.findViewById(ResUtil.getResId(subView.getContext(), "id", "pritatix_tip_message"));
        messageTv.setText(mMessage);

        TextView contentTv = (TextView) subView.findViewById(ResUtil.getResId(subView.getContext(), "id", "pritatix_tip_content"));
        // Both conditions are needed: for example, hasContent true with a null content hides the
        // line.
        if (mHasContent && !TextUtils.isEmpty(mContent)) {
            // setFlags gives the paint exactly this one flag, which underlines the content text.
            contentTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            contentTv.setText(mContent);
            contentTv.setOnClickListener(mContentClick);
            contentTv.setVisibility(View.VISIBLE);
        } else {
            contentTv.setVisibility(View.GONE);
        }

        Button leftBtn = (Button) subView.findViewById(ResUtil.getResId(subView.getContext(), "id", "pritatix_tip_left"));
        leftBtn.setText(mLeftText);
        // Clicking a button only runs the given listener, which may be null; nothing here closes
        // the panel, so the listener must call back(), dismiss() or cleanAll() itself.
        leftBtn.setOnClickListener(mLeftClick);

        Button rightBtn = (Button) subView.findViewById(ResUtil.getResId(subView.getContext(), "id", "pritatix_tip_right"));
        rightBtn.setText(mRightText);
        // Both buttons stay visible even when their text is null.
        rightBtn.setOnClickListener(mRightClick);
    }
}
