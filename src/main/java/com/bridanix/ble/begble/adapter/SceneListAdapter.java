/*
 * Backs a list of devices for editing a scene, with a checkbox and a light level on each row. A
 * row's check state and text come from the item's perLight value: 100 or below shows as a
 * percentage and checked, above 100 shows as ignored and unchecked. Toggling the checkbox writes
 * back to the item, storing 103 when unchecked and turning an ignored value into 0 when checked.
 * Items with flag 8 use a separate layout with an extra TC field. addNewItem and clearAllItem
 * change BaseApplication.mItems rather than the list passed in, so whether rows change depends on
 * whether that is the same list.
 */
package com.bridanix.ble.begble.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.ble.begble.Base.BaseApplication;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SceneListAdapter extends BaseAdapter {
    private Context mContext;
    private List<DaliAddressingItem> mDevices;
    // 用来控制checkbox的选中状况
    private static HashMap<Integer, Boolean> isSelected;
    private ArrayList<Integer> beans;

    /**
     * isSelected is static, so this map is shared by every instance and each new adapter replaces
     * it. initData then resets keys 0 to size-1 to false.
     */
    public SceneListAdapter(Context context, List<DaliAddressingItem> data, HashMap<Integer, Boolean> isSelected) {
        this.mContext = context;
        mDevices = data;
        SceneListAdapter.isSelected = isSelected;
        initData();
    }

    //初始化,默认设置所有checkbox为未选中状态
    private void initData() {
        for (int i = 0; i < mDevices.size(); i++) {
            getIsSelected().put(i, false);
        }
    }

    /**
     * Returns the shared map itself, so a change made through it is seen by every instance.
     */
    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        SceneListAdapter.isSelected = isSelected;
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
        return position;
    }

    // color items (flag 8) use their own layout, so rows are only recycled within the same layout
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The result must lie within 0 to getViewTypeCount()-1: 1 for flag 8 items, 0 for all
        // others.
        return ((DaliAddressingItem) getItem(position)).getFlag() == 8 ? 1 : 0;
    }

    @SuppressLint("SetTextI18n")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        final DaliAddressingItem item = (DaliAddressingItem) getItem(position);
        // The layout is chosen by flag only when a row is inflated; a reused convertView already
        // has the matching layout because getItemViewType keeps the two kinds apart.
        if (convertView == null) {
            holder = new ViewHolder();
            if(item.getFlag()==0x08){
                view = LayoutInflater.from(mContext).inflate(R.layout.edit_scene_list_item_color, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.scene_list_item_short_address);
                holder.deviceTypeTv = (TextView) view.findViewById(R.id.scene_list_item_type);
                holder.location =(TextView) view.findViewById(R.id.da_scene_list_item_location);
                holder.perLightTv = (TextView) view.findViewById(R.id.tv_perlight);
                holder.imageView =(ImageView)view.findViewById(R.id.iv_right);
                // Only this layout sets tcValueTv; in the other it stays null, so it is touched
                // below only for flag 8 items.
                holder.tcValueTv =(TextView)view.findViewById(R.id.tv_tcValue);
            }else{
                view = LayoutInflater.from(mContext).inflate(R.layout.edit_scene_list_item, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.scene_list_item_short_address);
                holder.deviceTypeTv = (TextView) view.findViewById(R.id.scene_list_item_type);
                holder.location =(TextView) view.findViewById(R.id.da_scene_list_item_location);
                holder.perLightTv = (TextView) view.findViewById(R.id.tv_perlight);
                holder.imageView =(ImageView)view.findViewById(R.id.iv_right);
            }
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.deviceTypeTv.setText(item.getDeviceType());
        holder.location.setText(item.getDeviceLocation());
        holder.imageView.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
        // detach the listener of a recycled row so it does not change the previous item
        holder.checkBox.setOnCheckedChangeListener(null);
        //设置一个初始值
        if (item.getPerLight() <= 100) {
            // Example: perLight 75 shows 75% and checked, while 103 shows ignore and unchecked.
            holder.perLightTv.setText(item.getPerLight() + "%");
            // The listener is detached at this point, so setting the state here does not write
            // back to the item.
            holder.checkBox.setChecked(true);
        } else if (item.getPerLight() > 100) {
            holder.perLightTv.setText("ignore");
            holder.checkBox.setChecked(false);
        }
        if (item.getFlag() == 8) {
            // A TC value of 0 is displayed as MASK and a positive one with a TC suffix, so 40
            // shows as 40TC.
            if (item.getTcValue() == 0) {
                holder.tcValueTv.setText("MASK");
            }
            else if (item.getTcValue() > 0){
                holder.tcValueTv.setText(item.getTcValue() + "TC");
            }
        }
        // A final copy lets the anonymous listener reach this row's views.
        final ViewHolder finalHolder = holder;
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    // Re-checking an ignored item starts it at 0% rather than keeping its value
                    // above 100.
                    if (item.getPerLight() > 100) {
                        finalHolder.perLightTv.setText("0%");
                        item.setPerLight(0);
                    } else {
                        finalHolder.perLightTv.setText(item.getPerLight() + "%");
                    }

                } else {
                    finalHolder.perLightTv.setText("ignored");
                    // 103 is above the 100 threshold, so the next bind shows this row as
                    // unchecked.
                    item.setPerLight(103);
                }
            }

        });
        return view;
    }

    public class ViewHolder {
        CheckBox checkBox;
        TextView deviceTypeTv;
        TextView location;
        TextView perLightTv;
        TextView tcValueTv;
        ImageView imageView;
    }

    /**
     * Duplicates are found by short address and flag, checked against BaseApplication.mItems.
     */
    public void addNewItem(DaliAddressingItem item) {
        if (!hasItem(item)) {
            BaseApplication.mItems.add(item);
            notifyDataSetChanged();
        }
    }

    public void clearAllItem() {
        BaseApplication.mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear scan using the same match rule as ScanDeviceListAdapter: equal short address and
     * equal flag.
     */
    private boolean hasItem(DaliAddressingItem item) {
        for (DaliAddressingItem device : BaseApplication.mItems) {
            if (device.getShortAddress() == item.getShortAddress() && device.getFlag() == item.getFlag()) {
                return true;
            }
        }
        return false;
    }

}
