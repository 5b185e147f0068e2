/*
 * Shows a list of rows that each pair an icon resource with a name. One layout is inflated per
 * row, and rows are reused through a ViewHolder kept in the view's tag. The row count comes from
 * the name array, or from the icon array when the names are null. getView fills only the views
 * that were found and whose array is non-null.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.util.ResUtil;

public class SeaUserCenterPresentListAdapter extends BaseAdapter {

    private int mResource;
    private String[] mNameList;
    private int[] mIconIdList;
    private int mIconId;
    private int mNameId;
    /**
     * Stays 0 when both arrays are null, so the list shows no rows. When both arrays are given,
     * the name array's length decides the count.
     */
    private int mLength;
    private float mScale;

    private float mTextWeight = 0;
    private float mIconWeight = 0;
    private int mIconWidth = 0;

    public static class ViewHolder {
        public ImageView icon;
        public TextView textView;
    }

    public SeaUserCenterPresentListAdapter(Activity context, int resource, String[] nameList, int[] iconIdList) {
        mResource = resource;
        mNameList = nameList;
        mIconIdList = iconIdList;

        if (mNameList != null) {
            mLength = mNameList.length;
        } else if (mIconIdList != null) {
            mLength = mIconIdList.length;
        }
        // Row view ids are looked up by name at runtime, so the layout passed as the resource must
        // contain these ids for the icon and text to be filled.
        mIconId = ResUtil.getResId(context, "id", ResId.id.item_icon);
        mNameId = ResUtil.getResId(context, "id", ResId.id.item_name);
        mScale = context.getResources().getDisplayMetrics().density;
    }

    private int dip2px(float dpValue) {
        // Rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0,
        // which truncates to 28.
        return (int) (dpValue * mScale + 0.5f);
    }

    @Override
    public int getCount() {
        return mLength;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position itself rather than the name or icon at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        ViewHolder viewHolder = null;
        if (view == null) {
            // Passing the parent with attachToRoot false lets the row's layout params be resolved
            // without adding it twice, because the list adds the row itself.
            view = LayoutInflater.from(parent.getContext()).inflate(mResource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(mIconId);
            viewHolder.textView = (TextView) view.findViewById(mNameId);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A recycled view without a ViewHolder tag gives null here, and that row is then returned
        // unchanged.
        if (viewHolder != null) {
            ImageView imageView = viewHolder.icon;
            if (imageView != null && mIconIdList != null) {
                imageView.setImageResource(mIconIdList[position]);
            }

            TextView textView = viewHolder.textView;
            if (textView != null && mNameList != null) {
                textView.setText(mNameList[position]);
            }
        }

        return view;

    }

}
