/*
 * Keeps all EnhancedListItem objects in the backing list but shows only the visible ones:
 * getCount, getItem, isEnabled, isVisible, getItemViewType, getView and remove(int) all take or
 * return positions counted over visible items. getAllItems and the filtering, counting and
 * selection helpers read the backing list directly through super.getItem. Each item names its own
 * layout and binds its own view, and getItemViewType maps that layout to a view type through the
 * array given to the constructor. A selection-mode flag and a listener let items report selection
 * changes back to the adapter, and notifyDataSetChanged calls each item's isChanged hook before
 * the list refreshes.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> {
		/**
		 * Layout resource ids, one per view type; an id's index in this array is the view type
		 * that getItemViewType returns for it, and null means a single view type.
		 */
		private int[] iLayoutViews;
		
		private boolean iSelecting = false;
		private OnSelectionChanged iOnSelectionChanged = null;

        public EnhancedArrayAdapter(final Context context, final int[] layoutViews) {
        	// Resource id 0 is passed because getView inflates each item's own layout; the fresh
        	// ArrayList lets add, remove and clear change the list.
        	super(context, 0, new ArrayList<EnhancedListItem>());
        	iLayoutViews = layoutViews;
        }

        public EnhancedArrayAdapter(final Context context) {
        	this(context, null);
        }

        @Override
		public int getCount() {
			// Hidden items are not counted, so five items with two hidden give 3.
			int i, count = super.getCount(), visibleItems = 0;
			for (i = 0; i < count; i++) {
				if (super.getItem(i).isVisible()) visibleItems++;
			}
			return visibleItems;
		}

		/**
		 * Counts the visible items in front of item, which is item's visible position. If item is
		 * not in the list, the loop runs to the end and the result equals getCount().
		 */
		public int getItemPosition(EnhancedListItem item) {
			int i, j, count = super.getCount();
			for (i = j = 0; i < count; i++) {
				EnhancedListItem object = super.getItem(i);
				if (object == item) break;
				if (object.isVisible()) j++;
			}
			return j;
		}

        @Override
		public EnhancedListItem getItem(int position) {
			int j, count = super.getCount();
			for (j = 0; j < count; j++) {
				EnhancedListItem item = super.getItem(j);
				if (item.isVisible() && --position < 0) return item;
			}
			return null;
		}

        public List<EnhancedListItem> getAllItems() {
			List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
			int i, count = super.getCount();
			for (i = 0; i < count; i++) items.add(super.getItem(i));
			return items;
		}

		public List<EnhancedListItem> getVisibleItems() {
			List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
			int i, count = super.getCount();
			for (i = 0; i < count; i++) {
				EnhancedListItem item = super.getItem(i);
				if (item.isVisible()) items.add(item);
			}
			return items;
		}

		/**
		 * isAssignableFrom makes subclasses of itemClass match as well, not only the exact class.
		 */
		public List<EnhancedListItem> getItems(Class<?> itemClass, boolean isOnlyVisible) {
			List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
			int i, count = super.getCount();
			for (i = 0; i < count; i++) {
				EnhancedListItem item = super.getItem(i);
				if (itemClass.isAssignableFrom(item.getClass()) && ((! isOnlyVisible) || item.isVisible())) items.add(item);
			}
			return items;
		}

		public List<EnhancedListItem> getItems(int itemLayout, boolean isOnlyVisible) {
			List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
			int i, count = super.getCount();
			for (i = 0; i < count; i++) {
				EnhancedListItem item = super.getItem(i);
				if (item.getLayout() == itemLayout && ((! isOnlyVisible) || item.isVisible())) items.add(item);
			}
			return items;
		}

		/**
		 * Builds the matching list only to take its size.
		 */
		public int getCount(int itemLayout, boolean isOnlyVisible) {
			List<EnhancedListItem> items = getItems(itemLayout, isOnlyVisible);
			return ((items == null) ? 0 : items.size());
		}

		public int getCount(Class<?> itemClass, boolean isOnlyVisible) {
			List<EnhancedListItem> items = getItems(itemClass, isOnlyVisible);
			return ((items == null) ? 0 : items.size());
		}

		public boolean exists(Class<?> itemClass, boolean isOnlyVisible) {
			int i, count = super.getCount();
			for (i = 0; i < count; i++) {
				EnhancedListItem item = super.getItem(i);
				if (itemClass.isAssignableFrom(item.getClass()) && ((! isOnlyVisible) || item.isVisible())) return true;
			}
			return false;
		}

		public boolean exists(int itemLayout, boolean isOnlyVisible) {
			int i, count = super.getCount();
			for (i = 0; i < count; i++) {
				EnhancedListItem item = super.getItem(i);
				if (item.getLayout() == itemLayout && ((! isOnlyVisible) || item.isVisible())) return true;
			}
			return false;
		}

        @Override
		public boolean isEnabled(int position) {
			// position is a visible position, resolved through the overridden getItem.
			return getItem(position).isEnabled();
		}

		public boolean isVisible(int position) {
			return getItem(position).isVisible();
		}

		public void addAll(List<? extends EnhancedListItem> items) {
			if (items != null) {
				// Each item goes through ArrayAdapter.add, which notifies observers after each add
				// while notifyOnChange is on; a null list adds nothing.
				for (EnhancedListItem item : items) add(item);
			}
		}

		public void reload(List<? extends EnhancedListItem> items) {
			clear();
			addAll(items);
		}

        @Override
        public int getViewTypeCount() {
            return ((iLayoutViews == null) ? 1 : iLayoutViews.length);
        }

        @Override
		public int getItemViewType(int position) {
			// Returns the index of the item's layout in iLayoutViews; with layouts {a, b}, an item
			// using b gets 1. With no array, or a layout not listed, it returns -1, which
			// AdapterView treats as a view type to ignore when recycling.
			if (iLayoutViews != null) {
				int viewLayout = getItem(position).getLayout(), i;
				for (i = 0; i < iLayoutViews.length; i++) {
					if (iLayoutViews[i] == viewLayout) return i;
				}
			}
			return -1;
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EnhancedListItem item = getItem(position);
			// A recycled convertView is reused without re-inflating, so it must match the item's
			// layout; matching view types ensure this.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(item.getLayout(), null);
			}
			// Runs for new and recycled views alike, so initializeView must set every part of the
			// view it uses.
			item.initializeView(getContext(), convertView, position);
			return convertView;
		}

		public EnhancedListItem remove(int position) {
			// position is a visible position; past the last visible item nothing is removed and
			// null is returned.
			EnhancedListItem removedItem = getItem(position);
			if (removedItem != null) remove(removedItem);
			return removedItem;
		}

		public void setSelecting(boolean isSelecting) {
			iSelecting = isSelecting;
			// Refreshes the list so rows can redraw for the new selection mode.
			notifyDataSetChanged();
		}

		public boolean isSelecting() {
			return iSelecting;
		}

		public void selectionChanged(EnhancedListItem item, boolean isSelected) {
			// The item and its new state are not passed on; the listener gets only the adapter and
			// must read getSelectedItems or selectionExists.
			if (iOnSelectionChanged != null) iOnSelectionChanged.onSelectionChanged(this);
		}

		public void setOnSelectionChangedListener(OnSelectionChanged listener) {
			iOnSelectionChanged = listener;
		}

		public List<EnhancedListItem> getSelectedItems() {
			List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
			int i, count = super.getCount();
			for (i = 0; i < count; i++) {
				EnhancedListItem item = super.getItem(i);
				// Hidden items are left out even when they report being selected.
				if (item.isVisible() && item.isSelected()) items.add(item);
			}
			return items;
		}

		public boolean selectionExists() {
			int i, count = super.getCount();
			for (i = 0; i < count; i++) {
				EnhancedListItem item = super.getItem(i);
				if (item.isVisible() && item.isSelected()) return true;
			}
			return false;
		}

		public boolean selectionSupported() {
			int i, count = super.getCount();
			for (i = 0; i < count; i++) {
				EnhancedListItem item = super.getItem(i);
				// True once any visible item is selectable; an empty list or one with only hidden
				// items gives false.
				if (item.isVisible() && item.isSelecteable()) return true;
			}
			return false;
		}

        @Override
		public void notifyDataSetChanged() {
			// isChanged runs on every item, hidden ones included, before the list itself is
			// refreshed.
			for (EnhancedListItem item : getAllItems()) item.isChanged();
			super.notifyDataSetChanged();
        }
        
        public interface OnSelectionChanged { void onSelectionChanged(EnhancedArrayAdapter adapter); }
	}
