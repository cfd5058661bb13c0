/*
 * Lets the user pick a language from DataSet's supported names and saves the choice. onCreate
 * takes the current index from the launching intent's "language" extra, and each tap on a row
 * moves the adapter's highlight and updates langId. The title bar's OK action and the options-menu
 * OK item both write langId to the BLEPreference store, reload DataSet's language from it and
 * restart MainActivity. The back arrow opens SettingsActivity without saving anything.
 */
package com.bridanix.ble.begble.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.Base.BaseActivity;
import com.bridanix.ble.begble.MainActivity;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.LangListAdapter;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.views.TitleBar;

public class LanguageActivity extends BaseActivity {

    /**
     * The tapped list position is stored as the language id, so the order of
     * GetSupportedLanguagesName must match the ids DataSet expects.
     */
    private int langId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setTop();
        // getExtras() is null when the intent carries no extras, which makes this line throw, so
        // callers must supply the "language" int. If extras exist but the key is missing, getInt
        // gives 0.
        langId = getIntent().getExtras().getInt("language");
        ListView lv = (ListView) findViewById(R.id.activity_language_lv);
        String[] names = DataSet.GetSupportedLanguagesName();
        final LangListAdapter adapter = new LangListAdapter(this, names, langId);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing is persisted here; the selection only survives once OK is pressed.
                adapter.setActivePosition(position);
                langId = position;
            }
        });
    }

    @TargetApi(21)
    private void setTop() {
        // API 19–20 get a translucent status bar, while API 21 and later lay content out under a
        // transparent status bar that the window draws itself.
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
        // Going back drops any unsaved selection and opens SettingsActivity instead of just
        // finishing.
        tb.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LanguageActivity.this, SettingsActivity.class);
                startActivity(intent);
                finish();
            }
        });
        tb.setTitle("Setting Page");
        tb.setTitleColor(Color.WHITE);
        tb.setSubTitleColor(Color.WHITE);
        tb.setDividerColor(Color.GRAY);
        tb.setActionTextColor(Color.WHITE);
        TextView done = (TextView) tb.addAction(new TitleBar.TextAction("OK") {
            @Override
            public void performAction(View view) {
                // Same save sequence as the menu OK item. commit() writes synchronously, so the
                // stored value is already updated when the preferences are passed to LoadLanguage.
                SharedPreferences pref = getSharedPreferences("BLEPreference", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("language", langId);
                editor.commit();
                DataSet.LoadLanguage(pref);
                restart();
            }
        });
    }


    /**
     * Level 19 is the KitKat API level.
     */
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Level 21 is the Lollipop API level.
     */
    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_language, menu);
        // The menu label goes through DataSet.Translate, while the title bar's OK label is a fixed
        // string.
        menu.findItem(R.id.menu_lang_ok).setTitle(DataSet.Translate("LNG_DLG_OK"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_lang_ok) {
            SharedPreferences pref = getSharedPreferences("BLEPreference", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("language", langId);
            editor.commit();
            DataSet.LoadLanguage(pref);
            restart();
            return true;
        }
        // Items other than the OK item fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * CLEAR_TOP together with NEW_TASK removes any activities above an existing MainActivity in
     * its task. The 8193 result is set before finish() so that a caller which started this screen
     * for a result receives it.
     */
    private void restart() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        setResult(8193);
        finish();
    }

}
