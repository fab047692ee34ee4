package sme.oelmann.oelmannservice.customprefs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import sme.oelmann.oelmannservice.adapters.ListPrefWrapperAdapter;

/**
 * This class disables the entries of the list from {@link Adapter#DISABLE_INDEX} on.
 */
public class PreferenceDisabledList extends CustomListPreference {

    public PreferenceDisabledList(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected ListPrefWrapperAdapter createWrapperAdapter(ListAdapter adapter) {
        return new Adapter(adapter);
    }

    /**
     * This adapter extends {@link ListPrefWrapperAdapter}, greys out and disables some entries of {@link PreferenceDisabledList}
     */
    private class Adapter extends ListPrefWrapperAdapter {
        //the index of the first disabled entry
        private static final int DISABLE_INDEX = 3;

        Adapter(ListAdapter adapter){
            super(adapter);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The wrapped adapter still builds the row, and it is cast to CheckedTextView, so rows
            // must stay of that type.
            CheckedTextView v = (CheckedTextView)getWrappedAdapter().getView(position, convertView, parent);
            // The colour is set on every call because a recycled convertView may come from a row
            // of the other group.
            v.setTextColor(position < DISABLE_INDEX ? Color.BLACK : Color.GRAY);
            return v;
        }

        // not all items are enabled, see isEnabled()
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled() for each row; otherwise the
            // greyed rows would stay clickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // With DISABLE_INDEX 3, rows 0 to 2 are enabled and row 3 onwards is not.
            return position < DISABLE_INDEX;
        }
    }
}
