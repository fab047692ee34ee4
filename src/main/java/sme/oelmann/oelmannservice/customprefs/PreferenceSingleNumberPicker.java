/*
 * A dialog preference that stores an int chosen on a single picker, within a minimum, maximum and
 * wrap setting read from XML attributes. The summary shows the raw number. While the dialog is
 * open, a text view shows the picked value as minutes and seconds. The value is persisted only
 * when the dialog closes with a positive result and the change listener accepts it.
 */
package sme.oelmann.oelmannservice.customprefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import sme.oelmann.oelmannservice.R;
import sme.oelmann.oelmannservice.customviews.LargeNumberPicker;

/**
 * This {@link DialogPreference} is a single number picker. It has summary text and a text view to show the time.
 */
public class PreferenceSingleNumberPicker extends DialogPreference {

    private static final boolean WRAP_SELECTOR_WHEEL = false;

    private static final int MAX_VALUE = 600;
    private static final int MIN_VALUE = 1;

    private final int maxValue;
    private final int minValue;
    private final boolean wrapSelectorWheel;
    private int selectedValue;

    private LargeNumberPicker numberPicker;
    private TextView tvTime;

    public PreferenceSingleNumberPicker(Context context, AttributeSet attrs){
        super(context, attrs);

        // minValue, maxValue and wrapSelectorWheel fall back to 1, 600 and false when the
        // attributes are absent; the array is recycled right after the values are read.
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.vnt_NumberPickerPreference);

        minValue = styledAttrs.getInt(R.styleable.vnt_NumberPickerPreference_minValue, MIN_VALUE);
        maxValue = styledAttrs.getInt(R.styleable.vnt_NumberPickerPreference_maxValue, MAX_VALUE);
        wrapSelectorWheel = styledAttrs.getBoolean(R.styleable.vnt_NumberPickerPreference_wrapSelectorWheel, WRAP_SELECTOR_WHEEL);

        styledAttrs.recycle();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        final int defaultSelectedValue;
        // Any default that is not an Integer, such as null, is replaced by minValue; a persisted
        // int takes priority when restoring.
        defaultSelectedValue = (defaultValue instanceof Integer) ? (int) defaultValue : minValue;
        selectedValue = !restoreValue ? defaultSelectedValue :
                getPersistedInt(defaultSelectedValue);

        updateSummary();
    }

    @Override
    protected View onCreateDialogView() {
        // get custom layout
        View dialogView = View.inflate(getContext(), R.layout.dialog_single_number_picker, null);

        numberPicker = dialogView.findViewById(R.id.np);
        tvTime = dialogView.findViewById(R.id.tvTimeMinSec);
        // The time text is set from selectedValue here, before the picker itself is configured.
        tvTime.setText(getTimeString(selectedValue));

        return dialogView;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the attribute has no usable integer, the default becomes 0.
        return a.getInteger(index, 0); // set default value to 0
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Uses numberPicker, which onCreateDialogView has already set, because the dialog view is
        // created before the builder is prepared.
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(selectedValue);
        numberPicker.setWrapSelectorWheel(wrapSelectorWheel);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                //show the value as minutes and seconds in the text view
                tvTime.setText(getTimeString(newVal));
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Without a created dialog view there is no picker value, so nothing is stored.
        if (positiveResult && numberPicker != null) {
            int value = numberPicker.getValue();
            if (callChangeListener(value)) {
                selectedValue = value;
                updateSummary();
                // The field and the summary are updated before the int is persisted, and only if
                // the listener accepts the new value.
                persistInt(selectedValue);
            }
        }
    }

    private void updateSummary() {
        setSummary(String.valueOf(selectedValue));
    }

    /**
     * Calculate the number of minutes and seconds for a second based timer
     * @param number the timer value
     * @return 'n min n sec' string
     */
    private String getTimeString(int number) {
        // For example, 125 gives sec 5 and min 2, so the text reads 2, the min label, 5, the sec
        // label, and ends with a trailing space.
        int sec = number % 60;
        int min = (number - sec) / 60;

        return min + " " + getContext().getString(R.string.min) + " " + sec + " " + getContext().getString(R.string.sec) + " ";
    }

}
