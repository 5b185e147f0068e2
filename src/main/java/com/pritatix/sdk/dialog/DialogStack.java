package com.pritatix.sdk.dialog;

import android.app.Activity;

import java.util.LinkedList;

/**
 * 面板弹窗栈: only the top panel is shown.
 */
public class DialogStack {

    private final LinkedList<BaseCommonLongPanelDialog> mStack = new LinkedList<>();

    public static DialogStack getInstance() {
        return DialogStackHolder.INSTANCE;
    }

    private static class DialogStackHolder {
        private static final DialogStack INSTANCE = new DialogStack();
    }

    private DialogStack() {
    }

    /**
     * Shows the panel on top of the current one, which is hidden. A panel already on the stack (a
     * cached instance pushed again) is moved to the top and shown afresh.
     */
    public void push(BaseCommonLongPanelDialog dialog, Activity activity) {
        if (dialog == null) {
            return;
        }
        BaseCommonLongPanelDialog top = mStack.peekLast();
        if (top != null && top != dialog) {
            top.closePanel();
        }
        mStack.remove(dialog);
        mStack.addLast(dialog);
        dialog.showPanel(activity);
    }

    /**
     * Closes the top panel and shows the previous one.
     */
    public void pop(Activity activity) {
        BaseCommonLongPanelDialog top = mStack.pollLast();
        if (top == null) {
            return;
        }
        top.closePanel();
        BaseCommonLongPanelDialog previous = mStack.peekLast();
        if (previous != null) {
            previous.showPanel(activity);
        }
    }

    /**
     * Closes the panel; when it is the top one the previous panel is shown.
     */
    void remove(BaseCommonLongPanelDialog dialog, Activity activity) {
        if (dialog == mStack.peekLast()) {
            pop(activity);
        } else {
            mStack.remove(dialog);
            dialog.closePanel();
        }
    }

    /**
     * Takes the panel off the stack without showing another one.
     */
    void drop(BaseCommonLongPanelDialog dialog) {
        mStack.remove(dialog);
    }

    /**
     * Closes the panel and every panel below it. Panels pushed above it (by the action of its own
     * button, e.g. the next step of a login) stay. A panel not on the stack closes every panel.
     */
    void clear(BaseCommonLongPanelDialog dialog) {
        int index = mStack.lastIndexOf(dialog);
        int count = index < 0 ? mStack.size() : index + 1;
        for (int i = 0; i < count; i++) {
            mStack.pollFirst().closePanel();
        }
    }
}
