/*
 * Backs a single-choice list whose rows may hold an icon, a name, a radio button and a recommend
 * image, each looked up by id in the given row layout and each optional. getView binds a row for a
 * position and tracks one selected row through shared fields: its position, its view, its radio
 * button and its text view. A tap on a different row moves the selection marks from the old row to
 * the new one and reports the new position to the listener set by setOnSelectChangeListener. The
 * row count comes from the name array, or from the icon array when there are no names.
 */
package com.pritatix.sdk.view;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.util.ResUtil;

/**
 * 单选列表适配器
 */
public class SelectListAdapter extends BaseAdapter {
    /**
     * Caches one row's optional child views; it is stored as the row's tag, so a recycled row
     * skips the id lookups.
     */
    private static class ViewHolder {
        public RadioButton radioButton;
        public ImageView icon;
        public TextView textView;
        public ImageView recommendImg;
    }

    private Activity mActivity;
    private String[] mNameList;
    private int mLength;
    private int mResource;
    /**
     * Position treated as chosen; it starts from the constructor argument and changes only when
     * another row is tapped.
     */
    private int mSelectPosition;
    private int mSelectIconId;
    private int mSelectNameId;
    private int mSelectRadioId;
    private int mRecommendId;
    private int[] mIconIdList;
    /**
     * Row view, radio button and text view that currently show the selection; a tap uses them to
     * clear the old marks.
     */
    private View mSelectView;
    private RadioButton mSelectRadio;
    private TextView mSelectText;
    // The rows' own text colors, for a recycled selected row that shows another position
    private ColorStateList mTextColors;
    // 选中变化监听
    private Callable<Integer> mSelectChangeListener;


    /**
     * With both arrays null the count stays 0; when both are given, the name array sets the count
     * and the icon array must be at least as long, because getView indexes both by position.
     */
    public SelectListAdapter(final Activity activity, int resource, String[] nameList,
                             int[] iconIdList, int selectPosition) {
        this.mActivity = activity;
        this.mResource = resource;
        this.mNameList = nameList;
        this.mIconIdList = iconIdList;
        if (nameList != null) {
            this.mLength = nameList.length;
        } else if (iconIdList != null) {
            this.mLength = iconIdList.length;
        }
        mSelectIconId = ResUtil.getResId(activity, "id", ResId.id.item_icon);
        mSelectNameId = ResUtil.getResId(activity, "id", ResId.id.item_name);
        mSelectRadioId = ResUtil.getResId(activity, "id", ResId.id.radio_btn);
        mRecommendId = ResUtil.getResId(activity, "id", ResId.id.recommend_img);
        this.mSelectPosition = selectPosition;
    }

    @Override
    public int getCount() {
        return mLength;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = convertView;
        // A new row is inflated without a parent and gets a fresh holder; a recycled row reuses
        // the holder from its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = mActivity.getLayoutInflater().inflate(mResource, null);
            viewHolder.icon = (ImageView) view.findViewById(mSelectIconId);
            viewHolder.textView = (TextView) view.findViewById(mSelectNameId);
            viewHolder.radioButton = (RadioButton) view.findViewById(mSelectRadioId);
            viewHolder.recommendImg = (ImageView) view.findViewById(mRecommendId);
            // Colors come from the first inflated row only, before any row has been turned black,
            // so they hold the layout's own colors.
            if (viewHolder.textView != null && mTextColors == null) {
                mTextColors = viewHolder.textView.getTextColors();
            }
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (viewHolder.icon != null && mIconIdList != null) {
            viewHolder.icon.setImageResource(mIconIdList[position]);
        }
        if (viewHolder.textView != null && mNameList != null) {
            viewHolder.textView.setText(mNameList[position]);
        }
        if (viewHolder.radioButton != null) {
            // The radio button is made non-clickable so it does not take taps itself and only
            // shows the selection set in code.
            viewHolder.radioButton.setClickable(false);
        }
        // 选中item处理: a row view that the list recycles takes the state of the position it now shows
        if (view == mSelectView && position != mSelectPosition) {
            view.setSelected(false);
            if (viewHolder.radioButton != null) {
                viewHolder.radioButton.setChecked(false);
            }
            if (viewHolder.textView != null && mTextColors != null) {
                viewHolder.textView.setTextColor(mTextColors);
            }
        }
        // On first binding, while mSelectView is still null, the row is marked only if the parent
        // already holds exactly mSelectPosition children, e.g. 2 children when the chosen position
        // is 2; after that, every binding of the chosen position marks the row it lands in.
        if (position == mSelectPosition && (mSelectView != null || parent.getChildCount() == mSelectPosition)) {
            mSelectView = view;
            // Selected state is set 200 ms later through the field, so it lands on whichever view
            // is mSelectView when the runnable runs.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectView.setSelected(true);
                }
            }, 200);
            if (viewHolder.radioButton != null) {
                viewHolder.radioButton.setChecked(true);
                mSelectRadio = viewHolder.radioButton;
            }
            if (viewHolder.textView != null) {
                viewHolder.textView.setTextColor(Color.BLACK);
                mSelectText = viewHolder.textView;
            }
        }

        if (null != viewHolder.recommendImg){
            // Only position 0 shows the recommend image; INVISIBLE hides it on other rows but
            // keeps its space in the layout.
            if (0 == position){
                viewHolder.recommendImg.setVisibility(View.VISIBLE);
            }else{
                viewHolder.recommendImg.setVisibility(View.INVISIBLE);
            }
        }
        final ViewHolder finalViewHolder = viewHolder;
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the row already chosen does nothing, so the listener fires only when the
                // selection really changes.
                if (position != mSelectPosition) {
                    if (mSelectView != null) {
                        mSelectView.setSelected(false);
                    }
                    mSelectView = v;
                    v.setSelected(true);
                    if (finalViewHolder.radioButton != null) {
                        if (mSelectRadio != null) {
                            mSelectRadio.setChecked(false);
                        }
                        finalViewHolder.radioButton.setChecked(true);
                        mSelectRadio = finalViewHolder.radioButton;
                    }
                    if (finalViewHolder.textView != null) {
                        if (mSelectText != null) {
                            // The old row's text takes the new row's default color, read before
                            // the new row is turned black.
                            mSelectText.setTextColor(finalViewHolder.textView.getTextColors().getDefaultColor());
                        }
                        finalViewHolder.textView.setTextColor(Color.BLACK);
                        mSelectText = finalViewHolder.textView;
                    }
                    mSelectPosition = position;
                    // The listener is optional and runs last, after all selection marks have
                    // moved.
                    if (mSelectChangeListener != null) {
                        mSelectChangeListener.call(position);
                    }
                }
            }
        });
        return view;
    }

    public void setOnSelectChangeListener(Callable<Integer> listener) {
        this.mSelectChangeListener = listener;
    }
}
