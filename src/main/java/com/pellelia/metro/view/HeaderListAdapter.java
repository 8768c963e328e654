package com.pellelia.metro.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A ListAdapter that can display headers to a ListView just like a HeaderViewListAdapter. The
 * wrapped adapter's items are displayed after the headers.
 * 
 */
public class HeaderListAdapter extends BaseAdapter implements Filterable, WrapperListAdapter {

  /**
   * The wrapped adapter.
   */
  private final ListAdapter adapter;

  /**
   * The headers to be displayed.
   */
  private final ArrayList<ListView.FixedViewInfo> headers;

  /**
   * Whether the wrapped adapter's data set has been invalidated. While invalid, this adapter reports
   * no entries.
   */
  private boolean invalid;

  /**
   * Creates a new instance of this header adapter that wraps the specified adapter.
   * 
   * @param adapter The adapter to wrap.
   */
  public HeaderListAdapter(ListAdapter adapter) {
    // adapter must be non-null. observer is already set here, because field initializers run
    // before the constructor body.
    this.adapter = adapter;
    headers = new ArrayList<ListView.FixedViewInfo>();
    // If the wrapped adapter changes, this adapter changes accordingly
    adapter.registerDataSetObserver(observer);
  }

  /**
   * Gets the wrapped adapter.
   * 
   * @return The wrapped adapter.
   */
  @Override
  public ListAdapter getWrappedAdapter() {
    return adapter;
  }

  /**
   * Adds the header to the adapter.
   * 
   * @param header A ListView.FixedViewInfo object which contains a view and its corresponding data
   *        object.
   */
  public void addHeader(ListView.FixedViewInfo header) {
    // Views are compared by identity, and a view already present is not added a second time.
    if (!containsView(header.view)) {
      headers.add(header);
      // No notification is sent while invalid, since getCount reports 0 anyway. The next onChanged
      // from the wrapped adapter notifies.
      if (!invalid) notifyDataSetChanged();
    }
  }

  /**
   * Removes the header from the adapter.
   * 
   * @param view The View to remove from list of headers.
   */
  public void removeHeader(View view) {
    ListView.FixedViewInfo header = getViewInfo(view);
    if (header != null) {
      headers.remove(header);
      if (!invalid) notifyDataSetChanged();
    }
  }

  /**
   * Checks if the specified view is being used as header.
   * 
   * @param view The view that may be a header.
   * @return Whether or not the view is a header that is being used.
   */
  private boolean containsView(View view) {
    for (ListView.FixedViewInfo header : headers) {
      if (header.view == view) return true;
    }
    return false;
  }

  /**
   * Gets the ListView.FixedViewInfo which contains the specified view.
   * 
   * @return The ListView.FixedViewInfo that contains the view or null if it wasn't found.
   */
  private ListView.FixedViewInfo getViewInfo(View view) {
    for (ListView.FixedViewInfo header : headers) {
      if (header.view == view) return header;
    }
    return null;
  }

  @Override
  public boolean isEmpty() {
    // This ignores headers and the invalid flag, so it can be true while getCount is above zero.
    return adapter.isEmpty();
  }

  @Override
  public int getCount() {
    // While the wrapped data is invalidated, headers are hidden too.
    return invalid ? 0 : headers.size() + adapter.getCount();
  }

  @Override
  public Object getItem(int position) {
    if (position < headers.size()) return headers.get(position).data;
    return adapter.getItem(position - headers.size());
  }

  @Override
  public boolean hasStableIds() {
    return adapter.hasStableIds();
  }

  @Override
  public long getItemId(int position) {
    // Header ids count up from Long.MIN_VALUE, for example position 2 gives Long.MIN_VALUE + 2.
    // They are meant to stay apart from the wrapped adapter's ids.
    if (position < headers.size()) return Long.MIN_VALUE + position;
    return adapter.getItemId(position - headers.size());
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Header views are returned as is, and convertView is never reused for them.
    if (position < headers.size()) return headers.get(position).view;
    return adapter.getView(position - headers.size(), convertView, parent);
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Always false, because headers may be marked unselectable.
    return false;
  }

  @Override
  public int getItemViewType(int position) {
    // ListView does not recycle this type, so getViewTypeCount does not need to count it.
    if (position < headers.size()) return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
    return adapter.getItemViewType(position - headers.size());
  }

  @Override
  public int getViewTypeCount() {
    return adapter.getViewTypeCount();
  }

  @Override
  public boolean isEnabled(int position) {
    if (position < headers.size()) return headers.get(position).isSelectable;
    return adapter.isEnabled(position - headers.size());
  }

  @Override
  public Filter getFilter() {
    return adapter instanceof Filterable ? ((Filterable) adapter).getFilter() : null;
  }

  /**
   * The observer that gets notified whenever the wrapped adapter changes.
   */
  private DataSetObserver observer = new DataSetObserver() {
    @Override
    public void onChanged() {
      // A change from the wrapped adapter clears the invalid state set by onInvalidated.
      invalid = false;
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      invalid = true;
      notifyDataSetInvalidated();
    }
  };
}
