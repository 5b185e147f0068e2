/*
 * Shows a panel dialog in which the user picks a birth year. Tapping the year text opens a popup
 * DatePicker with its month and day columns hidden. Each date change stores the year in mYear and
 * mirrors it into the text, and the confirm button passes mYear to the callback. initView runs
 * through the sub-view listener registered in the constructor. It builds the dismiss listener and
 * sets the text to the current year. The popup itself is built on the first tap and reused after
 * that.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.overseaui.view.CommonLongPanelDialog;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

import java.util.Calendar;

/**
 * 出生年选择对话框
 */
public class UserBirthYearChooseDialog extends CommonLongPanelDialog implements
		DatePicker.OnDateChangedListener {

	private final Activity mActivity;
	private PopupWindow mPopupWindow;
	private PopupWindow.OnDismissListener mPopDismissListener;
	private TextView mTvBirthYear;
	private Callable<Object> mConfirmListener;
	/**
	 * Stays 0 until initView sets it to the current year.
	 */
	private int mYear = 0;

	public UserBirthYearChooseDialog(final Activity context, Callable<Object> confirmListener) {
		super(context);
		this.mActivity = context;
		if (this.mActivity == null) {
			// With a null activity, the dialog gets no content, no sub-view listener and no
			// confirm listener.
			return;
		}

		if (isPortrait()) {
			this.setContentView("ltsea_user_birth_year_choose_dialog", true);
		} else {
			this.setContentView("ltsea_user_birth_year_choose_dialog_landscape", true);
		}

		setCloseVisible(View.VISIBLE);
		setBackVisible(View.VISIBLE);
		// initView must run before any tap, because the popup code relies on mTvBirthYear and
		// mPopDismissListener, which it sets.
		setOnCreateSubViewListener(new IOnCreateSubViewListener() {

			@Override
			public void setSubViewAction(View panelView, int resId) {
				initView(panelView, resId);
			}
		});

		mConfirmListener = confirmListener;
	}

	/**
	 * 初始化弹出窗口
	 */
	private void initPopWindow(View view) {
		try {
			DisplayMetrics displaysMetrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
			int w = displaysMetrics.widthPixels;
			int h = displaysMetrics.heightPixels;
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			int id = ResUtil.getResId(mActivity, "layout", "ltsea_choose_birth_year_popwindow");
			View popView = inflater.inflate(id, null);
			// Portrait uses 80% of the width and 30% of the height. Landscape shrinks further: on
			// a 2000×1000 display the width is 2000×0.8×0.63 = 1008 and the height is
			// 1000×0.7×0.49 = 343.
			int width = (int) (w * 0.8F);
			int height = (int) (h * 0.3F);
			if (!isPortrait()) {
				width = (int) (w * 0.8F * 0.63F);
				height = (int) (h * 0.7F * 0.49F);
            }

			// 隐藏月和日
			DatePicker dp = (DatePicker) popView.findViewById(ResUtil.getResId(
					mActivity, "id", "dp_year_choose_date_picker"));
			// The month and day pickers are found by the framework's "month" and "day" id names.
			// They are hidden only when both are found; otherwise all three columns stay visible.
			Resources systemResources = Resources.getSystem();
			if (systemResources != null) {
				int monthResId = systemResources
						.getIdentifier("month", "id", "android");
				NumberPicker monthNumberPicker = (NumberPicker) dp
						.findViewById(monthResId);
				int dayResId = systemResources.getIdentifier("day", "id",
						"android");
				NumberPicker dayNumberPicker = (NumberPicker) dp
						.findViewById(dayResId);
				if (monthNumberPicker != null && dayNumberPicker != null) {
					monthNumberPicker.setVisibility(View.GONE);
					dayNumberPicker.setVisibility(View.GONE);
				}
			}

			Calendar c = Calendar.getInstance();
			// Starts at today with this dialog as the change listener. The max date of now keeps
			// future years out of reach.
			dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH), this);
			dp.setMaxDate(System.currentTimeMillis());
			mPopupWindow = new PopupWindow(popView, width, height);
			mPopupWindow.setFocusable(true); // 设置PopupWindow可获得焦点
			// A non-null background lets the focusable popup be dismissed by touches outside it on
			// older platform versions.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置PopupWindow的背景
			mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// 在点击的View下方显示
			mPopupWindow.showAsDropDown(view);
			// On every dismiss, the text is rewritten from mYear.
			mPopupWindow.setOnDismissListener(mPopDismissListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView(View view, int resId) {
		try {
			// Created before the popup exists, so initPopWindow can attach it when the popup is
			// first built.
			mPopDismissListener = new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					notifyTextChange();
				}
			};

			TextView tvTitle = (TextView) view.findViewById(ResUtil.getResId(mActivity, "id", "title_text"));
			tvTitle.setText(ResUtil.getLocalString("lt_login_common_select_birth_year"));

			Calendar calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
			mTvBirthYear = (TextView) view.findViewById(ResUtil.getResId(mActivity, "id", "tv_birth_year"));
			// Matches the DatePicker's initial date, so confirming without opening the popup sends
			// the current year.
			mTvBirthYear.setText("" + mYear);

			Button btnConfirm = (Button) view.findViewById(ResUtil.getResId(mActivity, "id", "btn_confirm"));
			btnConfirm.setText(ResUtil.getLocalString("lt_other_common_ok"));

			mTvBirthYear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles the popup: a visible popup is dismissed, a hidden one is shown again
					// under the text, and a missing one is built and shown.
					if (mPopupWindow != null) {
						if (mPopupWindow.isShowing()) {
							mPopupWindow.setFocusable(false);
							mPopupWindow.dismiss();
						} else {
							mPopupWindow.showAsDropDown(view);
						}
					} else {
						initPopWindow(view);
					}
				}
			});

			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mConfirmListener != null) {
						// Sends mYear boxed as an Integer. This is the last year reported by the
						// picker, or the current year if it never changed.
						mConfirmListener.call(mYear);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断屏幕界面的方向是否是竖向的
	 *
	 * @return true表示竖屏, false表示横屏
	 */
	private boolean isPortrait() {
		// Portrait unless the property is exactly "0". A missing value or any other string,
		// including "2", counts as portrait.
		return !"0".equals(PropertiesUtil.getPropertiesValue("screenOrientation"));
	}

	/**
	 * 通知当前选择的出生年
	 */
	private void notifyTextChange() {
		mTvBirthYear.setText("" + mYear);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		mYear = year;
		// The text update is posted to the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTvBirthYear.setText("" + mYear);
			}
		});
	}
}
