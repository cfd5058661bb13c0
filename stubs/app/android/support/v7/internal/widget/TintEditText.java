/*
 * Stand-in for the appcompat-v7 21 internal widget android.support.v7.internal.widget.TintEditText,
 * which no served package holds. It is a plain EditText with the constructor layout inflation calls.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Plain EditText under the old appcompat name.
 */
public class TintEditText extends EditText {

    public TintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
