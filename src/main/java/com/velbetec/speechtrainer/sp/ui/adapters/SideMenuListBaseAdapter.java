/*
 * Base ListAdapter for the side menu. Subclasses fill mItems and set mItemLayout, and getView
 * binds each CustomItem's image and text into a row of that layout. The adapter keeps no data set
 * observers, so the item list has to be complete before the list view reads it.
 */
package com.velbetec.speechtrainer.sp.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SideMenuListBaseAdapter implements ListAdapter {
    protected Activity mActivity;

    protected int mItemLayout;

    /**
     * Subclass constructors fill this list, and count, item and id lookups all index into it by
     * position.
     */
    protected List<CustomItem> mItems = new ArrayList<CustomItem>();

    public SideMenuListBaseAdapter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {        
        // A recycled convertView is reused instead of inflating a new row, and the image and text
        // are then bound from the item at this position.
        ViewGroup item = null;
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = (ViewGroup)li.inflate(mItemLayout, null);
        } else {
            item = (ViewGroup) convertView;
        }
        CustomItem custom = (CustomItem) getItem(position);

        ImageView imgv = (ImageView) item.findViewById(R.id.side_menu_bg_image);
        if (custom.backgroundImageRes != null) {
            imgv.setImageResource(custom.backgroundImageRes);
        } else {
            imgv.setImageResource(mActivity.getResources().getColor(android.R.color.transparent));
        }

        // A positive textRes takes precedence over the text string. When neither is set, the text
        // view is not touched. A positive textSizeRes is read as a dimension and passed to
        // setTextSize.
        if (custom.textRes > 0 || !TextUtils.isEmpty(custom.text)) {
            TextView txtv = (TextView) item.findViewById(R.id.side_menu_item_text);
            if (custom.textRes > 0) {
                txtv.setText(custom.textRes);
            } else {
                txtv.setText(custom.text);
            }
            if (custom.textSizeRes > 0) {
                txtv.setTextSize(mActivity.getResources().getDimension(custom.textSizeRes));
            }
        }

        return item;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Holder for one menu entry. getView reads backgroundImageRes, textRes, text and textSizeRes,
     * and subclasses set clickAction for taps.
     */
    public static class CustomItem {
        public Integer backgroundImageRes;
        public String text;
        public int textRes;
        public int textSizeRes;
        public Runnable runnable;
        public View.OnClickListener clickAction;
        public Intent intent;
    }
}
