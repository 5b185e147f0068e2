/*
 * Shows the enabled third-party sign-in channels (Google, Facebook, Twitter) and either binds one
 * to the current account or switches to it, depending on isBind set through setShowBind.
 * initViewAction sets the title and hint for the mode and calls initItem. initItem reads the
 * enabled channels from the "channels" property and the user's bound channel types, then builds
 * one animated row per channel. A tap, long press or swipe on a row replays its animation, after
 * which the row's LAnimatorListener calls clickLis to map the label to a channel type and bind or
 * switch through PritatixSDK.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.channel.pritatix.PritatixUserManagerLite;
import com.pritatix.sdk.overseaui.view.CommonLongPanelDialog;
import com.pritatix.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ChannelUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountConnectDialog extends CommonLongPanelDialog
{

	/**
	 * Row labels; clickLis identifies the channel by comparing the row text with these exact
	 * strings.
	 */
	private static final String googleText = "Google";

	private static final String facebookText = "Facebook";

	private static final String twitterText = "Twitter";

	private Activity mContext;

	/**
	 * Bound channel types as strings. For example, a bind value of "1,4" gives ["1", "4"], meaning
	 * Google and Twitter are bound. It is rebuilt on each initItem and read by clickLis, and
	 * matching is exact, so " 4" would not count.
	 */
	private List<String> bindStatusList;

	/**
	 * Read when the title, hint, row icons and click action are built or run, so setShowBind
	 * affects only work done after it is called.
	 */
	private boolean isBind = false;

	public AccountConnectDialog(Activity context)
	{
		super(context);
		this.mContext = context;

		bindStatusList = new ArrayList<String>();

		setContentView("account_bind_switch", true);
		setBackVisible(View.VISIBLE);
		setOnCreateSubViewListener(new IOnCreateSubViewListener()
		{
			public void setSubViewAction(View view, int viewPosition)
			{
				initViewAction(view, viewPosition);
			}
		});
	}

	/**
	 * Each item has its own instance. Its handlers call setView before starting the item's
	 * animator, so when that animation ends, clickLis acts on that item.
	 */
	private class LAnimatorListener implements Animator.AnimatorListener
	{

		/**
		 * The row last touched; while it is null, clickLis logs an error and does nothing.
		 */
		private View view;

		public void setView(View view)
		{
			this.view = view;
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			clickLis(view);
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
		}

	}

	/**
	 * Resolves the tapped row to a channel: isHasCurrentChannel ends true only when the label
	 * names a channel not yet in bindStatusList, and unknown labels return early. In bind mode, an
	 * unbound channel starts bindAccount and closes the dialogs, while a bound one shows a centred
	 * toast with XXX replaced by the channel name.
	 */
	private void clickLis(View v)
	{
		if (v == null)
		{
			BaseUtil.logErrorMsg(ConstantUtil.TAG, "====== [clickLis] view not found!! =======");
			return;
		}

		PresentListAdapter.ViewHolder holder = (PresentListAdapter.ViewHolder) v
				.getTag();
		String channelText = holder.textView.getText().toString();

		boolean isHasCurrentChannel = false;
		String channelName = "";
		// channel types: 1 Google, 2 Facebook, 4 Twitter
		if (channelText.equals(googleText))
		{
			isHasCurrentChannel = true;
			channelName = ChannelUtil.getChannelName(1);
			if (bindStatusList.contains(String.valueOf(1)))
			{
				isHasCurrentChannel = false;
			}
		}
		else if (channelText.equals(facebookText))
		{
			isHasCurrentChannel = true;
			channelName = ChannelUtil.getChannelName(2);
			if (bindStatusList.contains(String.valueOf(2)))
			{
				isHasCurrentChannel = false;
			}
		}
		else if (channelText.equals(twitterText))
		{
			isHasCurrentChannel = true;
			channelName = ChannelUtil.getChannelName(4);
			if (bindStatusList.contains(String.valueOf(4)))
			{
				isHasCurrentChannel = false;
			}
		}
		else
		{
			return;
		}

		if (isBind)
		{
			if (isHasCurrentChannel)
			{
				PritatixSDK.getInstance(channelName).bindAccount(null);
				closeAll();
			}
			else
			{
				String msg = ResUtil.getLocalString("lt_android_bound_third_msg");
				Toast toast = Toast.makeText(mContext,
						msg.replace("XXX", channelName),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			return;
		}
		else
		{
			UserBean user = PritatixUserManagerLite.getInstance().getLoginUser();
			if (user == null)
			{
				BaseUtil.logErrorMsg(ConstantUtil.TAG, "====== [clickLis] UserBean not found!! =======");
				return;
			}
			final String switchChannelName = channelName;
			// In switch mode, a guest (isFast "1") with no bound channels is first warned through
			// showNoBindAccount and switches only from its left button. Everyone else switches at
			// once and the dialogs close.
			if (bindStatusList.size() <= 0 && "1".equals(user.getIsFast()))
			{
				OverseaShowTipDialogManager.getInstanse().showNoBindAccount(
						mContext, new OverseaShowTipDialogManager.DClickListener()
						{

							@Override
							public boolean right()
							{
								return false;
							}

							@Override
							public boolean left()
							{
								PritatixSDK.getInstance(switchChannelName)
										.switchAccount(null);
								return false;
							}
						});
			}
			else
			{
				PritatixSDK.getInstance(channelName).switchAccount(null);
				closeAll();
			}
		}
	}

	private void closeAll()
	{
		cleanAll();
	}

	/**
	 * Rebuilds bindStatusList from the user's comma-separated bind string and creates rows only
	 * for channels named in the "channels" property. It returns without rows when no user is
	 * logged in.
	 */
	private void initItem(final Activity context, View parent)
	{
		UserBean user = PritatixUserManagerLite.getInstance().getLoginUser();
		if (user == null)
			return;

		String channels = PropertiesUtil.getPropertiesValue("channels");

		boolean isGoogle = false;
		boolean isFacebook = false;
		boolean isTwitter = false;

		// These are substring checks, so any property value containing "facebook", for instance,
		// enables that channel; an empty property enables none.
		if (!TextUtils.isEmpty(channels)
				&& channels.contains("googleplay"))
		{
			isGoogle = true;
		}

		if (!TextUtils.isEmpty(channels)
				&& channels.contains("facebook"))
		{
			isFacebook = true;
		}

		if (!TextUtils.isEmpty(channels)
				&& channels.contains("twitter"))
		{
			isTwitter = true;
		}

		if (bindStatusList != null)
		{
			bindStatusList.clear();
		}
		if (!TextUtils.isEmpty(user.getBind()))
		{
			String[] bindList = user.getBind().split(",");
			if (bindList != null)
			{
				for (String bindStatus : bindList)
				{
					bindStatusList.add(bindStatus);
				}
			}
		}

		LinearLayout itemPanel = (LinearLayout) parent.findViewById(ResUtil
				.getResId(context, "id", "item_panel"));

		int resLayout = ResUtil.getResId(context, "layout", "adapt_image_text");

		// The count starts at 3 and drops by one per missing channel. For example,
		// "googleplay,twitter" gives 2, with Google at index 0 and Twitter at index 1, so the
		// arrays are exactly as long as the rows filled.
		int number = 3;
		if (!isGoogle)
		{
			number = number - 1;
		}
		if (!isFacebook)
		{
			number = number - 1;
		}
		if (!isTwitter)
		{
			number = number - 1;
		}

		String[] text = new String[number];
		int[] icon = new int[number];
		int index = 0;

		if (isGoogle)
		{
			text[index] = googleText;
			// The _bind icon variant is used only in bind mode for a channel already bound; switch
			// mode always shows the plain icon.
			icon[index] = ResUtil.getResId(
					context,
					"drawable",
					isBind
							&& bindStatusList.contains(String
									.valueOf(1)) ? "uesr_android_round_bind"
							: "uesr_android_round");
			index++;
		}

		if (isFacebook)
		{
			text[index] = facebookText;
			icon[index] = ResUtil.getResId(
					context,
					"drawable",
					isBind
							&& bindStatusList.contains(String
									.valueOf(2)) ? "uesr_fb_round_bind"
							: "uesr_fb_round");
			index++;
		}

		if (isTwitter)
		{
			text[index] = twitterText;
			icon[index] = ResUtil.getResId(
					context,
					"drawable",
					isBind
							&& bindStatusList.contains(String
									.valueOf(4)) ? "uesr_tw_round_bind"
							: "uesr_tw_round");
		}

		PresentListAdapter adapter = new PresentListAdapter(context, resLayout,
				text, icon);
		adapter.setIconWidth(50);

		for (int i = 0; i < number; ++i)
		{
			// Each row gets its own listener and animator. The listener stays attached, so every
			// start of this animator ends in clickLis for the view set just before it.
			final LAnimatorListener animatorListener = new LAnimatorListener();
			View child = adapter.getView(i, null, itemPanel);

			final ObjectAnimator animator = ObjectAnimator.ofFloat(child,
					"scaleX", 1.0f, 0.6f, 1.0f);

			animator.addListener(animatorListener);
			// A swipe whose larger offset passes 5 pixels also sets the view and starts the
			// animator, so it runs the channel action just as a tap does. Returning false keeps
			// click and long-click delivery going.
			child.setOnTouchListener(new View.OnTouchListener()
			{
				private float startX, startY;
				private float offsetX, offsetY;

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					try
					{
						switch (event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
						{
							startX = event.getX();
							startY = event.getY();
							break;
						}
						case MotionEvent.ACTION_UP:
						{
							float endX = event.getX();
							float endY = event.getY();
							float distanceX = endX - startX;
							offsetX = distanceX;
							float distanceY = endY - startY;
							offsetY = distanceY;

							if (Math.abs(offsetX) > Math.abs(offsetY))
							{
								if (offsetX < -5)
								{
									animatorListener.setView(v);
									animator.start();
								}
								else if (offsetX > 5)
								{
									animatorListener.setView(v);
									animator.start();
								}
							}
							else
							{
								if (offsetY < -5)
								{
									animatorListener.setView(v);
									animator.start();
								}
								else if (offsetY > 5)
								{
									animatorListener.setView(v);
									animator.start();
								}
							}
							break;
						}
						default:
							break;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return false;
				}
			});
			// A long press starts the channel action as well, and returning false leaves the event
			// unconsumed.
			child.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					animatorListener.setView(v);
					animator.start();
					return false;
				}
			});

			child.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					animatorListener.setView(v);
					animator.start();
				}
			});

			itemPanel.addView(child);
		}
	}

	/**
	 * Fills the title and hint text for the current mode, then builds the rows; it does nothing
	 * without an Activity.
	 */
	private void initViewAction(View custom_view, int viewPosition)
	{
		if (mContext == null)
			return;

		TextView title_text = (TextView) custom_view.findViewById(ResUtil
				.getResId(mContext, "id", "title_text"));

		String text = isBind ? ResUtil
				.getLocalString("lt_login_common_account_center_bind")
				: ResUtil.getLocalString("lt_login_common_change_account");
		text = replaceAllBlank(text);
		title_text.setText(text);

		TextView info_text = (TextView) custom_view.findViewById(ResUtil
				.getResId(mContext, "id", "info_text"));
		if (isBind)
		{
			info_text.setText(ResUtil
					.getLocalString("lt_login_common_bind_account_tips"));
		}
		else
		{
			info_text.setText(ResUtil
					.getLocalString("lt_android_switch_hint_text"));
		}

		initItem(mContext, custom_view);
	}

	/**
	 * Replaces each newline with a space and returns an empty string for null; e.g.
	 * "Switch\nAccount" becomes "Switch Account".
	 */
	public static String replaceAllBlank(String str)
	{
		String s = "";
		if (str != null)
		{
			Pattern p = Pattern.compile("\n");
			Matcher m = p.matcher(str);
			s = m.replaceAll(" ");
		}
		return s;
	}

	/**
	 * Puts the dialog in bind mode; nothing in this class sets it back to switch mode.
	 */
	public void setShowBind()
	{
		isBind = true;
	}

}
