/*
 * Shows a non-focusable bar anchored at the top that greets the user by nickname. The bar slides
 * down, slides back up, and then dismisses itself. The constructor fixes the window size from the
 * display metrics and positions it below the status bar on portrait notch screens. show(nickname)
 * must inflate the view and set the text before the dialog starts, because onStart sizes the
 * window and attaches the slide animation to mWelcomeView.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

public class WelcomeBar extends Dialog {
	private Activity mActivity;

	private View mWelcomeView;

	private TextView mTextView;

	/**
	 * Holds the property value, except that 2 is replaced by the Configuration orientation, where
	 * 1 means portrait.
	 */
	private int mScreenOrientation;
	private int mWidth;
	private int mHeight;
	private int mFontSize;

	public WelcomeBar(Activity activity, int theme) {
		super(activity, theme);
		mActivity = activity;

		this.setCanceledOnTouchOutside(false);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable());
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		// 默认显示在顶部
		window.setGravity(Gravity.TOP);

		// 屏幕方向，2表示跟随当前配置
		String orientation = PropertiesUtil.getPropertiesValue("screenOrientation");
		// Integer.parseInt throws NumberFormatException if the property is missing or not numeric,
		// so construction fails in that case.
		mScreenOrientation = Integer.parseInt(orientation);
		if (2 == mScreenOrientation) {
			Configuration configuration = mActivity.getResources().getConfiguration();
			mScreenOrientation = configuration.orientation;
		}

		// 刘海全面屏手机弹窗处理
		if (1 == mScreenOrientation && PhoneUtil.needFitNotchInScreen(mActivity)) {  // 竖屏且需要兼容刘海全面屏
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.x = 0;
			layoutParams.y = PhoneUtil.getStatusBarHeight(mActivity);
			window.setAttributes(layoutParams);
		}

		// 窗口大小
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
		int w = displaysMetrics.widthPixels;
		int h = displaysMetrics.heightPixels;

		// The width is always the full screen width. The height is 11% of the screen in landscape
		// and 6% in portrait; for example, 2340 px tall in portrait gives 140 px.
		if ( w > h) {
			this.mWidth = w;
			this.mHeight = (int) ( h * 0.11 );
		} else {
			this.mWidth = w;
			this.mHeight = (int) ( h * 0.06 );
		}

		this.applyCompat();
	}

	private void adjustTextSize() {

		mTextView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			//开始渲染的时候的动作
			@Override
			public boolean onPreDraw() {
				// Removed on the first call so the sizing runs once, after layout has given the
				// TextView its real size.
				mTextView.getViewTreeObserver().removeOnPreDrawListener(this);

				// 设置文本大小
				int height = mTextView.getHeight();
				// The font size is 60% of the view height, so a 50 px tall TextView gets 30 px
				// text.
				int size = (int)(height * 0.6f);
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

				// 文本超出宽度时缩小字号
				int width = mTextView.getWidth();
				String string = mTextView.getText().toString();
				float textWidth = mTextView.getPaint().measureText(string);
				int resId = ResUtil.getResId(mActivity, "id", "content_panel");
				View panelView = mWelcomeView.findViewById(resId);
				// Estimates the panel width if the TextView grew to fit the full text. If that
				// exceeds the bar width, the size is scaled by the room left. For example, size
				// 30, bar 1000, panel 900, view 600 and text 800 give 1100 > 1000, so the size
				// becomes 30×700/800 = 26.
				float result = panelView.getWidth() - width + textWidth;
				if (result > mWidth) {
					float pw = (float) size * (mWidth + width - panelView.getWidth()) / textWidth;
					size = (int)pw;
					mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}

				// Returning true lets this frame draw with the new size.
				return true;
			}
		});
	}

	private void applyCompat() {

		int sdkVersion = Build.VERSION.SDK_INT;

		// The fullscreen flag is applied only from API 19 upward.
		if (sdkVersion < 19) {
			return;
		}

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void close() {
		super.dismiss();
	}

	private Animation getAnimation() {

		WindowManager.LayoutParams attr = this.getWindow().getAttributes();

		// onStart calls setLayout before this method, so the height here is mHeight and the bar
		// starts exactly one bar height above its final place.
		int y = -attr.height;
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, y, 0);
		// One reverse repeat slides down for 2 s and back up for 2 s. Only after the whole 4 s
		// does onAnimationEnd dismiss the dialog.
		translateAnimation.setRepeatCount(1);
		translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
		translateAnimation.setDuration(2000);

		DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(3f);
		translateAnimation.setInterpolator(decelerateInterpolator);

		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				WelcomeBar.this.close();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};

		translateAnimation.setAnimationListener(listener);

		return translateAnimation;
	}

	@Override
	protected void onStart() {
		super.onStart();

		getWindow().setLayout(mWidth, mHeight);
		mWelcomeView.setAnimation(getAnimation());
	}

	public void show( String nickname ) {

		int resId = ResUtil.getResId(mActivity, "layout", "welcomebar");
		mWelcomeView = View.inflate(mActivity, resId, null);

		resId = ResUtil.getResId(mActivity, "id", "welcome_text");
		mTextView = (TextView) mWelcomeView.findViewById(resId);

		// 处理用户名
		final int MAX_LEN = 20;
		// A null nickname throws NullPointerException here. Names longer than 20 characters keep
		// their first 8 and last 8 with four asterisks between, so a 25-character name becomes 20
		// characters.
		if ( nickname.length() > MAX_LEN ) {
			String regex = "(.{8}).*(.{8})";
			nickname = nickname.replaceAll(regex, "$1****$2");
		}

		// 处理msg
		String text = ResUtil.getLocalString("lt_login_common_welcome_title").replace("%@", nickname);
		mTextView.setText(text);

		setContentView(mWelcomeView);
		// A second call while the bar is visible only swaps the content. onStart does not run
		// again, so there is no new sizing or animation.
		if ( !this.isShowing() ) {
			show();
		}
	}
}
