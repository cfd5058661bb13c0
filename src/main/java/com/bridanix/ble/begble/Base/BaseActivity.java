package com.bridanix.ble.begble.Base;

import android.app.Activity;

/**
 * Base of the app's screens; each screen sets up its own title bar and lifecycle work.
 */
public class BaseActivity extends Activity {
}
