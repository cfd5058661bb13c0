/*
 * Shows an animated dialog that lists the saved configurations of one product and hands the values
 * of the chosen entry to a listener. onCreate fetches the configurations from DataSet and builds a
 * names array that matches them index for index. It feeds that array to a ListAdapter, which
 * tracks the single selected row. The OK handler reads that selection, loads the matching
 * configuration's values and calls onLoad. OK and Cancel both go through cancel, which plays the
 * out animation and closes the dialog only after it ends.
 */
package com.bridanix.ble.begble.storage;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.Product;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;

import java.util.List;

public class DialogLoad extends Dialog {

    public interface OnDialogLoadListener {
        public void onLoad(List<DataSet.SavedValue> values);
    }

    private OnDialogLoadListener mListener;
    private List<DataSet.SavedConfiguration> mSavedData;
    private Product mProduct;
    private ListView mListView;
    private View mConfirmView;
    private View mCancelView;
    private View mDialogView;
    private AnimationSet mModalInAnim;
    private AnimationSet mModalOutAnim;

    private ListAdapter mListAdapter;

    private String[] mSavedNames;

    public DialogLoad(Context context, Product product, OnDialogLoadListener listener) {
        // The two-argument constructor ignores its theme argument and always applies
        // R.style.content_dialog. mProduct is only read in onCreate, which runs when the dialog is
        // first shown, so setting it here is in time; using the two-argument constructor alone
        // leaves it null.
        this(context, 0);

        mListener =  listener;
        mProduct = product;
    }

    public DialogLoad(Context context, int themeResId) {
        super(context, R.style.content_dialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        mModalInAnim = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.alert_dialog_in);
        mModalOutAnim = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.alert_dialog_out);

        mModalOutAnim.setAnimationListener(new AnimationSet.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The real cancel is posted to the content view. It then runs on a later pass of
                // the main loop, after the out animation has finished, instead of inside the
                // animation callback.
                mDialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        // super.cancel is required because this class's cancel only starts the
                        // animation; calling it here would restart the animation instead of
                        // closing the dialog.
                        DialogLoad.super.cancel();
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

        setContentView(R.layout.dialog_load);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both animations run on this content frame, so it has to be set before onStart or any
        // cancel uses it.
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        ((TextView)findViewById(R.id.alert_load_title)).setText(DataSet.Translate("LNG_DLG_LOAD_TITLE"));
        ((TextView)findViewById(R.id.alert_load_help)).setText(DataSet.Translate("LNG_DLG_LOAD_HELP"));
        ((TextView)findViewById(R.id.alert_load_label)).setText(DataSet.Translate("LNG_DLG_SAVED_CONFIGURATIONS"));
        ((TextView)findViewById(R.id.alert_load_ok)).setText(DataSet.Translate("LNG_DLG_OK"));
        ((TextView)findViewById(R.id.alert_load_cancel)).setText(DataSet.Translate("LNG_DLG_CANCEL"));

        mCancelView = findViewById(R.id.alert_load_cancel);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        mConfirmView = findViewById(R.id.alert_load_ok);
        mConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is the adapter's value for no selection; with nothing chosen, OK just closes
                // the dialog.
                int position = mListAdapter.getSelectPosition();
                if(position != -1) {
                    if(position >=0 && position <= mSavedNames.length) {
                        // A list position indexes mSavedData directly, because mSavedNames was
                        // built with the same indices.
                        DataSet.SavedConfiguration cfg = mSavedData.get(position);
                        List<DataSet.SavedValue> savedValues = DataSet.getSavedValues(cfg);
                        if (mListener != null) {
                            mListener.onLoad(savedValues);
                        }
                    }
                }

                cancel();
            }
        });

        mListView = (ListView)findViewById(R.id.alert_load_list);

        mSavedData = DataSet.getSavedConfigurations(mProduct);
        mSavedNames = new String[mSavedData.size()];

        // Entries whose productName differs from the product's Name leave a null slot instead of
        // being skipped, which keeps name and configuration indices aligned.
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
                Log.e("","push the childitem");
                // Selecting only moves the check mark; nothing is loaded until OK.
                mListAdapter.selectPosition(position);
            }
        });
    }

    @Override
    protected void onStart() {
        mDialogView.startAnimation(mModalInAnim);
    }

    /**
     * Overriding cancel sends the Cancel button, the OK button, the back key and outside touches
     * through the out animation.
     */
    @Override
    public void cancel() {
        dismissWithAnimation();
    }

    private void dismissWithAnimation() {
        mDialogView.startAnimation(mModalOutAnim);
    }
}
