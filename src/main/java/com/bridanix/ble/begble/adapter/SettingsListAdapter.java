/*
 * Backs a fixed two-row settings menu. Row 0 shows the translated language label and the current
 * language's name, found in DataSet's supported language names by langId. Row 1 shows a translated
 * about label followed by the app name. The rows carry no data items, so getItem returns null.
 */
package com.bridanix.ble.begble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;

public class SettingsListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Index into DataSet.GetSupportedLanguagesName(); it must lie within that array when row 0 is
     * built.
     */
    private int langId = 0;


    private static final int SETTING_CONFIGURATIONS = 2;
    public static final int SETTING_CONFIGURATION_LANGUAGE = 0;
    public static final int SETTING_CONFIGURATION_ABOUT = 1;

    public SettingsListAdapter(Context context, int languageId) {
        mContext = context;
        langId = languageId;
    }


    @Override
    public int getCount() {
        // The row count is fixed, and each position maps to one of the SETTING_CONFIGURATION
        // constants.
        return SETTING_CONFIGURATIONS;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Text is filled in only when a row is first inflated; a reused convertView is returned as
        // it is.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            switch (position) {
                case SETTING_CONFIGURATION_LANGUAGE:
                    // Passing parent with attachToRoot false applies the layout's parameters
                    // without adding the row to the list itself.
                    rowView = inflater.inflate(R.layout.settings_list_language, parent, false);
                    ((TextView) rowView.findViewById(R.id.setting_language_tv_01)).setText(DataSet.Translate("LNG_MENU_LANGUAGE"));
                    ((TextView) rowView.findViewById(R.id.setting_language_tv_02)).setText(DataSet.GetSupportedLanguagesName()[langId]);
                    break;
                case SETTING_CONFIGURATION_ABOUT:
                    rowView = inflater.inflate(R.layout.settings_list_about, parent, false);
                    ((TextView) rowView.findViewById(R.id.settings_about_beg)).setText(DataSet.Translate("LNG_MENU_ABOUT") + " " + mContext.getResources().getString(R.string.app_name));
                    break;
            }
        }

        return rowView;
    }
}
