/*
 * Shows addressing items as list rows of location, device type and group, reusing row views
 * through a holder kept as the view tag. Each new item goes into both the adapter's list and the
 * application-wide BaseApplication.mItems list, and clearing empties both.
 */
package com.bridanix.ble.begble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridanix.ble.begble.Base.BaseApplication;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;

import java.util.List;

public class DaliDeviceListAdapter extends BaseAdapter {

	private Context mContext;
	public List<DaliAddressingItem> mListItems;

	public DaliDeviceListAdapter(Context mContext,
			List<DaliAddressingItem> listItems) {
		super();
		this.mContext = mContext;
		this.mListItems = listItems;
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Only a freshly inflated row looks up its text views; recycled rows read them back from
		// the holder stored as the tag.
		if ( convertView == null ) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.da_device_list_item, null);
			holder.locationTv = (TextView)convertView.findViewById(R.id.da_device_list_item_location);
			holder.deviceTypeTv = (TextView) convertView.findViewById(R.id.da_device_list_item_type);
			holder.groupTv = (TextView) convertView.findViewById(R.id.da_device_list_item_group);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		DaliAddressingItem item = (DaliAddressingItem) getItem(position);
		holder.locationTv.setText(item.getDeviceLocation());
		holder.deviceTypeTv.setText(item.getDeviceType());
		holder.groupTv.setText(item.getGroup());

		return convertView;
	}

	final class ViewHolder {
		TextView deviceTypeTv;
		TextView groupTv;
		TextView locationTv;
	}

	/**
	 * Nothing is added or refreshed when hasItem finds a match.
	 */
	public void addNewItem(DaliAddressingItem item) {
		if ( !hasItem(item)){
			mListItems.add(item);
			BaseApplication.mItems.add(item);
			notifyDataSetChanged();
		}
	}

	public void clearAllItem() {
		mListItems.clear();
		BaseApplication.mItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Duplicates are judged against the application-wide list, not mListItems: an item with the
	 * same short address and device type as any stored one is skipped.
	 */
	private boolean hasItem(DaliAddressingItem item) {
		List<DaliAddressingItem> items = BaseApplication.mItems;
		for ( DaliAddressingItem item2 : items ) {
			if ( item2.getShortAddress() == item.getShortAddress() && item2.getDeviceType().equals(item.getDeviceType()) )
				return true;
		}
		return false;
	}
}
