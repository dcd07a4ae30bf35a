/*
 * Wraps a ListAdapter so that a list shows fixed header views, then the wrapped adapter's rows,
 * then fixed footer views, as one run of positions. Each position is mapped by subtracting
 * headerCount and then adapterCount. For example, with 2 headers, 5 adapter rows and 1 footer,
 * position 6 is adapter row 4 and position 7 is footer 0. Header and footer entries are found by
 * view identity and can be added, inserted, removed or reset. Those edits do not notify observers,
 * so callers must call notifyDataSetChanged themselves. Change notices from the wrapped adapter
 * are forwarded after adapterCount is refreshed.
 */
package jp.ne.calmebex.travel.hotel.common;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class HeaderFooterAdapter implements WrapperListAdapter {

	/**
	 * One header or footer entry: getView returns its view as is, getItem returns its data, and
	 * isEnabled returns its enabled flag.
	 */
	private class HeaderFooterItem {
		private View view = null;
		private Object data = null;
		private boolean enabled = true;
	}

	private final List<HeaderFooterItem> headerList = new ArrayList<HeaderFooterItem>();
	/**
	 * Cached headerList.size(), refreshed by every method that changes headerList; all position
	 * mapping reads this value rather than the list.
	 */
	private int headerCount = 0;

	private final List<HeaderFooterItem> footerList = new ArrayList<HeaderFooterItem>();
	private int footerCount = 0;

	private ListAdapter adapter = null;
	/**
	 * Cached row count of the wrapped adapter, 0 when there is none, so position mapping never
	 * reaches a null adapter. setAdapter and the observer's onChanged refresh it.
	 */
	private int adapterCount = 0;

	private final DataSetObservable dataSetObservable = new DataSetObservable();
	/**
	 * Only setAllItemsEnabled sets this; it is not derived from the enabled flags of the entries
	 * or the adapter.
	 */
	private boolean areAllItemsEnabled = true;

	/**
	 * Registered on the wrapped adapter by setAdapter. onChanged re-reads the row count before
	 * notifying, so observers that call getCount see the new total.
	 */
	private DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			adapterCount = adapter.getCount();
			dataSetObservable.notifyChanged();
		}
		@Override
		public void onInvalidated() {
			super.onInvalidated();
			dataSetObservable.notifyInvalidated();
		}
	};

	/**
	 * Appends at the end without checking for duplicates; if a view is added twice, remove, reset
	 * and insert only act on its first entry.
	 */
	private void add(List<HeaderFooterItem> list, View view,
			Object data, boolean enabled) {
		HeaderFooterItem h = new HeaderFooterItem();
		h.view = view;
		h.data = data;
		h.enabled = enabled;
		list.add(h);
	}

	public void addHeader(View view, Object data, boolean enabled) {
		add(headerList, view, data, enabled);
		headerCount = headerList.size();
	}

	public void addFooter(View view, Object data, boolean enabled) {
		add(footerList, view, data, enabled);
		footerCount = footerList.size();
	}

	public void addHeader(View view, Object data) {
		addHeader(view, data, true);
	}

	public void addFooter(View view, Object data) {
		addFooter(view, data, true);
	}

	public void addHeader(View view, boolean enabled) {
		addHeader(view, null, enabled);
	}

	public void addFooter(View view, boolean enabled) {
		addFooter(view, null, enabled);
	}

	public void addHeader(View view) {
		addHeader(view, null, true);
	}

	public void addFooter(View view) {
		addFooter(view, null, true);
	}

	/**
	 * A null previous puts the new entry first. Otherwise the entry goes right after the first
	 * entry whose view is previous, because ListIterator.add inserts after the element just
	 * returned. If previous is not found, the list is left unchanged and false is returned.
	 */
	private boolean insert(List<HeaderFooterItem> list, View previous,
			View view, Object data, boolean enabled) {
		boolean r = true;

		HeaderFooterItem insert = new HeaderFooterItem();
		insert.view = view;
		insert.data = data;
		insert.enabled = enabled;

		if ( previous != null ) {
			r = false;
			ListIterator<HeaderFooterItem> it = list.listIterator();
			while ( it.hasNext() ) {
				HeaderFooterItem current = it.next();

				if ( current.view == previous ) {
					r = true;
					it.add(insert);
					break;
				}
			}
		} else {
			list.add(0, insert);
		}

		return r;
	}

	public boolean insertHeader(View previous, View view, Object data,
			boolean enabled) {
		boolean r;

		// The cached count is refreshed only on success, since a failed insert leaves the list
		// untouched.
		if ( insert(headerList, previous, view, data, enabled) ) {
			r = true;
			headerCount = headerList.size();
		} else {
			r = false;
		}

		return r;
	}

	public boolean insertFooter(View previous, View view, Object data,
			boolean enabled) {
		boolean r;

		if ( insert(footerList, previous, view, data, enabled) ) {
			r = true;
			footerCount = footerList.size();
		} else {
			r = false;
		}

		return r;
	}

	public boolean insertHeader(View previous, View view, Object data) {
		return insertHeader(previous, view, data, true);
	}

	public boolean insertFooter(View previous, View view, Object data) {
		return insertFooter(previous, view, data, true);
	}

	public boolean insertHeader(View previous, View view, boolean enabled) {
		return insertHeader(previous, view, null, enabled);
	}

	public boolean insertFooter(View previous, View view, boolean enabled) {
		return insertFooter(previous, view, null, enabled);
	}

	public boolean insertHeader(View previous, View view) {
		return insertHeader(previous, view, null, true);
	}

	public boolean insertFooter(View previous, View view) {
		return insertFooter(previous, view, null, true);
	}

	/**
	 * Matches views by identity and removes only the first matching entry; returns false when none
	 * matches.
	 */
	private boolean remove(List<HeaderFooterItem> list, View view) {
		boolean r = false;
		Iterator<HeaderFooterItem> it = list.iterator();
		while ( it.hasNext() ) {
			HeaderFooterItem current = it.next();
			if ( current.view == view ) {
				r = true;
				it.remove();
				break;
			}
		}
		return r;
	}

	public boolean removeHeader(View view) {
		boolean r;

		if ( remove(headerList, view) ) {
			r = true;
			headerCount = headerList.size();
		} else {
			r = false;
		}

		return r;
	}

	public boolean removeFooter(View view) {
		boolean r;

		if ( remove(footerList, view) ) {
			r = true;
			footerCount = footerList.size();
		} else {
			r = false;
		}

		return r;
	}

	/**
	 * The resetData and resetEnabled flags choose which fields to overwrite. Only the first
	 * matching view is updated. Returns true only if a value actually changed, with data compared
	 * by identity.
	 */
	private boolean reset(List<HeaderFooterItem> list, View view,
			boolean resetData, Object dataObject, boolean resetEnabled,
			boolean enabledFlag) {
		boolean r = false;

		for ( HeaderFooterItem current : list ) {
			if ( current.view == view ) {
				if ( resetData ) {
					if ( current.data != dataObject ) {
						current.data = dataObject;
						r = true;
					}
				}
				if ( resetEnabled ) {
					if ( current.enabled != enabledFlag ) {
						current.enabled = enabledFlag;
						r = true;
					}
				}
				break;
			}
		}

		return r;
	}

	public boolean resetHeader(View view, Object data, boolean enabled) {
		return reset(headerList, view, true, data, true, enabled);
	}

	public boolean resetFooter(View view, Object data, boolean enabled) {
		return reset(footerList, view, true, data, true, enabled);
	}

	public boolean resetHeader(View view, Object data) {
		return reset(headerList, view, true, data, false, false);
	}

	public boolean resetFooter(View view, Object data) {
		return reset(footerList, view, true, data, false, false);
	}

	public boolean resetHeader(View view, boolean enabled) {
		return reset(headerList, view, false, null, true, enabled);
	}

	public boolean resetFooter(View view, boolean enabled) {
		return reset(footerList, view, false, null, true, enabled);
	}

	private boolean contains(List<HeaderFooterItem> list, View view) {
		boolean r = false;
		for ( HeaderFooterItem current : list ) {
			if ( current.view == view ) {
				r = true;
				break;
			}
		}
		return r;
	}

	public boolean containsHeader(View view) {
		return contains(headerList, view);
	}

	public boolean containsFooter(View view) {
		return contains(footerList, view);
	}

	public void notifyDataSetChanged() {
		dataSetObservable.notifyChanged();
	}

	public void notifyDataSetInvalidated() {
		dataSetObservable.notifyInvalidated();
	}

	public void setAdapter(ListAdapter adapter) {
		// Detaches from the old adapter first, so its later changes no longer reach this wrapper's
		// observers. Passing null clears the adapter and sets its count to 0. Observers are not
		// notified here.
		if ( this.adapter != null ) {
			this.adapter.unregisterDataSetObserver(adapterObserver);
		}
		this.adapter = adapter;
		if ( adapter == null ) {
			adapterCount = 0;
		} else {
			adapterCount = adapter.getCount();
			adapter.registerDataSetObserver(adapterObserver);
		}
	}

	public void setAllItemsEnabled(boolean enabled) {
		this.areAllItemsEnabled = enabled;
	}

	/**
	 * Builds the exception for the caller to throw; the message gives the three counts to show
	 * which range the position missed.
	 */
	private IndexOutOfBoundsException throwInvalidPosition(int position) {
		return new IndexOutOfBoundsException("Invalid position " + position
				+ ", header/adapter/footer is " + headerCount + "/"
				+ adapterCount + "/" + footerCount);
	}

	// ListAdapter

	@Override
	public ListAdapter getWrappedAdapter() {
		return adapter;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return areAllItemsEnabled;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean r;
		int p = position;

		// Headers come first, then the wrapped adapter, then footers; a position past all three
		// throws IndexOutOfBoundsException.
		if ( p < headerCount ) {
			r = headerList.get(p).enabled;
		} else {
			p -= headerCount;
			if ( p < adapterCount ) {
				r = adapter.isEnabled(p);
			} else {
				p -= adapterCount;
				if ( p < footerCount ) {
					r = footerList.get(p).enabled;
				} else {
					throw throwInvalidPosition(position);
				}
			}
		}

		return r;
	}

	@Override
	public int getCount() {
		return headerCount + adapterCount + footerCount;
	}

	@Override
	public Object getItem(int position) {
		Object r;
		int p = position;

		if ( p < headerCount ) {
			r = headerList.get(p).data;
		} else {
			p -= headerCount;
			if ( p < adapterCount ) {
				r = adapter.getItem(p);
			} else {
				p -= adapterCount;
				if ( p < footerCount ) {
					r = footerList.get(p).data;
				} else {
					throw throwInvalidPosition(position);
				}
			}
		}

		return r;
	}

	@Override
	public long getItemId(int position) {
		long r = -1;
		int p = position;

		// Header and footer positions keep the id -1, and only adapter rows get a real id.
		if ( p < headerCount ) {
		} else {
			p -= headerCount;
			if ( p < adapterCount ) {
				r = adapter.getItemId(p);
			} else {
				p -= adapterCount;
				if ( p < footerCount ) {
				} else {
					throw throwInvalidPosition(position);
				}
			}
		}

		return r;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers and footers get the ignore type, so their views are never handed
		// back as convertView.
		int r = AdapterView.ITEM_VIEW_TYPE_IGNORE;
		int p = position;

		if ( p < headerCount ) {
		} else {
			p -= headerCount;
			if ( p < adapterCount ) {
				r = adapter.getItemViewType(p);
			} else {
				p -= adapterCount;
				if ( p < footerCount ) {
				} else {
					throw throwInvalidPosition(position);
				}
			}
		}

		return r;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View r;
		int p = position;

		// Header and footer views are returned as stored and ignore convertView, while adapter
		// rows receive the recycled view.
		if ( p < headerCount ) {
			r = headerList.get(p).view;
		} else {
			p -= headerCount;
			if ( p < adapterCount ) {
				r = adapter.getView(p, convertView, parent);
			} else {
				p -= adapterCount;
				if ( p < footerCount ) {
					r = footerList.get(p).view;
				} else {
					throw throwInvalidPosition(position);
				}
			}
		}

		return r;
	}

	@Override
	public int getViewTypeCount() {
		// Headers and footers use the ignore type, so they need no type of their own; with no
		// adapter, one type is still reported.
		return (adapter != null) ? adapter.getViewTypeCount() : 1;
	}

	@Override
	public boolean hasStableIds() {
		// With no wrapped adapter, ids are never reported as stable.
		return (adapter != null) ? adapter.hasStableIds() : false;
	}

	@Override
	public boolean isEmpty() {
		// The list counts as empty only when there are no headers, no adapter rows and no footers.
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
		// Observers registered here are notified both by the notify methods and by changes
		// forwarded from the wrapped adapter.
		dataSetObservable.registerObserver(dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
		dataSetObservable.unregisterObserver(dataSetObserver);
	}

}
