/*
 * Shows the top-level settings list and sends each tapped row to its screen. onCreate reads the
 * saved language index from the BLEPreference store and hands it to the list adapter. When row 0
 * is tapped, the same index goes to LanguageActivity; row 1 opens an about dialog and any other
 * row does nothing. Both the title bar's back arrow and its OK action just return to MainActivity.
 * Unlike LanguageActivity, this screen extends plain Activity.
 */
package com.bridanix.ble.begble.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.SettingsListAdapter;
import com.bridanix.ble.begble.views.TitleBar;
import com.bridanix.ble.begble.views.parmarUtil.DialogAbout;

public class MainSettingActivity extends Activity {

    /**
     * Saved language index, read once in onCreate; it is 0 when nothing has been stored yet.
     */
    private int mLangId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTop();
        SharedPreferences sp = getSharedPreferences("BLEPreference", Activity.MODE_PRIVATE);
        mLangId = sp.getInt("language", 0);
        ListView listView = (ListView) findViewById(R.id.settings_list);
        SettingsListAdapter adapter = new SettingsListAdapter(this, mLangId);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are dispatched by position alone, so reordering the adapter's rows changes
                // what each tap does.
                switch (position) {
                    case 0:
                        Intent intent = new Intent();
                        intent.setClass(MainSettingActivity.this, LanguageActivity.class);
                        // LanguageActivity reads this extra through getExtras(), so it must always
                        // be included.
                        intent.putExtra("language", mLangId);
                        startActivityForResult(intent, 0);
                        // This screen finishes at once, so it does not stay beneath
                        // LanguageActivity in the back stack.
                        finish();
                        break;

                    case 1:
                        showAboutDialog();
                        break;

                }
            }
        });
    }

    /**
     * Builds a fresh dialog on every tap, tied to this activity's context.
     */
    private void showAboutDialog() {
        DialogAbout dialogAbout = new DialogAbout(MainSettingActivity.this);
        dialogAbout.show();
    }

    @TargetApi(21)
    private void setTop() {
        // Same status-bar handling as LanguageActivity: translucent on API 19–20, and on 21 or
        // later a transparent, window-drawn bar with the layout extending under it.
        if (hasKitKat() && !hasLollipop()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (hasLollipop()) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
        }

        TitleBar tb = findViewById(R.id.title_bar);
        tb.setImmersive(true);
        tb.setBackgroundColor(Color.parseColor("#D32F2F"));
        tb.setLeftImageResource(R.drawable.back_green);
        tb.setLeftTextColor(Color.WHITE);
        // Starts MainActivity with no intent flags, then finishes this screen.
        tb.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainSettingActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        tb.setTitle("Setting Page");
        tb.setTitleColor(Color.WHITE);
        tb.setSubTitleColor(Color.WHITE);
        tb.setDividerColor(Color.GRAY);
        tb.setActionTextColor(Color.WHITE);
        // There is nothing to save on this screen, so OK behaves exactly like the back arrow.
        TextView done = (TextView) tb.addAction(new TitleBar.TextAction("OK") {
            @Override
            public void performAction(View view) {
                Intent intent = new Intent(MainSettingActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Levels 19 and 21 are the KitKat and Lollipop API levels, the same checks LanguageActivity
     * makes.
     */
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

}
