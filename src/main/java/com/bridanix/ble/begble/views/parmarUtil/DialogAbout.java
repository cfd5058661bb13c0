/*
 * Shows an about dialog: onCreate inflates the layout, fills the title, app name, app version and
 * dataset version, and labels the OK button through DataSet.Translate; tapping OK dismisses it.
 */
package com.bridanix.ble.begble.views.parmarUtil;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;

/**
 * "About" dialog: the app name, the app version from the package and the version of the loaded
 * dataset. OK closes it.
 */
public class DialogAbout extends Dialog {

    public DialogAbout(Context context) {
        super(context, R.style.custom_dialog);
        // Back and a tap outside the window also close the dialog.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_about);
        // Runs after setContentView and makes the window fill the available width, with its height
        // following the content.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                              LinearLayout.LayoutParams.WRAP_CONTENT);

        Context context = getContext();
        String appName = context.getResources().getString(R.string.app_name);
        String versionName;
        try {
            // versionName comes from the installed package info for this app's own package name.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails the dialog still opens, showing "Version ?".
            versionName = "?";
        }

        ((TextView) findViewById(R.id.about_title)).setText(DataSet.Translate("LNG_MENU_ABOUT") + " " + appName);
        ((TextView) findViewById(R.id.about_app_name)).setText(appName);
        ((TextView) findViewById(R.id.about_app_version)).setText("Version " + versionName);
        ((TextView) findViewById(R.id.about_dataset_version)).setText("Dataset version " + DataSet.GetDatasetVersion());

        TextView ok = (TextView) findViewById(R.id.about_ok);
        // The button's text is looked up by key in DataSet rather than from string resources.
        ok.setText(DataSet.Translate("LNG_DLG_OK"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
