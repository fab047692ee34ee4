package sme.oelmann.oelmannservice.customprefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import sme.oelmann.oelmannservice.R;

/**
 * This class modifies a {@link ListPreference} so that the items can be clicked immediately. If the OK button is
 * clicked, the {@link ListPreference} value changes and if Cancel is clicked that value should remain unchanged.
 */
public class PreferenceImmediatelyClickableList extends ListPreference implements DialogInterface.OnClickListener {

    //the selected item entry
    private int entryIndex;

    //the string to set so that getValue() gets it
    private String newValue;

    //true if the ok button is clicked
    private boolean okPressed;

    //the context
    private Context context;

    public PreferenceImmediatelyClickableList(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }

    /**
     * Get the current value to determine which item to check.
     *
     * @return list index
     */
    private int getValueIndex() {
        // Prefixing "" turns a null value into the string "null", so findIndexOfValue() is never
        // given null; the result is -1 when there is no match.
        String value = "" + getValue();
        return findIndexOfValue(value);
    }

    /**
     * @return the newValue string
     */
    private String getNewValue() {
        return newValue;
    }

    @Override
    /**
     * Set default values for entryIndex and okPressed variables.
     * Show the entries as single choice items and set a positive button
     * that stores the selected value.
     *
     * @param builder the dialog builder
     */
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Reset on every opening so that an OK from an earlier dialog does not commit when this
        // one is cancelled.
        okPressed = false;
        // Starts at the stored value, so pressing OK without clicking an item keeps the current
        // value.
        entryIndex = getValueIndex();
        //when an item is clicked
        builder.setSingleChoiceItems(getEntries(), entryIndex,
                new OnClickListener() {

                    //set entryIndex to the selected item
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // just update the variable
                        // do not call super.onClick() here!
                        entryIndex = which;
                    }
                }
        );

        //ok button
        builder.setPositiveButton(context.getString(android.R.string.ok), new OnClickListener() {
            //change the listPreference's  value.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No item is checked when the stored value matches no entry: OK then keeps it.
                if (entryIndex < 0) return;
                // The stored value comes from the entry values at the clicked index, not from the
                // displayed entry labels.
                newValue = "" + getEntryValues()[entryIndex];
                okPressed = true;
            }
        });
    }

    @Override
    /**
     * After closing the alertDialog, change the listPreference's value to the newValue if okPressed is true or the dialog got accepted
     *
     * @param positiveResult true when the positive button got clicked
     */
    protected void onDialogClosed(boolean positiveResult) {
        // The value is committed when either the platform or our OK listener reports acceptance,
        // and the change listener can still veto it.
        if ((positiveResult || okPressed) && callChangeListener(newValue)) {
            // The broadcast is sent only after the new value has been persisted.
            setValue(newValue);
            //broadcast that the POCSAG configuration changed
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getString(R.string.tag_inner))
                    .putExtra(context.getString(R.string.tag_inner), context.getString(R.string.config_pocsag)));
        }
    }
}
