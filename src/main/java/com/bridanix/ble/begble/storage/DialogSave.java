/*
 * Shows an animated dialog where the user types a name under which to save the current
 * configuration of one product. The product's saved configurations are listed below for reference
 * or overwriting. onCreate loads them from DataSet into a names array that matches them index for
 * index and shows it through ListAdapter; tapping a row copies its name into the edit field. On
 * OK, a non-empty name is matched against the saved configurations and passed to onSave, with the
 * match or null as the entry to replace. Every close goes through cancel, which plays the out
 * animation before the dialog is really cancelled.
 */
package com.bridanix.ble.begble.storage;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.internal.widget.TintEditText;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.BLEProperty.Product;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;

import java.util.List;

public class DialogSave extends Dialog {

    public interface OnDialogSaveListener {
        public void onSave(String name, DataSet.SavedConfiguration replace);
    }

    private OnDialogSaveListener mListener;
    private List<DataSet.SavedConfiguration> mSavedData;
    private Product mProduct;
    private TintEditText mEditText;
    private ListView mListView;
    private View mConfirmView;
    private View mCancelView;
    private View mDialogView;
    private AnimationSet mModalInAnim;
    private AnimationSet mModalOutAnim;

    private ListAdapter mListAdapter;

    private String[] mSavedNames;
    private Parameter mParameter;

    public DialogSave(Context context, Product product, OnDialogSaveListener listener) {
        // The theme argument is ignored and R.style.content_dialog is always used. mProduct is
        // read only in onCreate, which runs at first show, so it must be set through this
        // constructor.
        this(context, 0);

        mListener = listener;
        mProduct = product;
    }

    public DialogSave(Context context, int themeResId) {
        super(context, R.style.content_dialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        mModalInAnim = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.alert_dialog_in);
        mModalOutAnim = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.alert_dialog_out);

        mModalOutAnim.setAnimationListener(new AnimationSet.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting defers the real cancel until after the out animation's callback returns.
                // super.cancel is required there because this class's cancel only starts the
                // animation.
                mDialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogSave.super.cancel();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_save);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                              LinearLayout.LayoutParams.WRAP_CONTENT);
        // The in and out animations run on this content frame, so it must be set before onStart or
        // any cancel.
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        ((TextView)findViewById(R.id.alert_save_title)).setText(DataSet.Translate("LNG_DLG_SAVE_TITLE"));
        ((TextView)findViewById(R.id.alert_save_help)).setText(DataSet.Translate("LNG_DLG_SAVE_HELP"));
        ((TextView)findViewById(R.id.alert_save_label)).setText(DataSet.Translate("LNG_DLG_SAVE_FILENAME"));
        ((TextView)findViewById(R.id.alert_save_label_replace)).setText(DataSet.Translate("LNG_DLG_SAVED_CONFIGURATIONS"));
        ((TextView)findViewById(R.id.alert_save_ok)).setText(DataSet.Translate("LNG_DLG_OK"));
        ((TextView)findViewById(R.id.alert_save_cancel)).setText(DataSet.Translate("LNG_DLG_CANCEL"));

        mCancelView = findViewById(R.id.alert_save_cancel);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        mConfirmView = findViewById(R.id.alert_save_ok);
        mConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEditText != null) {
                    String name = mEditText.getText().toString();
                    // An empty name saves nothing, but the dialog still closes below.
                    if(!TextUtils.isEmpty(name)) {
                        if(mListener != null) {
                            // an existing configuration with the same name gets replaced
                            DataSet.SavedConfiguration replace = null;
                            // The match is exact and case-sensitive, and the first configuration
                            // with that name wins. Every entry returned by getSavedConfigurations
                            // is checked, including those shown as empty rows. Example: typing
                            // "Office" when a configuration named "Office" exists passes that
                            // configuration, while "office" passes null.
                            for(DataSet.SavedConfiguration cfg : mSavedData) {
                                if(name.equals(cfg.Name)) {
                                    replace = cfg;
                                    break;
                                }
                            }

                            // Saving itself is left to the listener, which gets either the
                            // configuration to overwrite or null for a new one.
                            mListener.onSave(name, replace);
                        }
                    }
                }

                cancel();
            }
        });

        mEditText = (TintEditText)findViewById(R.id.alert_save_edit);
        mListView = (ListView)findViewById(R.id.alert_save_list);

        mSavedData = DataSet.getSavedConfigurations(mProduct);
        mSavedNames = new String[mSavedData.size()];

        // Entries for another product leave a null slot, so row positions still match indices in
        // mSavedData.
        for(int i=0;i < mSavedData.size();i++) {
            if(mSavedData.get(i).productName.equals(mProduct.Name)) {
                mSavedNames[i] = mSavedData.get(i).Name;
            }
        }

        mListAdapter = new ListAdapter(getContext(), mSavedNames);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copying the name means a following OK finds that configuration and passes it for
                // replacement. A null slot from another product's entry clears the field, because
                // setText treats null as empty text.
                String selectedName = mSavedNames[position];
                mEditText.setText(selectedName);
            }
        });
    }

    @Override
    protected void onStart() {
        mDialogView.startAnimation(mModalInAnim);
    }

    /**
     * Overriding cancel sends the buttons, the back key and outside touches through the out
     * animation.
     */
    @Override
    public void cancel() {
        dismissWithAnimation();
    }

    private void dismissWithAnimation() {
        mDialogView.startAnimation(mModalOutAnim);
    }
}
