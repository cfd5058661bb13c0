package com.bridanix.ble.begble.activity;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.adapter.DeviceDetailListAdapter;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.service.BleService;
import com.bridanix.ble.begble.utils.BegProtocol;

import java.util.List;

/**
 * Screen for the DALI sensors and control devices that MultiSensorActivity does not take: its
 * screen on the LNG_MULTI_SENSOR product, shown with DeviceDetailListAdapter. Parameter id k is
 * read with query 0x20 + k (one byte at data[3]) and written with code k + 3; id 3 is the DALI group.
 */
public class DeviceDeatilActivity extends MultiSensorActivity implements DeviceDetailListAdapter.AnimationFinishedListener {

    private DeviceDetailListAdapter mDetailAdapter;

    @Override
    void init() {
        super.init();
        mProduct = DataSet.GetmProduct("LNG_MULTI_SENSOR");
    }

    /**
     * Builds the groups as the sibling does, then shows them with DeviceDetailListAdapter.
     */
    @Override
    protected void LoadData() {
        super.LoadData();
        mDetailAdapter = new DeviceDetailListAdapter(this, mParameters, this);
        mDetailAdapter.setmGroup(mGroup);
        mDetailAdapter.setmChild(mChild);
        mGridView.setAdapter(mDetailAdapter);
    }

    /**
     * The answer to query 0x20 + k sets parameter k to data[3].
     */
    @Override
    protected void handelResult(byte[] value) {
        isTransmitting = true;
        if (value != null && value.length >= 6 && value[0] == (byte) 0x02 && value[2] == 0x02) {
            int id = resultData(value) - 0x20;
            for (Parameter parameter : mParameters) {
                if (parameter.id == id) {
                    parameter.Value = value[3] & 0xff;
                }
            }
            mDetailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On a background thread, writes every Changed parameter k with code k + 3 between the start
     * and stop commands.
     */
    @Override
    protected void sendAllParameter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken now: leaving the screen nulls the field while this thread still writes.
                final BleService mBleService = DeviceDeatilActivity.this.mBleService;
                try {
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(), (byte) 0x02));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    Thread.sleep(50);
                    for (Parameter parameter : mParameters) {
                        if (parameter.Changed && parameter.id >= 0) {
                            mBegCharacteristic.setValue(BegProtocol.ControlCommand.setPbShortAddressCmd(item.getShortAddress(), (byte) (parameter.id + 3), (byte) parameter.Value, (byte) 0, (byte) 0, true));
                            mBleService.writeCharacteristic(mBegCharacteristic);
                            mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                            Thread.sleep(150);
                            parameter.Changed = false;
                            if (parameter.id == 3) {
                                groupChanged = true;
                            }
                        }
                    }
                    mBegCharacteristic.setValue(BegProtocol.ControlCommand.setStartorStop(item.getShortAddress(), (byte) 0x03));
                    mBleService.writeCharacteristic(mBegCharacteristic);
                    mBleService.setCharacteristicNotification(mBegCharacteristic, true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onButtonOK(int parameterID, int parameterValue) {
        super.onButtonOK(parameterID, parameterValue);
        mDetailAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoad(List<DataSet.SavedValue> list) {
        super.onLoad(list);
        mDetailAdapter.notifyDataSetChanged();
    }
}
