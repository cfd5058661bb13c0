/*
 * Stand-in for the appcompat-v7 21 internal widget android.support.v7.internal.widget.TintRadioButton,
 * which no served package holds. It is a plain RadioButton with the constructor the app calls.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.widget.RadioButton;

/**
 * Plain RadioButton under the old appcompat name.
 */
public class TintRadioButton extends RadioButton {

    public TintRadioButton(Context context) {
        super(context);
    }
}
