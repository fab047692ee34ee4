/*
 * Edits a frequency stored as a "MHz.ddd" string, with four pickers for the whole MHz, 100 kHz, 10
 * kHz and 5 kHz parts. When the dialog is built, onCreateDialogView parses the stored frequency
 * into the four string fields, and onBindDialogView then sets the picker ranges and loads those
 * fields into the pickers. VHF and UHF buttons jump the MHz picker to a preset. On OK, the picker
 * values are joined back into the string, persisted, and announced by a local broadcast.
 */
package sme.oelmann.oelmannservice.customprefs;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import sme.oelmann.oelmannservice.R;

/**
 * This class is used for the {@link R.string#kPOCSAG_FREQUENCY} pref.
 * The frequency is picked as MHz, 100 kHz, 10 kHz and 5 kHz parts.
 */
public class PreferenceNumberPicker extends DialogPreference {
    /**
     * Only set in onCreateDialogView, so the listeners and onDialogClosed rely on that view having
     * been created.
     */
    private NumberPicker pickerMHz;
    private NumberPicker picker100kHz;
    private NumberPicker picker10kHz;
    private NumberPicker picker5kHz;

    private Context context;

    /**
     * Top of the MHz range; at this value every sub-MHz picker is held at 0, so the highest
     * frequency is 480.000.
     */
    private final int MAX_VALUE_MHz = 480;

    /**
     * Text parts of the current frequency, filled by parseFrequency; these starting values stay in
     * use if no stored string has exactly 7 characters.
     */
    private String MHz = "465";
    private String kHz100 = "9";
    private String kHz10 = "7";
    private String kHz5 = "0";

    public PreferenceNumberPicker(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected View onCreateDialogView() {
        View view = View.inflate(getContext(), R.layout.dialog_number_picker, null);

        pickerMHz = view.findViewById(R.id.npMHZ);
        picker100kHz = view.findViewById(R.id.np100kHz);
        picker10kHz = view.findViewById(R.id.np10kHz);
        picker5kHz = view.findViewById(R.id.np5kHz);

        Button bVHF = view.findViewById(R.id.bVHF);
        Button bUHF = view.findViewById(R.id.bUHF);

        //init frequency display with actual value
        parseFrequency(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.kPOCSAG_FREQUENCY), "465.970"));

        bVHF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickerMHz.setValue(150);
            }

        });

        bUHF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickerMHz.setValue(458);
            }
        });
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        pickerMHz.setMinValue(130);
        pickerMHz.setMaxValue(MAX_VALUE_MHz);
        picker100kHz.setMinValue(0);
        picker100kHz.setMaxValue(9);
        picker10kHz.setMinValue(0);
        picker10kHz.setMaxValue(9);
        picker5kHz.setMinValue(0);
        picker5kHz.setMaxValue(1);

        pickerMHz.setWrapSelectorWheel(false);
        picker100kHz.setWrapSelectorWheel(false);
        picker10kHz.setWrapSelectorWheel(false);
        picker5kHz.setWrapSelectorWheel(false);
        // The 5 kHz picker holds only index 0 or 1 and shows them as "0" and "5"; onDialogClosed
        // multiplies the index by 5.
        picker5kHz.setDisplayedValues(new String[]{"0", "5"});

        pickerMHz.setValue(Integer.parseInt(MHz));
        picker100kHz.setValue(Integer.parseInt(kHz100));
        picker10kHz.setValue(Integer.parseInt(kHz10));
        // Only a literal "5" moves this picker to index 1; any other digit leaves it where the
        // previous lines put it.
        if (kHz5.equals("5"))
            picker5kHz.setValue(1);

        pickerMHz.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reaching the top MHz clears the finer digits, so a value above 480.000 cannot be
                // formed.
                if (newVal == MAX_VALUE_MHz) {
                    picker100kHz.setValue(0);
                    picker10kHz.setValue(0);
                    picker5kHz.setValue(0);
                }
            }
        });

        picker100kHz.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each finer picker snaps back to 0 while MHz is at the maximum, which undoes any
                // scroll away from 480.000.
                if (pickerMHz.getValue() == MAX_VALUE_MHz)
                    picker100kHz.setValue(0);
            }
        });

        picker10kHz.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (pickerMHz.getValue() == MAX_VALUE_MHz)
                    picker10kHz.setValue(0);
            }
        });

        picker5kHz.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (pickerMHz.getValue() == MAX_VALUE_MHz)
                    picker5kHz.setValue(0);
            }
        });

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the new value
        if (positiveResult) {
            int mhz = pickerMHz.getValue();
            int i100kHz = picker100kHz.getValue();
            int i10kHz = picker10kHz.getValue();
            int i5kHz = 5 * picker5kHz.getValue();

            // Each part is one digit, e.g. MHz 465, 100 kHz 9, 10 kHz 7 and 5 kHz index 1 give
            // "465.975".
            String value = mhz + "." + i100kHz + i10kHz + i5kHz;
            if (callChangeListener(value)) {
                setValue(value);
                //broadcast that the POCSAG configuration changed
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getString(R.string.tag_inner))
                        .putExtra(context.getString(R.string.tag_inner), context.getString(R.string.config_pocsag)));
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Keeps the XML default as a string, to match the persisted string form.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String def = "465.000";

        // When restoring, the persisted string wins and the default only fills in if nothing was
        // persisted; otherwise the supplied default is taken as it is.
        if (restoreValue) {
            if (defaultValue == null)
                def = getPersistedString(def);
            else
                def = getPersistedString(defaultValue.toString());
        } else {
            def = defaultValue.toString();
        }

        parseFrequency(def);
    }

    private void parseFrequency(String freqStr) {
        // Accepts only 7-character strings of the form "DDD.ddd"; index 3 is the separator and is
        // skipped. For example, "465.975" gives MHz "465", kHz100 "9", kHz10 "7" and kHz5 "5". Any
        // other length leaves the fields unchanged.
        if (freqStr.length() == 7) {
            MHz = freqStr.substring(0, 3);
            kHz100 = freqStr.substring(4, 5);
            kHz10 = freqStr.substring(5, 6);
            kHz5 = freqStr.substring(6);
        }
    }

    /**
     * set the value for the preference
     * @param value
     */
    public void setValue(String value) {
        // Only persists the string; the fields are refreshed when onCreateDialogView parses the
        // stored frequency again.
        persistString(value);
    }
}
