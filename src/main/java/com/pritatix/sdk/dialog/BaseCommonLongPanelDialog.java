package com.pritatix.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.ResUtil;

/**
 * 长面板弹窗基类
 * <p>
 * A panel window built from the frame layout "pritatix_panel_frame" (logo, back and close buttons and a
 * content container). The content layout given to setContentView(String, boolean) is put into the
 * container each time the panel is shown, and the sub view listener is then called with it. Panels are
 * shown and closed through DialogStack.
 */
public class BaseCommonLongPanelDialog {

    /**
     * Called with the content view each time it is built.
     */
    public interface IOnCreateSubViewListener {
        void setSubViewAction(View subView, int index);
    }

    /**
     * onBack: the frame's back button or the system Back key; onClose: the frame's close button.
     * Neither fires for back(), cleanAll(), dismiss() or DialogStack.pop.
     */
    public interface Listener {
        void onBack();

        void onClose();
    }

    private Activity mPanelActivity;
    private Dialog mPanelWindow;
    private ViewGroup mContentPanel;
    private View mLogoView;
    private View mBackView;
    private View mCloseView;
    private View mContentView;

    private String mContentLayoutName;
    private boolean mRebuildContent = true;
    private IOnCreateSubViewListener mSubViewListener;
    private Listener mListener;
    private Callable<Object> mContentListener;

    private int mLogoVisible = View.VISIBLE;
    private int mBackVisible = View.GONE;
    private int mCloseVisible = View.GONE;

    /**
     * A null activity is allowed: the window is then built on the first push, with the activity
     * passed to DialogStack.
     */
    public BaseCommonLongPanelDialog(Activity activity) {
        mPanelActivity = activity;
    }

    /**
     * @param layoutName    content layout name
     * @param rebuildOnShow true: the content is inflated afresh each time the panel is shown; false:
     *                      it is inflated once and kept
     */
    public void setContentView(String layoutName, boolean rebuildOnShow) {
        mContentLayoutName = layoutName;
        mRebuildContent = rebuildOnShow;
        mContentView = null;
    }

    public void setOnCreateSubViewListener(IOnCreateSubViewListener listener) {
        mSubViewListener = listener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setContentListener(Callable<Object> contentListener) {
        mContentListener = contentListener;
    }

    /**
     * The result callback set by setContentListener, or null.
     */
    protected Callable<Object> getContentListener() {
        return mContentListener;
    }

    public void setLogoVisible(int visibility) {
        mLogoVisible = visibility;
        if (mLogoView != null) {
            mLogoView.setVisibility(visibility);
        }
    }

    public void setBackVisible(int visibility) {
        mBackVisible = visibility;
        if (mBackView != null) {
            mBackView.setVisibility(visibility);
        }
    }

    public void setCloseVisible(int visibility) {
        mCloseVisible = visibility;
        if (mCloseView != null) {
            mCloseView.setVisibility(visibility);
        }
    }

    /**
     * Closes this panel and shows the one below it on the stack.
     */
    public void back() {
        DialogStack.getInstance().remove(this, mPanelActivity);
    }

    /**
     * Closes this panel and every panel below it on the stack.
     */
    public void cleanAll() {
        DialogStack.getInstance().clear(this);
        closePanel();
    }

    /**
     * Closes this panel only; the panel below it is not shown again.
     */
    public void dismiss() {
        DialogStack.getInstance().drop(this);
        closePanel();
    }

    /**
     * Shows the panel, building the window on first use and the content as setContentView asks.
     */
    void showPanel(Activity activity) {
        if (mPanelWindow == null) {
            if (mPanelActivity == null) {
                mPanelActivity = activity;
            }
            if (mPanelActivity == null) {
                return;
            }
            createFrame(mPanelActivity);
        }
        if (mContentView == null || mRebuildContent) {
            mContentPanel.removeAllViews();
            mContentView = null;
            int layoutId = mContentLayoutName == null ? 0
                    : ResUtil.getResId(mPanelActivity, "layout", mContentLayoutName);
            if (layoutId != 0) {
                mContentView = LayoutInflater.from(mPanelActivity).inflate(layoutId, mContentPanel, false);
                mContentPanel.addView(mContentView);
                if (mSubViewListener != null) {
                    mSubViewListener.setSubViewAction(mContentView, mContentPanel.indexOfChild(mContentView));
                }
            }
        }
        mPanelWindow.show();
    }

    /**
     * Hides the panel window; the panel keeps its state and can be shown again.
     */
    void closePanel() {
        if (mPanelWindow != null && mPanelWindow.isShowing()) {
            mPanelWindow.dismiss();
        }
    }

    private void createFrame(Activity activity) {
        mPanelWindow = new Dialog(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar) {
            @Override
            public void onBackPressed() {
                BaseCommonLongPanelDialog.this.onBackClick();
            }
        };
        mPanelWindow.setCanceledOnTouchOutside(false);
        View frame = LayoutInflater.from(activity)
                .inflate(ResUtil.getResId(activity, "layout", "pritatix_panel_frame"), null);
        mPanelWindow.setContentView(frame);
        Window window = mPanelWindow.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        mContentPanel = (ViewGroup) frame.findViewById(ResUtil.getResId(activity, "id", "pritatix_panel_content"));
        mLogoView = frame.findViewById(ResUtil.getResId(activity, "id", "pritatix_panel_logo"));
        mBackView = frame.findViewById(ResUtil.getResId(activity, "id", "pritatix_panel_back"));
        mCloseView = frame.findViewById(ResUtil.getResId(activity, "id", "pritatix_panel_close"));

        // The logo is the app's icon; the layout's default icon stays when the app has none.
        if (activity.getApplicationInfo().icon != 0) {
            ((ImageView) mLogoView).setImageResource(activity.getApplicationInfo().icon);
        }
        mLogoView.setVisibility(mLogoVisible);
        mBackView.setVisibility(mBackVisible);
        mCloseView.setVisibility(mCloseVisible);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick();
            }
        });
    }

    private void onBackClick() {
        Listener listener = mListener;
        back();
        if (listener != null) {
            listener.onBack();
        }
    }

    private void onCloseClick() {
        Listener listener = mListener;
        cleanAll();
        if (listener != null) {
            listener.onClose();
        }
    }
}
