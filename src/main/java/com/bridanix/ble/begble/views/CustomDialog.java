/*
 * Builds a modal editor for one device parameter. onCreate reads the parameter's type, value,
 * range and radio labels, then shows a radio list, a three-wheel picker for dates, times and
 * second counts, or a slider with a text field; the wheels and slider can have radio presets above
 * them. OK turns the current controls back into one int through getConfirmedValue and passes it to
 * OnDialogCloseListener only when it differs from the starting value. Every close goes through
 * cancel, which plays the out animation and dismisses only when it ends. Radio ids hold 1792 plus
 * the preset key, and 1791 marks the manual-entry choice.
 */
package com.bridanix.ble.begble.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.internal.widget.TintEditText;
import android.support.v7.internal.widget.TintRadioButton;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.BLEProperty.Parameter.eValueType;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.views.slider.DiscreteSlider;
import com.bridanix.ble.begble.views.slider.DiscreteSliderStr;
import com.bridanix.ble.begble.views.wheelview.NumericWheelAdapter;
import com.bridanix.ble.begble.views.wheelview.WheelView;

public class CustomDialog extends Dialog implements DiscreteSlider.DiscreteSliderValueListener, DiscreteSliderStr.DiscreteSliderValueListener{

    private TextView mTitleView, mHelpView;
    private View mConfirmView, mCancelView;
    private View mDialogView;
    private TintEditText mEditText;
    private DiscreteSlider mSlider;
    private RadioGroup mRadioGroup;
    private AnimationSet mModalInAnim;
    private AnimationSet mModalOutAnim;
    private OnDialogCloseListener mListener; //callback listener
    private Parameter mParameter; //parameter of currently edited value
    /**
     * Value of the parameter when the dialog was built; the OK handler skips the callback when the
     * result equals it.
     */
    private int mOriginalValue;
    /*wheels for time keyboard */
    private WheelView wv_hours, wv_mins, wv_seconds;
    /**
     * Upper ends of the three wheel ranges, set in onCreate from the value type.
     */
    private int maxHours, maxMinutes, maxSeconds;


    /**
     * onButtonOK gets the parameter id and the new value from the OK handler, and only when that
     * value changed.
     */
    public interface OnDialogCloseListener {
        public void onButtonOK(int parameterId, int parameterValue);
        public void onButtonSend(int parameterId, int parameterValue);
    }


    /**
     * param must not be null, since its Value is read here at once.
     */
    public CustomDialog(Context context, Parameter param, OnDialogCloseListener listener) {
        this(context, 0);
        mParameter = param;
        mListener = listener;
        mOriginalValue = mParameter.Value;
    }

    /**
     *
     * @param context
     * @param theme - unused, R.style.custom_dialog is always applied
     */
    public CustomDialog(Context context, int theme) {
        // The theme argument is ignored and the fixed style is always passed to Dialog.
        super(context, R.style.custom_dialog);
        // Back and outside touches both end up in the overridden cancel, so they also play the out
        // animation.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        getContext().getResources();
        mModalInAnim = (AnimationSet) AnimationUtils.loadAnimation(context,
                R.anim.alert_dialog_in);
        mModalOutAnim = (AnimationSet) AnimationUtils.loadAnimation(context,
                R.anim.alert_dialog_out);

        // The out animation drives the real dismissal: cancel only starts it, and this listener
        // closes the dialog when it finishes.
        mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting to the view's queue runs the real Dialog.cancel after the animation
                // callback returns; calling this.cancel here would only start the animation again.
                mDialogView.post(new Runnable() {
                    public void run() {
                        CustomDialog.super.cancel();
                    }
                });
            }
        });
    }

    @SuppressLint("ResourceType")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);

        ((TextView)findViewById(R.id.alert_ok)).setText(DataSet.Translate("LNG_DLG_OK"));
        ((TextView)findViewById(R.id.alert_cancel)).setText(DataSet.Translate("LNG_DLG_CANCEL"));


        mCancelView = findViewById(R.id.alert_cancel);
        mConfirmView = findViewById(R.id.alert_ok);
        mTitleView = (TextView) findViewById(R.id.alert_title);
        mHelpView = (TextView) findViewById(R.id.alert_help_text);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The content view is the target of both the in and out animations.
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        
        mTitleView.setText(DataSet.Translate(mParameter.Name));
        mHelpView.setText(DataSet.Translate(mParameter.HelpText));
        mHelpView.setMovementMethod(new ScrollingMovementMethod());

        //radio buttons for some parameters
        String[] labels = mParameter.RadioValues.split("[=,]"); //radio buttons

        //radio group
        if (labels.length>=2){
            mRadioGroup = new RadioGroup(getContext());
            // Density turns dp into pixels, e.g. 8dp at density 2.0 gives 16px of top padding.
            float d = this.getContext().getResources().getDisplayMetrics().density;
            mRadioGroup.setPadding(0, (int)(8*d), 0, 0);
            mRadioGroup.setOrientation(LinearLayout.VERTICAL);
            TintRadioButton[] radioButtons;
            // Pure radio parameters get one button per key/label pair; other types get one more
            // button for entering a value by hand.
            if (mParameter.ValueType == eValueType.Radio) {
                radioButtons = new TintRadioButton[labels.length / 2];
            }
            else {
                radioButtons = new TintRadioButton[labels.length/2+1]; //last radio is the option for entering a value
            }
            // labels alternate key and label, so "0=Off,1=On" splits into four items and builds
            // two buttons with keys 0 and 1.
            for (int j = 0; j < labels.length/2; j++) {
                radioButtons[j] = new TintRadioButton(getContext());
                radioButtons[j].setText(DataSet.Translate(labels[j*2+1]));
                radioButtons[j].setTextColor(0xff3f51b5);
                int id;
                try {
                    // A key that does not parse becomes -1, giving id 1791.
                    id = Integer.parseInt(labels[j * 2]);
                } catch(Exception ex){
                    id = -1;
                }
                // The button id stores the key offset by 1792; getConfirmedValue and the change
                // listeners subtract 1792 to get it back.
                radioButtons[j].setId(1792+id);

                //up to Jelly Bean, left padding is bigger
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) { //use SDK_INT!!!
                    radioButtons[j].setPadding((int)(32*d), (int)(8 * d), 0, (int)(8 * d));
                } else {
                    radioButtons[j].setPadding((int)(16*d), (int)(8 * d), 0, (int)(8 * d));
                }
                mRadioGroup.addView(radioButtons[j]);
            }
            if (mParameter.ValueType == eValueType.Radio) {
                // The stored value is itself a key, so value 1 checks the button with id 1793.
                mRadioGroup.check(mParameter.Value + 1792);
            } else {

                //add another radio, you can enter value manually
                int lastRadioIndex = radioButtons.length - 1;
                radioButtons[lastRadioIndex] = new TintRadioButton(getContext());
                if (mParameter.ValueType == eValueType.TimeSeconds) {
                    radioButtons[lastRadioIndex].setText(DataSet.Translate("LNG_RADIO_GROUP_USE_TIME"));
                } else {
                    radioButtons[lastRadioIndex].setText(DataSet.Translate("LNG_RADIO_GROUP_USE_VALUE"));
                }
                radioButtons[lastRadioIndex].setTextColor(0xff3f51b5);
                // 1791 is 1792 minus 1, so subtracting the offset yields -1, which the rest of the
                // class reads as use the wheels or slider.
                radioButtons[lastRadioIndex].setId(1791);

                //up to Jelly Bean, left padding is bigger
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) { //use SDK_INT!!!
                    radioButtons[lastRadioIndex].setPadding((int)(32*d), (int)(8 * d), 0, (int)(8 * d));
                } else {
                    radioButtons[lastRadioIndex].setPadding((int)(16*d), (int)(8 * d), 0, (int)(8 * d));
                }


                mRadioGroup.addView(radioButtons[lastRadioIndex]);
                // A value inside minValue..maxValue counts as hand-entered; anything else is taken
                // as a preset key, e.g. with range 0..100 a value of 255 checks id 2047.
                if (mParameter.Value >= mParameter.minValue && mParameter.Value <= mParameter.maxValue) {
                    mRadioGroup.check(1791);
                } else {
                    mRadioGroup.check(mParameter.Value + 1792);
                }
            }

            LinearLayout radioLayout = (LinearLayout) findViewById(R.id.alert_radio_ll);
            radioLayout.addView(mRadioGroup);
        }

        // Both panels start hidden and at most one is shown below; a Radio parameter shows
        // neither.
        LinearLayout sliderDialog = (LinearLayout)findViewById(R.id.alert_slider_dialog);
        sliderDialog.setVisibility(View.GONE);
        LinearLayout timeDialog = (LinearLayout)findViewById(R.id.alert_edit_time_dialog);
        timeDialog.setVisibility(View.GONE);
        if (mParameter.ValueType != eValueType.Radio) {

            //if time or date, use time keyboard
            if (mParameter.ValueType == eValueType.Date || mParameter.ValueType == eValueType.Time || mParameter.ValueType == eValueType.TimeSeconds) {
                timeDialog.setVisibility(View.VISIBLE);
                int value = mParameter.Value;
                if (labels.length>=2 && mRadioGroup!=null) {
                    // With a preset chosen the wheels open on defaultValue instead of the preset
                    // key.
                    if (mRadioGroup.getCheckedRadioButtonId()-1792 == -1) {
                        setTimeDialogEnabled(true);
                    } else {
                        setTimeDialogEnabled(false);
                        value = mParameter.defaultValue;
                    }

                    // Switching radios toggles the wheels: enabled only while the manual-entry
                    // button is checked.
                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            int id = mRadioGroup.getCheckedRadioButtonId() - 1792;
                            if (id == -1) {
                                setTimeDialogEnabled(true);
                            } else {
                                setTimeDialogEnabled(false);
                            }
                        }
                    });
                }else{
                    setTimeDialogEnabled(true);
                }


                // Start positions for the hour, minute and second wheels, in that order.
                int[] res = new int[3];
                if (mParameter.ValueType == eValueType.TimeSeconds) {
                    //set wheel ranges from the maximal time
                    int timeAll = mParameter.maxValue;
                    // For a count of seconds, e.g. maxValue 5400 gives maxHours 1 and full
                    // 59-minute wheels, while 1800 gives maxHours 0 and maxMinutes 30.
                    maxHours = timeAll/(60*60);
                    if (maxHours>0) {
                        maxMinutes = 59;
                        maxSeconds = 59;
                    } else {
                        maxMinutes = (timeAll % (60 * 60)) / 60;
                        maxSeconds = 59;
                    }

                    // Splits seconds into wheel positions, e.g. 3725 becomes 1, 2 and 5.
                    res[0] = value/(60*60);
                    value = value%(60*60);

                    res[1] = value/60;
                    value = value%60;

                    res[2] = value;

                } else if (mParameter.ValueType == eValueType.Date){
                    maxHours = 2099;
                    maxMinutes = 12;
                    maxSeconds = 31;

                    // Date is packed in bytes: byte 2 plus 2000 (the year) goes to the first wheel,
                    // byte 1 (the month) to the second, and byte 0 (the day) to the third.
                    // getConfirmedValue reverses this.
                    res[0] = ((value >> 16) & 0xFF) + 2000;
                    res[1] = (value >> 8) & 0xFF;
                    res[2] = value & 0xFF;
                }else{
                    maxHours = 23;
                    maxMinutes = 59;
                    maxSeconds = 59;

                    // Time is packed with hours in byte 2, minutes in byte 1 and seconds in byte
                    // 0, e.g. (10 << 16) + (30 << 8) + 5 opens at 10:30:05.
                    res[0] = (value >> 16) & 0xFF;
                    res[1] = (value >> 8) & 0xFF;
                    res[2] = value & 0xFF;
                }


                wv_hours = (WheelView)findViewById(R.id.hour);
                // Every range starts at 0, and the item index set from res is read back by
                // getConfirmedValue as the number itself.
                wv_hours.setAdapter(new NumericWheelAdapter(0, maxHours));
                wv_hours.setCyclic(true);
                wv_hours.setCurrentItem(res[0]);

                wv_mins = (WheelView) findViewById(R.id.mins);
                wv_mins.setAdapter(new NumericWheelAdapter(0, maxMinutes, "%02d"));
                wv_mins.setCyclic(true);
                wv_mins.setCurrentItem(res[1]);

                wv_seconds = (WheelView) findViewById(R.id.seconds);
                wv_seconds.setAdapter(new NumericWheelAdapter(0, maxSeconds, "%02d"));
                wv_seconds.setCyclic(true);
                wv_seconds.setCurrentItem(res[2]);

                wv_hours.TEXT_SIZE = 30;
                wv_mins.TEXT_SIZE = 30;
                wv_seconds.TEXT_SIZE = 30;
            } else {

                //slider dialog
                sliderDialog.setVisibility(View.VISIBLE);

                mSlider = (DiscreteSlider)findViewById(R.id.alert_slider);
                mEditText = (TintEditText)findViewById(R.id.alert_text_field);

                // The slider and text field start on defaultValue when a preset is checked,
                // otherwise on the stored value.
                int initValue = mParameter.Value;
                if(labels.length>=2 && mRadioGroup!=null) {
                    if (mRadioGroup.getCheckedRadioButtonId()-1792 == -1) {
                        setSliderDialogEnabled(true);
                    } else {

                        setSliderDialogEnabled(false);
                        initValue = mParameter.defaultValue;
                    }

                    // Same toggle as for the wheels: the slider and text field are editable only
                    // while the manual-entry button is checked.
                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            int id = mRadioGroup.getCheckedRadioButtonId() - 1792;
                            if (id == -1) {
                                setSliderDialogEnabled(true);
                            } else {
                                setSliderDialogEnabled(false);
                            }
                        }
                    });
                }else{
                    setSliderDialogEnabled(true);
                }

                //set slider range, current slider position and edit text

                mSlider.setValues(mParameter.minValue, mParameter.maxValue, initValue);
                // The dialog listens to the slider so onValueChanged can copy each new position
                // into the text field.
                mSlider.setListener(this);
                mEditText.setText(Integer.toString(initValue));
                mEditText.setMaxLines(Integer.toString(mParameter.maxValue).length());

                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // Only the Done action moves the slider, and only to a number inside
                        // minValue..maxValue; empty or out-of-range text leaves it where it was.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String text = mEditText.getText().toString();
                            if (!TextUtils.isEmpty(text)) {
                                int moveTo = Integer.parseInt(text);
                                if( moveTo >= mParameter.minValue && moveTo <= mParameter.maxValue)
                                    mSlider.setCurrentValue(moveTo);
                            }
                        }
                        // Returning false leaves the action unconsumed, so the keyboard's default
                        // Done handling still runs.
                        return false;
                    }
                });
            }
        }


        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        mConfirmView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mListener!=null) {
                    // -1 means no value could be read; both -1 and an unchanged value close the
                    // dialog without a callback.
                    int val = getConfirmedValue(labels);
                    if(val!=-1 && val!=mOriginalValue) {
                        mListener.onButtonOK(mParameter.id, val);
                    }
                }
                cancel();
            }
        });
    }

    @SuppressLint("ResourceType")
    private int getConfirmedValue(String[] labels){
        int value = -1;
        if (mParameter.ValueType == eValueType.Radio) {
            if(mRadioGroup!=null) {
                value = mRadioGroup.getCheckedRadioButtonId() - 1792;
            }
        } else if (mParameter.ValueType == eValueType.TimeSeconds) {
            // A checked preset gives its key; when the manual button is checked, or there are no
            // presets, the wheels give hours*3600 + minutes*60 + seconds, clamped to the range,
            // e.g. 1, 2, 5 gives 3725.
            if(labels.length>=2 && mRadioGroup!=null) {
                value = mRadioGroup.getCheckedRadioButtonId() - 1792;
            } 
            if(value==-1 && wv_hours!=null && wv_mins!=null && wv_seconds !=null) {
                value = wv_hours.getCurrentItem() *60*60 + wv_mins.getCurrentItem() *60 + wv_seconds.getCurrentItem();
                if (value > mParameter.maxValue) {
                    value = mParameter.maxValue;
                } else if (value < mParameter.minValue) {
                    value = mParameter.minValue;
                }
            }
        }else if (mParameter.ValueType == eValueType.Time) {
            if(wv_hours!=null && wv_mins !=null && wv_seconds !=null) {
                // Packs the wheels back into bytes 2, 1 and 0, the reverse of the unpacking in
                // onCreate.
                value = (wv_hours.getCurrentItem() << 16) + (wv_mins.getCurrentItem() << 8) + wv_seconds.getCurrentItem();
            }
        }else if (mParameter.ValueType == eValueType.Date) {
            if(wv_hours!=null && wv_mins !=null && wv_seconds !=null) {
                // Subtracting 2000 undoes the year offset added in onCreate, e.g. year 2024, month
                // 3, day 15 gives (24 << 16) + (3 << 8) + 15.
                value = ((wv_hours.getCurrentItem()-2000) << 16) + (wv_mins.getCurrentItem() << 8) + wv_seconds.getCurrentItem();
            }
        }else {
            if(labels.length>=2 && mRadioGroup!=null) {
                value = mRadioGroup.getCheckedRadioButtonId() - 1792;
            }
            // The slider is read only when the manual button is checked or no presets exist.
            if(value==-1) {
                if(mSlider!=null) {
                    value = mSlider.getCurrentValue();
                }
            }
        }
        return value;
    }

    private void setTimeDialogEnabled(boolean enable) {
    }

    /**
     * Needs mSlider and mEditText, which onCreate finds before any call here.
     */
    private void setSliderDialogEnabled(boolean enable) {
        if (enable) {
			mSlider.enableSlider();
			mEditText.setEnabled(true);
        } else {
            mSlider.disableSlider();
			mEditText.setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        // The in animation plays on every start of the dialog.
        mDialogView.startAnimation(mModalInAnim);
    }


    @Override
    public void cancel() {
        // All closes, including the OK and Cancel buttons, pass here; the dialog stays open until
        // the out animation ends.
        dismissWithAnimation();
    }


    private void dismissWithAnimation() {
        mDialogView.startAnimation(mModalOutAnim);
    }

    @Override
    public void onValueChanged(int newValue) {
        if (mEditText != null) {
            mEditText.setText(Integer.toString(newValue));
        }
    }
}
