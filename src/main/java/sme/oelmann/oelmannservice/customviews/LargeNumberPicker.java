/*
 * Enlarges the number a NumberPicker shows. It catches the picker's EditText child when that child
 * is added and sets its text to 32 sp; other children keep their size.
 */
package sme.oelmann.oelmannservice.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * A {@link NumberPicker} that shows its number larger.
 */
public class LargeNumberPicker extends NumberPicker {

    public LargeNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText)
            ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
    }
}
