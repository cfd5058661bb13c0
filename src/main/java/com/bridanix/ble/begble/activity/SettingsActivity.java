/*
 * Settings screen that lists its entries through SettingsListAdapter: the first row opens the
 * language picker and the second shows the About dialog. onCreate styles the window and title bar
 * first, then reads the stored language id that both the adapter and the language screen receive.
 * How the status bar is drawn depends on the platform level reported by the two static helpers.
 */
package com.bridanix.ble.begble.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.SettingsListAdapter;
import com.bridanix.ble.begble.views.TitleBar;
import com.bridanix.ble.begble.views.parmarUtil.DialogAbout;

public class SettingsActivity extends Activity {

    /**
     * Language index read from the "BLEPreference" file under "language", 0 when nothing is
     * stored; passed to the list adapter and forwarded to LanguageActivity as an extra.
     */
    private int mLangId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // setTop has to run after setContentView because it looks up the title bar in the inflated
        // layout.
        setTop();

        mLangId = getSharedPreferences("BLEPreference", MODE_PRIVATE)
                .getInt("language", 0);
        ListView listView = (ListView) findViewById(R.id.settings_list);

        listView.setAdapter(new SettingsListAdapter(this, mLangId));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are matched by position: 0 opens the language screen, 1 shows About, and
                // any other row does nothing.
                switch (position) {
                    case 0:
                        Intent intent = new Intent();
                        intent.setClass(SettingsActivity.this, LanguageActivity.class);
                        intent.putExtra("language", mLangId);
                        // Started with request code 0 so the language screen's result is delivered
                        // back to this activity.
                        startActivityForResult(intent, 0);
                        break;
                    case 1:
                        showAboutDialog();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showAboutDialog(){
        DialogAbout dialogAbout = new DialogAbout(this);
        dialogAbout.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTop(){
        // KitKat alone only gets the translucent-status flag; Lollipop and above clear
        // translucency so the bar can be drawn transparent instead; below KitKat the window is
        // left as it is.
        if (SettingsActivity.hasKitKat() && !SettingsActivity.hasLollipop()) {
            // KitKat only: translucent status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }  else if (SettingsActivity.hasLollipop()) {
            // Lollipop and above: draw behind a transparent status bar
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // finally change the color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Set the colors
        final TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setImmersive(true);
        titleBar.setBackgroundColor(Color.parseColor("#D32F2F"));

        // Set the left icon
        titleBar.setLeftImageResource(R.drawable.back_green);
        titleBar.setLeftTextColor(Color.WHITE);
        // The left icon and the OK action both just close this screen and return to whichever
        // activity started it.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // To set the middle title
        titleBar.setTitle("Setting Page");
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setSubTitleColor(Color.WHITE);
        titleBar.setDividerColor(Color.GRAY);

        // Add Right action items
        titleBar.setActionTextColor(Color.WHITE);
        TextView textView = (TextView) titleBar.addAction(new TitleBar.TextAction("OK") {
            @Override
            public void performAction(View view) {
                finish();
            }
        });
    }

    /**
     * True when the running platform is KitKat or newer; hasLollipop does the same for Lollipop,
     * so on Lollipop both return true, which is why setTop also tests !hasLollipop.
     */
    public static boolean hasKitKat(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
