/*
 * Adapter that fills rows, each inflated from one layout resource, with the name and the icon
 * resource at the same position of two parallel arrays. Row views are reused through a ViewHolder
 * stored in the view tag. An optional icon width and icon/text weights change the layout params of
 * each newly inflated row. adjustItemTextSize waits for the next pre-draw and then gives every
 * visible row text one shared size that fits the first row's text view.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.util.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class PresentListAdapter extends BaseAdapter {
	private int mResource;
	private String[] mNameList;
	private int[] mIconIdList;
	private int mIconId;
	private int mNameId;
	/**
	 * The row count is the name array length if names are given, else the icon array length, else
	 * 0. When both arrays are given, the icon array must be at least this long, or getView fails
	 * when indexing it.
	 */
	private int mLength;
	
	/**
	 * This is the icon size in dp; 0 leaves the inflated size unchanged.
	 */
	private int mIconWidth = 0;

	/**
	 * A weight of 0 leaves that view's inflated layout params untouched.
	 */
	private float mTextWeight = 0.0f;
	private float mIconWeight = 0.0f;

	/**
	 * Screen density, used by dip2px.
	 */
	private float mScale = 1.0f;

	public PresentListAdapter(Activity context, int resource, String[] nameList, int[] iconIdList) {
		mResource = resource;
		mNameList = nameList;
		mIconIdList = iconIdList;
		
		if (mNameList != null) {
			mLength = mNameList.length;
		} else if (mIconIdList != null) {
			mLength = mIconIdList.length;
		}

		mIconId = ResUtil.getResId(context, "id", ResId.id.item_icon);
		mNameId = ResUtil.getResId(context, "id", ResId.id.item_name);
		mScale = context.getResources().getDisplayMetrics().density;
	}

	private int dip2px(float dipValue) {
		// Rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23.0, which casts
		// to 23.
		return (int)(dipValue * mScale + 0.5f);
	}
	
	private void setViewWeight(View view, float weight) {
		// Copies the current params into LinearLayout params, so the view must sit in a
		// LinearLayout. Gravity is always set to centre.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getLayoutParams());
		params.weight = weight;
		params.gravity = Gravity.CENTER;
		view.setLayoutParams(params);
	}
	
	private void setViewWidth(View view, int width) {
		// Casts the existing params, so the icon must sit in a LinearLayout. Setting both width
		// and height gives a square icon.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.width = dip2px(width);
		params.height = dip2px(width);
		view.setLayoutParams(params);
	}

	/**
	 * Registers a one-shot pre-draw listener on parent. The size is the first child's text view
	 * height divided by maxRow, then halved, and it is applied to every child. All children are
	 * shrunk further if the longest line among them is wider than that view. maxRow must be
	 * positive, and parent needs at least one child carrying a ViewHolder tag by then.
	 */
	public void adjustItemTextSize(final ViewGroup parent, final int maxRow) {
		parent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// The listener is removed first, so the sizing runs only once.
				parent.getViewTreeObserver().removeOnPreDrawListener(this);

				ViewHolder holder = (ViewHolder) parent.getChildAt(0).getTag();

				int tvHeight = holder.textView.getHeight();
				int tvWidth = holder.textView.getWidth();

				// tvHeight/maxRow is integer division: a height of 90 px with maxRow 3 gives 30,
				// and 30 × 0.5 = 15 px.
				float textSize = tvHeight/maxRow *0.50f;
				List<TextView> textViewList = new ArrayList<TextView>();
				String maxString = "";
				for (int i=0; i<parent.getChildCount(); i++) {
					ViewHolder itemHolder = (ViewHolder) parent.getChildAt(i).getTag();
					// The longest line is picked by character count, not by measured width.
					String[] sArray = itemHolder.textView.getText().toString().split("\n");
					for (String s : sArray){
						if(s.length() > maxString.length()){
							maxString = s;
						}
					}
					itemHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					textViewList.add(itemHolder.textView);
				}
				// Measured with the first row's paint, which already carries the size set in the
				// loop above.
				float len = holder.textView.getPaint().measureText(maxString);
				boolean isTooWide = false;
				if (len > tvWidth) {
					isTooWide = true;
					// Scales the size so the line fits in 96% of the width, then truncates it to
					// whole pixels. For example, size 22.5, width 300 and measured length 400 give
					// 22.5 × 300 × 0.96 / 400 = 16.2, which becomes 16.
					textSize = (int)(textSize * tvWidth * 0.96f / len);
				}

				if (isTooWide) {
					for (TextView v : textViewList) {
						v.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
					}
				}
				return true;
			}
		});
	}

	@Override
	public int getCount() {
		return mLength;
	}

	@Override
	public Object getItem(int position) {
		// Items are identified only by position; the boxed index is returned, not the name.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// The holder and the size/weight params are set only on first inflation. Recycled views
		// keep them, so the setters affect only rows inflated after they are called.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					mResource, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(mIconId);
			holder.textView = (TextView) convertView.findViewById(mNameId);

			if (mIconWidth != 0) {
				setViewWidth(holder.icon, mIconWidth);
			}
			if (mIconWeight != 0.0f) {
				setViewWeight(holder.icon, mIconWeight);
			}
			if (mTextWeight != 0.0f) {
				setViewWeight(holder.textView, mTextWeight);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Either array may be null; then that part of the row keeps its inflated or recycled
		// content.
		if (holder.icon != null && mIconIdList != null) {
			holder.icon.setImageResource(mIconIdList[position]);
		}
		if (holder.textView != null && mNameList != null) {
			holder.textView.setText(mNameList[position]);
		}
		return convertView;
	}
	
	public static class ViewHolder {
		public ImageView icon;
		public TextView textView;
	}

	public void setTextWeight(float w) {
		mTextWeight = w;
	}

	public void setIconWeight(float w) {
		mIconWeight = w;
	}

	public void setIconWidth(int w) {
		mIconWidth = w;
	}
}
