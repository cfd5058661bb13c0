/*
 * Shows a list of language names from a string array and marks the entry at the active position
 * with an image; changing the active position makes the list redraw with the new mark.
 */
package com.bridanix.ble.begble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.ble.begble.R;

public class LangListAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mArray;
    /**
     * Index into mArray that gets the mark; a value outside the array marks no row.
     */
    private int mActiveId;


    public LangListAdapter(Context context, String[] array, int activeId) {
        mContext = context;
        mArray = array;
        mActiveId = activeId;
    }

    @Override
    public int getCount() {
        return mArray.length;
    }

    @Override
    public Object getItem(int position) {
        return mArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder;
        // Row views are inflated once and then reused through the ViewHolder tag, so later calls
        // only rebind the text and the mark.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).
                    inflate(R.layout.lang_list_item, null);
            holder.tv = (TextView) (view.findViewById(R.id.lang_name_tv));
            holder.iv = (ImageView) (view.findViewById(R.id.lang_select_iv));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.tv.setText(mArray[position]);
        // The mark is set visible or invisible on every call, since a reused view may still carry
        // the mark from an earlier position.
        if ((position == mActiveId)) {
            holder.iv.setVisibility(View.VISIBLE);
        } else {
            holder.iv.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public void setActivePosition(int position) {
        mActiveId = position;
        // Notifies observers so that visible rows are drawn again with the new mark.
        notifyDataSetInvalidated();
    }

    public class ViewHolder {
        TextView tv;
        ImageView iv;

    }
}
