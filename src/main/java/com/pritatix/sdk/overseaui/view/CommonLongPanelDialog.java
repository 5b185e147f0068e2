package com.pritatix.sdk.overseaui.view;

import android.app.Activity;

import com.pritatix.sdk.dialog.BaseCommonLongPanelDialog;

/**
 * 海外长面板弹窗: the panels of the overseas account UI, in the common panel frame.
 */
public class CommonLongPanelDialog extends BaseCommonLongPanelDialog {

    public CommonLongPanelDialog(Activity activity) {
        super(activity);
    }
}
