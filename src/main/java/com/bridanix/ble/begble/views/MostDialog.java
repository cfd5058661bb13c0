/*
 * AlertDialog subclass whose title and view setters pass straight through, so it behaves like a
 * plain AlertDialog.
 */
package com.bridanix.ble.begble.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class MostDialog  extends AlertDialog {
		

			public MostDialog(Context context) {
			        super(context);
			    }
			
			@Override
			public void setTitle(CharSequence title) {
			    super.setTitle(title);
			}
			
			@Override
			public void setView(View view) {
			    super.setView(view);

		}
}
