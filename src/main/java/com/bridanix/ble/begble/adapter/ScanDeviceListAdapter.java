/*
 * Backs a list of scanned lamp devices. addNewItem records each new device, keyed by short address
 * and flag, in the application-wide BaseApplication.mItems, and appends only lamps to this
 * adapter's own list. getView renders each listed item as its type, its location and a right-arrow
 * icon. Duplicates are checked against mItems rather than the displayed list, so clearAllItem
 * empties both to let devices be listed again.
 */
package com.bridanix.ble.begble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.ble.begble.Base.BaseApplication;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.utils.Constants;

import java.util.List;

/**
 * Adapter for holding devices found through scanning.
 */
public class ScanDeviceListAdapter extends BaseAdapter{
    private Context mContext;

    /**
     * Held by reference, so the caller's list sees every addition and clear made here.
     */
    private List<DaliAddressingItem> mDevices;

    public void clearAllItem(){
        mDevices.clear();
        // Clearing the shared record too lets a later scan report the same devices again; without
        // it hasItem would keep rejecting them.
        BaseApplication.mItems.clear();
        notifyDataSetChanged();
    }

    public ScanDeviceListAdapter(Context context, List<DaliAddressingItem> devices) {
        super();
        mContext = context;
        mDevices = devices;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means no row can be reused: inflate one and cache its child views in
        // a ViewHolder tag, so reused rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.scan_device_list_item, null);

            holder.deviceTypeTv = (TextView) convertView.findViewById(R.id.da_device_list_item_type);
            holder.deviceLocation =(TextView) convertView.findViewById(R.id.da_device_list_item_location);
            holder.imageView =(ImageView)convertView.findViewById(R.id.iv_right);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DaliAddressingItem item = (DaliAddressingItem) getItem(position);
        holder.deviceTypeTv.setText(item.getDeviceType());
        holder.deviceLocation.setText(item.getDeviceLocation());
        holder.imageView.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
        return convertView;
    }

    /**
     * Every device is recorded once in the shared BaseApplication.mItems, whatever its type. The
     * lamp check decides only what this list displays; a lamp is listed when it is first recorded,
     * so a repeated report adds no row.
     */
    public void addNewItem(DaliAddressingItem item) {
        if (!hasItem(item)) {
            BaseApplication.mItems.add(item);
            // only lamps are shown in this list
            if(Constants.getFlag(item.getFlag()).equals("Lamp")){
                mDevices.add(item);
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Linear scan of the shared record; two items are the same device only when both short address
     * and flag match.
     */
    private boolean hasItem(DaliAddressingItem item) {
        for (DaliAddressingItem device : BaseApplication.mItems) {
            if (device.getShortAddress() == item.getShortAddress() && device.getFlag() ==item.getFlag()) {
                return true;
                }
        }
        return false;
    }

    final class ViewHolder {
        TextView deviceTypeTv;
        TextView deviceLocation;
        ImageView imageView;
    }
}
