/*
 * Adapts an array of names to list rows, each with a text and an image that is visible only on the
 * one selected row. The selected index starts at -1, meaning none. selectPosition stores a new
 * index and asks the list to rebind, and getSelectPosition returns it to the dialogs.
 */
package com.bridanix.ble.begble.storage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.ble.begble.R;

public class ListAdapter extends BaseAdapter {

    private Context mContext;
    private String[] mItems;
    private int mSelectedPosition;

    public ListAdapter(Context context, String[] items) {
        mContext = context;
        mItems = items;
        mSelectedPosition = -1;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row keeps its ViewHolder in the view tag, so findViewById runs only when the row is
        // first inflated.
        ViewHolder holder = null;

        if(view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.dialog_list_item, parent, false);
            holder = new ViewHolder();

            holder.textView = (TextView)view.findViewById(R.id.alert_list_item_text);
            holder.imageView = (ImageView)view.findViewById(R.id.alert_list_item_image);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        String name = mItems[position];
        // A null name, as left by another product's configuration, shows as empty text.
        holder.textView.setText(name);

        // Visibility is set in both branches because a recycled row may still show the image from
        // its previous position. INVISIBLE rather than GONE keeps the image's space, so the text
        // does not shift.
        if(position == mSelectedPosition) {
            holder.imageView.setVisibility(View.VISIBLE);
        }
        else {
            holder.imageView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    public void selectPosition(int position) {
        this.mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectPosition() {
        return mSelectedPosition;
    }

    static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }
}
