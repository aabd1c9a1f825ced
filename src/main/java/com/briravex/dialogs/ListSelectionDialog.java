/*
 * Shows a list of descriptions paired with values, picked with checkboxes (multi-select) or radio
 * buttons (single-select), and returns the chosen values. The constructor overloads turn arrays,
 * sets and single values into lists for init, and the selection argument's type picks the mode: a
 * collection gives multi-select, one string gives single-select. Checked state lives in each item
 * model; every click changes it and redraws the rows. With acceptEmpty the positive button stays
 * enabled even when nothing is checked.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.appsbackup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ListSelectionDialog extends AlertDialog {

    private boolean iAcceptEmpty = false;
	private ListViewAdapter iAdapter;

	public ListSelectionDialog(Context context, String title, List<String> itemDescriptions, List<String> itemValues, List<String> selectedItems, boolean acceptEmpty) {
		super(context);
		init(title, itemDescriptions, itemValues, true, selectedItems, acceptEmpty);
	}

	/**
	 * Each array must be non-null, since Collections.addAll iterates it.
	 */
	public ListSelectionDialog(Context context, String title, String[] itemDescriptions, String[] itemValues, String[] selectedItems, boolean acceptEmpty) {
		super(context);
		List<String> descriptionList = new ArrayList<String>(); Collections.addAll(descriptionList, itemDescriptions);
        List<String> valueList = new ArrayList<String>(); Collections.addAll(valueList, itemValues);
        List<String> selectedList = new ArrayList<String>(); Collections.addAll(selectedList, selectedItems);
		init(title, descriptionList, valueList, true, selectedList, acceptEmpty);
	}

    /**
     * A null set leaves every row unchecked.
     */
    public ListSelectionDialog(Context context, String title, String[] itemDescriptions, String[] itemValues, Set<String> selectedItems, boolean acceptEmpty) {
        super(context);
        List<String> descriptionList = new ArrayList<String>(); Collections.addAll(descriptionList, itemDescriptions);
        List<String> valueList = new ArrayList<String>(); Collections.addAll(valueList, itemValues);
        List<String> selectedList = new ArrayList<String>();
        if (selectedItems != null) for(String selectedItem : selectedItems) selectedList.add(selectedItem);
        init(title, descriptionList, valueList, true, selectedList, acceptEmpty);
    }

    /**
     * Single-select always passes acceptEmpty false, so a selection is required before the
     * positive button is enabled.
     */
    public ListSelectionDialog(Context context, String title, List<String> itemDescriptions, List<String> itemValues, String selectedItem) {
		super(context);
		List<String> selectedList = new ArrayList<String>(); selectedList.add(selectedItem);
		init(title, itemDescriptions, itemValues, false, selectedList, false);
	}

    public ListSelectionDialog(Context context, String title, String[] itemDescriptions, String[] itemValues, String selectedItem) {
        super(context);
        List<String> descriptionList = new ArrayList<String>(); Collections.addAll(descriptionList, itemDescriptions);
        List<String> valueList = new ArrayList<String>(); Collections.addAll(valueList, itemValues);
        List<String> selectedList = new ArrayList<String>(); selectedList.add(selectedItem);
        init(title, descriptionList, valueList, false, selectedList, false);
    }

	private void init(String title, List<String> itemDescriptions, List<String> itemValues, boolean multiSelect, List<String> selectedItems, boolean acceptEmpty) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_selection_dialog, null);
		setTitle(title);
		iAdapter = new ListViewAdapter(getContext(), multiSelect);
		// Pairs descriptions and values by index, so itemDescriptions needs at least as many
		// entries as itemValues; a row is checked when its value appears in selectedItems.
		for(int i=0;i<itemValues.size();i++) iAdapter.add(new ListViewItem(itemDescriptions.get(i), itemValues.get(i), (selectedItems != null) && selectedItems.contains(itemValues.get(i))));
		((ListView) view.findViewById(R.id.list)).setAdapter(iAdapter);
        iAcceptEmpty = acceptEmpty;
		setView(view);
	}

	private void onSelectionChange() {
		// Enabled when empty results are accepted or at least one row is checked.
		getButton(BUTTON_POSITIVE).setEnabled(iAcceptEmpty || iAdapter.checkExists());
	}
	
	public List<String> getSelection() {
		return iAdapter.getSelection();
	}

    public String getSelected() {
        List<String> selection = getSelection();
        // Falls back to the first row's value when nothing is checked, so at least one row must
        // exist.
        return selection.isEmpty() ? iAdapter.getItem(0).getValue() : selection.get(0);
    }

	private class ListViewItem {

		private final String iDescription;
		private final String iValue;
		private boolean iChecked;

		ListViewItem(String description, String value, boolean checked) {
			iDescription = description;
			iValue = value;
			iChecked = checked;
		}

		public String getDescription() {
			return iDescription;
		}

		public String getValue() {
			return iValue;
		}

		public boolean isChecked() {
			return iChecked;
		}

        public void setChecked(boolean checked) {
            iChecked = checked;
        }

		public void swapChecked() {
			iChecked = !iChecked;
		}
	}

	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		private final boolean iMultiSelect;

		ListViewAdapter(Context context, boolean multiSelect) {
			super(context, 0, new ArrayList<ListViewItem>());
			iMultiSelect = multiSelect;
		}

        private View getMultiSelectView(View view, ListViewItem item, int position) {
            view.findViewById(R.id.radio).setVisibility(View.GONE);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(item.isChecked());
            checkBox.setOnCheckedChangeListener(this);
            checkBox.setTag(position);
            view.setTag(position);
            view.setOnClickListener(this);
            return view;
        }

        private View getSingleSelectView(View view, ListViewItem item, int position) {
            view.findViewById(R.id.check).setVisibility(View.GONE);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio);
            radioButton.setVisibility(View.VISIBLE);
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(item.isChecked());
            radioButton.setOnCheckedChangeListener(this);
            radioButton.setTag(position);
            view.setTag(position);
            view.setOnClickListener(this);
            return view;
        }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewItem item = getItem(position);
            if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
			((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
            return iMultiSelect ? getMultiSelectView(view, item, position) : getSingleSelectView(view, item, position);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Programmatic changes that disagree with the item model are reverted, so the widget
            // always shows the model's state; user presses are routed to onClick instead.
            ListViewItem item = getItem((int) buttonView.getTag());
            if (buttonView.isPressed()) onClick(buttonView);
            else if (item.isChecked() != isChecked) {
                buttonView.setPressed(false);
                buttonView.setChecked(item.isChecked());
            }
		}

		@Override
		public void onClick(View view) {
			ListViewItem item = getItem((int) view.getTag());
			if (!iMultiSelect) {
                int count = getCount();
                // Clicking the already-checked row in single-select does nothing, so exactly one
                // row stays checked.
                if (item.isChecked()) return;
                // Unchecks the first previously checked row before checking the clicked one: with
                // B checked, clicking D leaves only D checked.
                for(int i=0;i<count;i++) {
				    ListViewItem item2 = getItem(i);
				    if (item2.isChecked()) {
					    item2.swapChecked();
					    break;
				    }
			    }
                item.swapChecked();
			} else item.swapChecked();
			// Re-evaluates the positive button, then redraws the rows to match the new states.
			onSelectionChange();
			notifyDataSetChanged();
		}

		/**
		 * Returns the values, not the descriptions, of the checked rows in list order.
		 */
		public List<String> getSelection() {
			List<String> selection = new ArrayList<String>();
			int count = getCount();
            for(int i=0;i<count;i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) selection.add(item.getValue());
			}
			return selection;
		}

		public boolean checkExists() {
            int count = getCount();
			for(int i=0;i<count;i++) {
				if (getItem(i).isChecked()) return true;
			}
			return false;
		}
	}
}
