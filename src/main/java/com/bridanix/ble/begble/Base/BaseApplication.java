package com.bridanix.ble.begble.Base;

import android.app.Application;
import android.content.Context;

import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Application: holds the application context for SharedUtil and AppToast, the DALI device list of
 * the current gateway, and loads the dataset and the saved language before any screen is built.
 */
public class BaseApplication extends Application {
    private static Context mContext;
    public static List<DaliAddressingItem> mItems = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        DataSet.init(this);
        DataSet.LoadLanguage(getSharedPreferences("BLEPreference", MODE_PRIVATE));
    }

    public static Context getContext() {
        return mContext;
    }
}
