/*
 * Backs a spinner with string labels keyed by integer ids held in a SparseArray. A position is an
 * index into the keys in ascending order, and the item id is the key at that position. Items come
 * in through a constructor or addItem, which then calls notifyDataSetChanged to reach every
 * registered DataSetObserver. getView and getDropDownView inflate a new row on each call and fill
 * android.R.id.text1 with the label passed through StringUtilities.reduce, using a smaller limit
 * for the closed spinner than for the drop-down list.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.appsbackup.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	/**
	 * Has the same value that both getItemIndex methods return when nothing matches.
	 */
	public static final int NO_ITEM = -1;
	
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;
	private static final int MAX_SHORT_TITLE_LENGTH = 25;
	
	private Context iContext;
	/**
	 * Keys are item ids, and SparseArray keeps them sorted, so position i is the i-th smallest id
	 * rather than the i-th added item.
	 */
	private SparseArray<String> iItems;
	private List<DataSetObserver> iObservers;
	
	EnhancedSpinnerAdapter(Context context) {
		// Delegates with no items so that iItems and iObservers still get created, and the list
		// and array constructors can fill iItems afterwards.
		this(context, (SparseArray<String>) null);
	}
	
	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		this(context);
		if (items != null) {
			// Each element's list index becomes its id, so the ids run 0, 1, 2 in order.
			for(int i=0; i<items.size(); i++) iItems.put(i, items.get(i));
		}
	}
	
	public EnhancedSpinnerAdapter(Context context, String[] items) {
		this(context);
		if (items != null) {
			for(int i=0; i<items.length; i++) iItems.put(i, items[i]);
		}
	}
	
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
		super();
		iContext = context;
		iItems = new SparseArray<String>();
		if (items != null) {
			// Entries are copied into a new SparseArray, so later changes to the caller's array
			// are not seen here.
			for(int i=0; i<items.size(); i++) iItems.put(items.keyAt(i), items.valueAt(i));
		}
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	public int addItem(int id, String item) {
		// put replaces any label already stored under this id instead of adding a second entry.
		iItems.put(id, item);
		notifyDataSetChanged();
		return iItems.size() - 1;
	}
	
	public void addItem(String item) {
		// The id is the current count, for example 3 after three items. If ids were given
		// sparsely, that id may already exist, and its label is overwritten.
		addItem(iItems.size(), item);
	}
	
	@Override
	public int getCount() {
		return iItems.size();
	}

	@Override
	public Object getItem(int position) {
		return iItems.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return iItems.keyAt(position);
	}
	
	public int getItemIndex(long id) {
		for(int i=0; i<iItems.size(); i++) {
			if (iItems.keyAt(i) == id) return i;
		}
		return -1;
	}
	
	public int getItemIndex(String value) {
		for(int i=0; i<iItems.size(); i++) {
			if (iItems.valueAt(i).equals(value)) return i;
		}
		return -1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return android.R.layout.simple_spinner_item;
	}
	
	public List<Integer> getIdentifiers() {
		List<Integer> identifiers = new ArrayList<Integer>();
		for(int i=0; i<iItems.size(); i++) identifiers.add(iItems.keyAt(i));
		return identifiers;
	}
	
	public List<String> getValues() {
		List<String> values = new ArrayList<String>();
		for(int i=0; i<iItems.size(); i++) values.add(iItems.valueAt(i));
		return values;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_SHORT_TITLE_LENGTH));
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			if (observer != null) {
				// Null observers are ignored, and an observer is added at most once.
				if (iObservers.contains(observer) == false) iObservers.add(observer);
			}
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			if (observer != null) iObservers.remove(observer);
		}
	}

	public void notifyDataSetChanged() {
		synchronized (iObservers) {
			// Each onChanged runs while the observer lock is held, so register and unregister
			// calls from other threads wait until notification ends.
			for(DataSetObserver observer : iObservers) observer.onChanged();
		}
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_DROP_DOWN_TITLE_LENGTH));
		return v;
	}
}
