/*
 * Feeds an expandable list with two groups of Bluetooth devices: paired first and available
 * second. Each group title also serves as the key of its child list in a shared map. Callers push
 * scan results through addChildItem, which either updates the signal strength of a device already
 * listed or appends it. clearItems empties both lists. Paired rows get an edit action that opens a
 * dialog to rename the device, with names stored in shared preferences under the device address,
 * or to forget it by removing the bond and its stored data, after which every row is cleared.
 */
package com.bridanix.ble.begble.adapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.internal.BleDeviceListItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.AppToast;
import com.bridanix.ble.begble.views.MostDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BleDeviceListAdapter extends BaseExpandableListAdapter implements View.OnClickListener{
	private Context mContext;
	/**
	 * The translated titles are both the group labels and the map keys, so every lookup goes
	 * through this array by position: 0 is paired, 1 is available.
	 */
	private String[] mGroups = {DataSet.Translate("LNG_DLG_PAIRED_DEVICES"),DataSet.Translate("LNG_AVAILABLE_DEVICES"),};
	private HashMap<String, List<BleDeviceListItem>> mChildrenMap;
	private MostDialog mostDialog;
	private EditText ed_name;
	private TextView bt_cancel,bt_ok;
	private BluetoothGatt bluetoothGatt;
	public BleDeviceListAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		mChildrenMap = new HashMap<>();
		// Both lists exist from the start so getChildrenCount never finds a missing key for either
		// group.
		mChildrenMap.put(mGroups[0], new ArrayList<BleDeviceListItem>());
		mChildrenMap.put(mGroups[1], new ArrayList<BleDeviceListItem>());
	}

	@Override
	public int getGroupCount() {
		return mGroups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildrenMap.get(mGroups[groupPosition]).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return  mChildrenMap.get(mGroups[groupPosition]).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions, in line with hasStableIds returning false, since rows shift as
		// devices are added or cleared.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String groupText = mGroups[groupPosition];
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ble_device_list_group, null);

		TextView tvDeviceGroup = (TextView)(convertView.findViewById(R.id.ble_device_list_group_name));
		tvDeviceGroup.setText(groupText);
		Log.i("position is", groupPosition + "");
		return convertView;
	}
	public HashMap<String, List<BleDeviceListItem>> getmChildrenMap() {
		return mChildrenMap;
	}

	/**
	 * The count and row lookups index the map by the two group titles, so a replacement map needs
	 * a list under each of them.
	 */
	public void setmChildrenMap(HashMap<String, List<BleDeviceListItem>> mChildrenMap) {
		this.mChildrenMap = mChildrenMap;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		final BleDeviceListItem  device = mChildrenMap.get(mGroups[groupPosition]).get(childPosition);
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ble_device_list_item, null);
		TextView  tvSignalStrength = (TextView)(convertView.findViewById(R.id.ble_device_signal_strength));
		final TextView tvName = (TextView)(convertView.findViewById(R.id.ble_device_list_item_name));
		TextView tvAddress = (TextView)(convertView.findViewById(R.id.ble_device_list_item_address));
		LinearLayout ll_edit 	= (LinearLayout)(convertView.findViewById(R.id.ble_device_list_item_edit));
		ImageView iv_status	 	= (ImageView)(convertView.findViewById(R.id.ble_device_list_item_status));
		tvSignalStrength.setText(Integer.toString(device.getSignalStrength()));
		// The shown name is the one stored in shared preferences for the device address, as set by
		// the rename dialog.
		tvName.setText(SharedUtil.getPreferStr(device.getDevice().getAddress()));
		tvAddress.setText(device.getDevice().getAddress());
		switch(groupPosition){
			case 0:
				iv_status.setImageDrawable(mContext.getResources().getDrawable(R.drawable.setting));
				ll_edit.setOnClickListener(this);
				// Handles both the edit row and the buttons of the rename/forget dialog it opens
				ll_edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.ble_device_list_item_edit:
								// The dialog and its widgets are kept in adapter fields shared by
								// all rows, so the button cases below read the dialog opened most
								// recently.
								mostDialog = new MostDialog(mContext);
								View layout = LayoutInflater.from(mContext).inflate(R.layout.activity_confirmdialog, null);
								mostDialog.setView(layout);
								mostDialog.show();
								TextView dis_device = (TextView)layout.findViewById(R.id.dispair_device);
								dis_device.setText(DataSet.Translate("LNG_DLG_PAIRED_DEVICES"));
								TextView dis_name = (TextView)layout.findViewById(R.id.dispair_name);
								dis_name.setText(DataSet.Translate("LNG_DLG_NAME"));
								ed_name = (EditText) layout.findViewById(R.id.ed_rename);
								// Names are capped at 20 characters.
								ed_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
								ed_name.setText(SharedUtil.getPreferStr(device.getDevice().getAddress()));
								bt_cancel = (TextView) layout.findViewById(R.id.btn_cancel);
								bt_ok = (TextView) layout.findViewById(R.id.btn_confirm);
								bt_ok.setText(DataSet.Translate("LNG_DLG_OK"));
								bt_cancel.setText(DataSet.Translate("LNG_DLG_FORGET"));
								// Here this is the anonymous listener, not the adapter, so both
								// dialog buttons come back into this same switch.
								bt_cancel.setOnClickListener(this);
								bt_ok.setOnClickListener(this);
								break;
							// The cancel button is labelled as forget: it removes the bond, resets
							// the stored name to the device's own name, drops its user and result
							// data, and clears both groups.
							case R.id.btn_cancel:
								unpairDevice(device.getDevice());
								SharedUtil.setPreferStr(device.getDevice().getAddress(),device.getDevice().getName());
								DataSet.removeUserData(device.getDevice().getAddress());
								DataSet.removeDeviceDataResult(device.getDevice().getAddress());
								mostDialog.dismiss();
								// Clearing empties the available group too, so scan results have
								// to be added again before those rows reappear.
								clearItems();
								break;
							case R.id.btn_confirm:
								// An empty name keeps the dialog open and shows a toast; otherwise
								// the name is saved and the row label is refreshed from the stored
								// value.
								if (ed_name.getText().toString().equals("")) {
									AppToast.ShowToast("The name shouldn't be empty!");
									break;
								} else {
									SharedUtil.setPreferStr(device.getDevice().getAddress(), ed_name.getText().toString());
									tvName.setText(SharedUtil.getPreferStr(device.getDevice().getAddress()));
									mostDialog.dismiss();
									break;
								}
							default:
								break;
						}
					}
				});
				break;
			case 1:
				iv_status.setImageDrawable(mContext.getResources().getDrawable(R.drawable.presence_online));
				// A recycled paired row keeps its edit listener; drop it as a new row has none.
				ll_edit.setOnClickListener(null);
				ll_edit.setClickable(false);
				break;
			default:
				break;
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public String getChildAddress(int group, int child) {
		// The address comes from the item's own field rather than from its BluetoothDevice, which
		// is what the row views use.
		return mChildrenMap.get(mGroups[group]).get(child).getmDeviceaddress();
	}

	// removeBond is not public API, so it is called through reflection
	private void unpairDevice(BluetoothDevice device) {
		// Any failure in the lookup or the call is caught and ignored, so the forget steps after
		// it still run.
		try {
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
		}
	}

	public void addChildItem(BleDeviceListItem bleDevice,
			boolean isPair) {
		String group = null;
		if ( isPair ) {
			group = mGroups[0];
		} else {
			group = mGroups[1];
		}
		// A group key absent from the map, possible after setmChildrenMap, gets a fresh list
		// holding just this device.
		if ( mChildrenMap.get(group) == null ) {
			List<BleDeviceListItem> children = new ArrayList<>();
			children.add(bleDevice);
			mChildrenMap.put(group, children);
			notifyDataSetChanged();
		} else {
			BleDeviceListItem item;
			List<BleDeviceListItem> children = mChildrenMap.get(group);
			// Repeated scan results update the existing row: a device listed with strength -60 and
			// seen again at -55 keeps one row, now showing -55.
			int index = indexOfDevice(children, bleDevice);
			if ( index != -1 ) {
				item = children.get(index);
				item.setSignalStrength(bleDevice.getSignalStrength());
				notifyDataSetChanged();
				Log.i("", "index!=-1");
			} else {
				children.add(bleDevice);
				notifyDataSetChanged();
				Log.i("", "index=-1");
			}
		}
	}

	public void clearItems() {
		Set<Map.Entry<String, List<BleDeviceListItem>>> sets = mChildrenMap.entrySet();
		for (Map.Entry<String, List<BleDeviceListItem>> set : sets) {
			List<BleDeviceListItem> list = set.getValue();
			// Lists are emptied in place, so references obtained from getmChildrenMap still point
			// at the live lists.
			list.clear();
		}

		notifyDataSetChanged();
	}

	private int indexOfDevice(List<BleDeviceListItem> items,
			BleDeviceListItem bleDevice) {
		for (int i = 0; i < items.size(); i++) {
			// Matching uses BluetoothDevice equality, not the item object, so a fresh item for the
			// same device is found.
			if ( items.get(i).getDevice().equals(bleDevice.getDevice()) )
				return i;
		}
		return -1;
	}

	@Override
	public void onClick(View v) {

	}
}
