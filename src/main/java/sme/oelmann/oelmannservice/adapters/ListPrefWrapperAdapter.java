/*
 * Wraps a ListAdapter and forwards every Adapter and ListAdapter call to it unchanged. A subclass
 * can then override only the calls it wants to change, such as getView, while counts, ids, view
 * types and observers stay those of the wrapped adapter. Each method reads the adapter through
 * getWrappedAdapter, so a subclass that overrides that one method redirects all of them.
 */
package sme.oelmann.oelmannservice.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Hands every call to the wrapped adapter of a list preference's dialog; subclasses change some.
 */
public class ListPrefWrapperAdapter implements WrapperListAdapter {

    /**
     * Set once by the constructor and never replaced; if it is null, every forwarding call throws
     * a NullPointerException.
     */
    private ListAdapter mOrigAdapter;

    public ListPrefWrapperAdapter(ListAdapter origAdapter) {
        mOrigAdapter = origAdapter;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mOrigAdapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return getWrappedAdapter().areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return getWrappedAdapter().isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers register on the wrapped adapter, so its change notifications reach the list
        // view that holds this wrapper.
        getWrappedAdapter().registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        getWrappedAdapter().unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return getWrappedAdapter().getCount();
    }

    @Override
    public Object getItem(int position) {
        return getWrappedAdapter().getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return getWrappedAdapter().getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return getWrappedAdapter().hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getWrappedAdapter().getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return getWrappedAdapter().getItemViewType(position);
    }

    /**
     * Forwarding both view-type methods keeps the list's view recycling consistent with the views
     * the wrapped adapter builds.
     */
    @Override
    public int getViewTypeCount() {
        return getWrappedAdapter().getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return getWrappedAdapter().isEmpty();
    }
}
