/*
 * Builds the account center panel for the logged-in user. The constructor picks a portrait or
 * landscape layout and registers a sub-view callback. initView fills the header (channel icon,
 * name, ID, SDK version) and then initItem builds the action rows. Each row is a view from
 * SeaUserCenterPresentListAdapter with its own scale animator. A tap plays that animation, and
 * only when it ends does the shared click listener compare the row's label with the localized
 * strings to push a dialog on DialogStack or call the SDK helper.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.channel.pritatix.PritatixUserManagerLite;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.overseaui.view.CommonLongPanelDialog;
import com.pritatix.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

public class AccountCenterDialog extends CommonLongPanelDialog

{
	/**
	 * Activity the dialog was built with. initView and showEmailTipsDialog use it for resources,
	 * toasts and the clipboard, and initView returns early when it is null.
	 */
	private Activity mContext;

	/**
	 * Set from the login user's sid in initView and shown as "ID: " followed by that value.
	 */
	private String mUserId;

	public AccountCenterDialog(Activity context)
	{
		super(context);
		mContext = context;

		if (isPortrait())
			setContentView("ltsea_user_center_portrait", true);
		else
			setContentView("ltsea_user_center_landscape", true);

		setLogoVisible(View.GONE);

		// The header and rows are filled in initView through this callback, not in the
		// constructor.
		setOnCreateSubViewListener(new IOnCreateSubViewListener()
		{
			public void setSubViewAction(View view, int viewPosition)
			{
				initView(view);
			}
		});

	}

	/**
	 * Builds the row labels and icons in a fixed order and adds one view per row to item_panel. A
	 * substring match on "Aihelp" in the "plugs" property adds the contact row. The same flag
	 * makes the unbind and delete-account rows open the helper instead of the email tip.
	 */
	private void initItem(final Activity context, View parent, boolean isGuest)
	{

		String plugs = PropertiesUtil.getPropertiesValue("plugs");
		boolean isHasAiHelp = false;

		if (!TextUtils.isEmpty(plugs) && plugs.contains("Aihelp"))
			isHasAiHelp = true;

		LinearLayout itemPanel = (LinearLayout) parent.findViewById(ResUtil
				.getResId(context, "id", "item_panel"));

		int resLayout = ResUtil.getResId(context, "layout",
				"ltsea_user_center_adapt_image_text");

		// Without AiHelp there are 5 rows (switch, bind, privacy, unbind, delete). With it there
		// are 6: contact sits at index 2 and delete moves to index 5. text and icon are filled in
		// this same order, so adding or removing a row also means changing this count.
		int number = 5;
		if (isHasAiHelp)
			number = 6;

		String[] text = new String[number];
		int[] icon = new int[number];
		int index = 0;

		final String createAccountText = ResUtil
				.getLocalString("lt_android_create_account_text");
		// Each label is kept both in the array and in a final local so the click listener can tell
		// rows apart by text. If two localized labels were equal, the earlier branch in onClick
		// would win.
		final String switchAccountText = text[index] = ResUtil
				.getLocalString("lt_login_common_change_account").replace("\n",
						" ");
		icon[index] = ResUtil.getResId(context, "drawable",
				"ic_sea_switch_account_round");
		index++;

		final String bindAccountText = text[index] = ResUtil
				.getLocalString("lt_login_common_account_center_bind").replace(
						"\n", " ");
		icon[index] = ResUtil.getResId(context, "drawable",
				"ic_sea_binding_round");
		index++;

		final String helperText = ResUtil
				.getLocalString("lt_customer_common_contact").replace("\n", " ");
		if (isHasAiHelp)
		{
			text[index] = helperText;
			icon[index] = ResUtil.getResId(context, "drawable",
					"ic_sea_helper_round");
			index++;
		}

		final String protocolText = text[index] = ResUtil
				.getLocalString("lt_login_common_account_center_privacy")
				.replace("\n", " ");
		icon[index] = ResUtil.getResId(context, "drawable",
				"ic_sea_protocol_round");
		index++;

		final String removeBindText = text[index] = ResUtil
				.getLocalString("lt_login_common_unbind");
		icon[index] = ResUtil.getResId(context, "drawable",
				"ic_sea_remove_bind_round");
		index++;

		final String accountCancellationText = text[index] = ResUtil
				.getLocalString("lt_login_common_delete_account");
		icon[index] = ResUtil.getResId(context, "drawable",
				"ic_sea_account_cancel_round");

		SeaUserCenterPresentListAdapter adapter = new SeaUserCenterPresentListAdapter(
				context, resLayout, text, icon);
		// Effectively-final copy so the anonymous listener can read the AiHelp flag.
		final boolean isHasAiHelp1 = isHasAiHelp;

		// Runs after a row's animation ends. It reads the label from the ViewHolder tag the
		// adapter set and dispatches by string equality. Branches that produce a dialog push it at
		// the end; the helper and email branches act directly.
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SeaUserCenterPresentListAdapter.ViewHolder holder = (SeaUserCenterPresentListAdapter.ViewHolder) v
						.getTag();
				String label = holder.textView.getText().toString();
				CommonLongPanelDialog dialog = null;
				if (label.equals(bindAccountText))
				{
					dialog = OverseaAccountDialogManager.getInstanse()
							.getAccountConnectDialogForBind(mContext);
				}
				else if (label.equals(switchAccountText))
				{
					dialog = OverseaAccountDialogManager.getInstanse()
							.getAccountConnectDialogForChange(mContext);
				}
				else if (label.equals(helperText))
				{
					PritatixSDK.getInstance().helper("1", "", "", null);
				}
				else if (label.equals(protocolText))
				{
					dialog = OverseaAccountDialogManager.getInstanse()
							.getPrivacyProtocolDialog(mContext);
				}
				else if (label.equals(removeBindText))
				{
					// Unbind and delete-account behave the same: they open the helper when AiHelp
					// is present, otherwise they show the support-email tip.
					if (isHasAiHelp1)
					{
						PritatixSDK.getInstance().helper("1", "", "", null);
					}
					else
					{
						showEmailTipsDialog();
					}
				}
				else if (label.equals(accountCancellationText))
				{
					if (isHasAiHelp1)
					{
						PritatixSDK.getInstance().helper("1", "", "", null);
					}
					else
					{
						showEmailTipsDialog();
					}
				}
				else if (label.equals(createAccountText))
				{
					OverseaShowTipDialogManager.getInstanse()
							.showGuestCreate(context,
									new OverseaShowTipDialogManager.DClickListener()
									{

										@Override
										public boolean right()
										{
											return false;
										}

										@Override
										public boolean left()
										{
											PritatixUserManagerLite
													.getInstance()
													.deleteGuestUser();
											PritatixSDK.getInstance()
													.fastRegister(null);
											return false;
										}
									});
				}
				// Only the bind, switch and privacy branches set dialog, so only they reach
				// DialogStack.
				if (dialog != null)
					DialogStack.getInstance().push(dialog, context);
			}
		};

		// Each row gets its own animator that squeezes scaleX from 1.0 to 0.6 and back.
		for (int i = 0; i < number; i++)
		{
			final View view = adapter.getView(i, null, itemPanel);
			final ObjectAnimator animator = ObjectAnimator.ofFloat(view,
					"scaleX", 1.0f, 0.6f, 1.0f);

			// Swipe feedback: the ACTION_DOWN position is kept, and on ACTION_UP the larger of the
			// two offsets must pass 5 pixels to replay the animation. For example, down at (10,10)
			// and up at (4,12) gives offsetX -6, which beats |2| and triggers it. Returning false
			// lets the click and long-click listeners still get the events.
			view.setOnTouchListener(new View.OnTouchListener()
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
									animator.start();
								}
								else if (offsetX > 5)
								{
									animator.start();
								}
							}
							else
							{
								if (offsetY < -5)
								{
									animator.start();
								}
								else if (offsetY > 5)
								{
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
			// A long press only animates. Returning false leaves it unconsumed, so a click can
			// still follow.
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					animator.start();
					return false;
				}
			});

			// isLock drops taps while an animation is pending. The listener added here runs the
			// row's action when the animation ends, then removes itself and clears the lock, so
			// the next tap adds a fresh listener.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					if (isLock)
						return;
					isLock = true;

					animator.addListener(new Animator.AnimatorListener()
					{
						public void onAnimationStart(Animator arg0)
						{
						}

						public void onAnimationRepeat(Animator arg0)
						{
						}

						public void onAnimationEnd(Animator arg0)
						{
							onClickListener.onClick(v);
							animator.removeAllListeners();
							isLock = false;
						}

						public void onAnimationCancel(Animator arg0)
						{
						}
					});
					animator.start();
				}
			});

			itemPanel.addView(view);
		}
	}

	/**
	 * Shared by every row built in initItem, so while one row's tap animation runs, taps on all
	 * rows are ignored.
	 */
	private boolean isLock = false;

	/**
	 * Fills the header from the login user and then builds the rows; a missing user or Activity
	 * leaves the panel empty. If any step throws, the catch still builds the rows, using the guest
	 * flag as far as it was computed.
	 */
	private void initView(View custom_view)
	{
		boolean isGuest = false;
		try
		{
			UserBean user = PritatixUserManagerLite.getInstance().getLoginUser();
			if (mContext == null || user == null)
				return;
			int channelType = user.getChannelType();

			TextView title_text = (TextView) custom_view.findViewById(ResUtil
					.getResId(mContext, "id", "title_text"));
			title_text.setText(ResUtil
					.getLocalString("lt_login_common_account_center_title"));

			ImageView iv_ltsea_user_center_cancel = (ImageView) custom_view
					.findViewById(ResUtil.getResId(mContext, "id",
							"iv_ltsea_user_center_cancel"));
			iv_ltsea_user_center_cancel
					.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							back();
						}
					});

			ImageView imageView = (ImageView) custom_view.findViewById(ResUtil
					.getResId(mContext, "id", "channel_icon"));
			// Channel types 1, 2 and 4 get their platform icon. Any other type is a guest when
			// isFast is "1"; otherwise the username is copied into the nickname so the name row
			// shows it.
			if (channelType == 1)
			{
				imageView.setImageResource(ResUtil.getResId(mContext, "drawable",
						"user_android_square"));
			}
			else if (channelType == 2)
			{
				imageView.setImageResource(ResUtil.getResId(mContext, "drawable",
						"facebook_icon"));
			}
			else if (channelType == 4)
			{
				imageView.setImageResource(ResUtil.getResId(mContext, "drawable",
						"twitter_icon_square"));
			}
			else
			{
				if ("1".equals(user.getIsFast()))
				{
					isGuest = true;
					imageView.setImageResource(ResUtil.getResId(mContext,
							"drawable", "guest"));
				}
				else
				{
					user.setNickName(user.getUsername());
				}
			}

			TextView userName = (TextView) custom_view.findViewById(ResUtil
					.getResId(mContext, "id", "username_text"));

			// Guests get the localized guest label, other users see their nickname, and the name
			// row is hidden when the nickname is blank.
			if (isGuest)
			{
				userName.setText(ResUtil
						.getLocalString("lt_login_common_account_center_guest"));
			}
			else if (PreCheck.isAnyBlankOrNull(user.getNickName()))
			{
				userName.setVisibility(View.GONE);
			}
			else
			{
				userName.setText(user.getNickName());
			}

			TextView userId = (TextView) custom_view.findViewById(ResUtil
					.getResId(mContext, "id", "userid_text"));
			mUserId = user.getSid();
			userId.setText("ID: " + mUserId);

			TextView tv_version = (TextView) custom_view.findViewById(ResUtil
					.getResId(mContext, "id", "tv_version"));
			// Shows the sdkVersionName property as-is.
			tv_version
					.setText(PropertiesUtil.getPropertiesValue("sdkVersionName"));

			initItem(mContext, custom_view, isGuest);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (mContext != null && custom_view != null)
			{
				initItem(mContext, custom_view, isGuest);
			}
		}

	}

	private boolean isPortrait()
	{
		// Any screenOrientation value other than "0", including a missing one, counts as portrait.
		return !"0".equals(PropertiesUtil.getPropertiesValue("screenOrientation"));
	}

	/**
	 * Shows the tip asking the user to reach support by email. Its left button copies the helper
	 * email from SdkConfigManager to the clipboard and toasts success, while any exception shows
	 * an "error" toast instead.
	 */
	private void showEmailTipsDialog()
	{
		final ClipboardManager mClipboardManager = (ClipboardManager) mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);

		OverseaShowTipDialogManager.getInstanse().showPleaseUserEmailTipDialog(
				mContext, new OverseaShowTipDialogManager.DAddTextClickListener()
				{

					@Override
					public boolean right()
					{
						return false;
					}

					@Override
					public boolean onClickContent()
					{
						return false;
					}

					@Override
					public boolean left()
					{
						try
						{
							ClipData clipData = ClipData.newPlainText(
									"simple text", SdkConfigManager
											.getInstanse().getHelperEmail());
							// When the clipboard service is unavailable, nothing is copied and no
							// toast appears.
							if (mClipboardManager != null)
							{
								mClipboardManager.setPrimaryClip(clipData);
								String msg = ResUtil
										.getLocalString("lt_login_common_copy_email_success");
								Toast.makeText(mContext, msg,
										Toast.LENGTH_SHORT).show();
							}
						}
						catch (Exception e)
						{
							Toast.makeText(mContext, "error",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						return true;
					}
				});
	}

}
