package sme.oelmann.oelmannservice.customprefs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import sme.oelmann.oelmannservice.adapters.ListPrefWrapperAdapter;

/**
 * A {@link ListPreference} whose dialog list uses a {@link ListPrefWrapperAdapter} around the original adapter.
 * The current value stays checked and selected.
 */
public class CustomListPreference extends ListPreference {

    CustomListPreference(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // The dialog exists only after super.showDialog() has run, so the adapter can only be
        // swapped afterwards.
        AlertDialog d = (AlertDialog) getDialog();
        ListView listView = d.getListView();
        //wrap the adapter of the dialog list
        ListPrefWrapperAdapter wrappedAdapter = createWrapperAdapter(listView.getAdapter());
        // An index of -1 means the stored value is not among the entry values, and then no row is
        // checked.
        int valueIndex = findIndexOfValue(getValue());
        // Replacing the adapter drops the list's check state, so the current value is checked
        // again below.
        listView.setAdapter(wrappedAdapter);
        if (valueIndex != -1) {
            listView.setItemChecked(valueIndex, true);
            listView.setSelection(valueIndex);
        }
    }

    /**
     * Subclasses override this to supply their own wrapper around the dialog's adapter.
     */
    protected ListPrefWrapperAdapter createWrapperAdapter(ListAdapter adapter) {
        return new ListPrefWrapperAdapter(adapter);
    }
}
