/*
 * Lets the user pick one entry from a shared Vector of SpinnerDataSource entries, either through a
 * Button that opens a single-choice dialog or through a Spinner, and reports each pick to an
 * ISpinnerUser along with a caller-chosen code. Callers set it up with a constructor or reinit,
 * then call one of the compile overloads. compile resolves an id or title to a position, rebuilds
 * the choiceValues title array, sets the button text and, for a spinner, installs an adapter and a
 * selection listener. The picked position lives in selectedIndex and the picked id in
 * currentSelectedId, and the getters read the entry at selectedIndex. With the equipment layout,
 * the spinner's drop-down draws rows from eqItemlistData and highlights the row whose equipment id
 * equals currentSelectedId.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.EquipmentViewHolder;
import com.bradetia.ServiceBridge.EquipmentViewListItem;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Vector;

public class SpinnerSelector {

	/**
	 * Value for setSpecialItemLayout that makes the spinner draw equipment rows from
	 * eqItemlistData instead of plain titles.
	 */
	public static final int SpecItemLayoutEquipment = 1;

	Vector<SpinnerDataSource> dataSource;
	ISpinnerUser sUser;
	Spinner spin;
	Button button;
	/**
	 * Passed back unchanged to onSelected, so one listener can tell several selectors apart.
	 */
	int spinnerCode = 1;
	boolean showCancelButton = false;

	ArrayList<EquipmentViewListItem> eqItemlistData = new ArrayList<EquipmentViewListItem>();
	EquipmentArrayListAdapter EQadapter;
	int specialItemLayout = 0;

	/**
	 * Id, not position, of the entry last set by compile or picked by the user; the equipment
	 * adapter compares it with each row's equipment id.
	 */
	private long currentSelectedId = 0;
	/**
	 * Titles in dataSource order, rebuilt only by compile; both the dialog and the plain spinner
	 * adapter read from it.
	 */
	private String[] choiceValues;
	/**
	 * Position in dataSource, not an entry id.
	 */
	private int selectedIndex;
	String prompt = "";

	public SpinnerSelector(Button bt, Vector<SpinnerDataSource> ds, ISpinnerUser us, int spinCode) {
		reinit(bt, ds, us, spinCode);
	}

	public SpinnerSelector(Button bt, Vector<SpinnerDataSource> ds, ISpinnerUser us, int spinCode, String prompt) {
		this.prompt = prompt;
		reinit(bt, ds, us, spinCode);
	}

	public SpinnerSelector(Spinner spin, Vector<SpinnerDataSource> ds, ISpinnerUser us, int spinCode) {
		reinit(spin, ds, us, spinCode);
	}
	public SpinnerSelector(Spinner spin, Vector<SpinnerDataSource> ds, ISpinnerUser us, int spinCode, String prompt) {
		this.prompt = prompt;
		reinit(spin, ds, us, spinCode);
	}

	/**
	 * Takes a raw Vector, so its elements must be EquipmentViewListItem for the adapter to work.
	 * The new data is shown only after the next compile builds a fresh adapter.
	 */
	public void setSpecialItemLayout(int layout, Vector data)
	{
		specialItemLayout = layout;
		if (specialItemLayout == SpecItemLayoutEquipment)
		{
			eqItemlistData.clear();
			eqItemlistData.addAll(data);
		}
	}

	public void reinit(Spinner spin, Vector<SpinnerDataSource> ds, ISpinnerUser us, int spinnerCode) {
		this.spin = spin;
		button = null;
		initCore(ds, us, spinnerCode);
	}

	/**
	 * Clearing spin makes compile return right after setting the button text, so no spinner setup
	 * runs in button mode.
	 */
	public void reinit(Button bt, Vector<SpinnerDataSource> ds, ISpinnerUser us, int spinCode) {
		spin = null;
		button = bt;
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogList();
			}
		});
		initCore(ds, us, spinCode);
	}

	private void initCore(Vector<SpinnerDataSource> ds, ISpinnerUser us, int spinCode) {
		dataSource = ds;
		sUser = us;
		spinnerCode = spinCode;
	}

	/**
	 * The new entry's title reaches choiceValues only on the next compile.
	 */
	public void addNewItem(SpinnerDataSource sDS) {
		dataSource.add(sDS);
	}

	/**
	 * Each getter reads the entry at selectedIndex. An index out of range, for example on an empty
	 * list, is caught and logged, and this method then returns -1; the string getters return "".
	 */
	public long getSelectedId() {
		try {
			SpinnerDataSource sds = dataSource.elementAt(selectedIndex);
			return sds.id;
		} catch (Exception e) {
			SysLog.print("SpinnerSelector: getSelectedId error "
					+ e.getMessage());
			return -1;
		}
	}

	public String getSelectedStringId() {
		try {
			SpinnerDataSource sds = dataSource.elementAt(selectedIndex);
			return sds.stringId;
		} catch (Exception e) {
			SysLog.print("SpinnerSelector: getSelectedStringId error "
					+ e.getMessage());
			return "";
		}
	}

	public String getSelectedTitle() {
		try {
			SpinnerDataSource sds = dataSource.elementAt(selectedIndex);
			return sds.title;
		} catch (Exception e) {
			SysLog.print("SpinnerSelector: getSelectedTitle error "
					+ e.getMessage());
			return "";
		}
	}

	public String getSelectedTitle2() {
		try {
			SpinnerDataSource sds = dataSource.elementAt(selectedIndex);
			return sds.title2;
		} catch (Exception e) {
			SysLog.print("SpinnerSelector: getSelectedTitle2 error "
					+ e.getMessage());
			return "";
		}
	}

	public void setDisplayValue(String value) {
		if (button != null)
			button.setText(value);
	}

	public void setDisplayValue(Spanned value) {
		if (button != null)
			button.setText(value);
	}

	public void setCancelButtonVisible(boolean v) {
		showCancelButton = v;
	}

	public boolean isEmpty()
	{
		return dataSource.size() == 0;
	}

	/**
	 * Replaces the equipment rows before compiling, but only in equipment layout; otherwise the
	 * Vector is ignored.
	 */
	public void compile(long currentIndex, Vector eqItemlistData)
	{
		if (specialItemLayout == SpecItemLayoutEquipment)
		{
			this.eqItemlistData.clear();
			this.eqItemlistData.addAll(eqItemlistData);
		}
		compile(currentIndex);
	}

	public void compile(String title)
	{
		compile(title, false);
	}

	/**
	 * The loop keeps the last entry whose title matches. If nothing matches and ntc is false, id 0
	 * is passed on, which selects an entry with id 0 if one exists; otherwise position 0 is
	 * selected and the button shows "<None>".
	 */
	public void compile(String title, boolean ntc)
	{
		long indexToSelect = 0;
		boolean found = false;
		for (int i = 0; i < dataSource.size(); i++) {
			SpinnerDataSource sDS = dataSource.elementAt(i);
			if (sDS.title.equals(title))
			{
				indexToSelect = sDS.id;
				found = true;
			}
		}
		if (ntc && !found && !StringUtilis.strIsEmptyOrWhiteSpace(title))
		{
			// The new entry gets a negative id from the list size, one past it so that -1, which
			// compile treats as match-by-title, is never used. With 3 entries it is -4. With 1
			// entry it is -2.
			SpinnerDataSource sDS = new SpinnerDataSource(-1 * dataSource.size() - (dataSource.isEmpty() ? 0 : 1), title);
			dataSource.add(sDS);
			indexToSelect = sDS.id;
		}

		compile(indexToSelect, title, "");
	}

	/**
	 * Keeps the last entry whose stringId matches and falls back to id 0. Entries built with the
	 * two-argument constructor have stringId "", so an empty strId matches them.
	 */
	public void compileStringId(String strId)
	{
		long indexToSelect = 0;
		for (int i = 0; i < dataSource.size(); i++) {
			SpinnerDataSource sDS = dataSource.elementAt(i);
			if (sDS.stringId.equals(strId))
				indexToSelect = sDS.id;
		}
		compile(indexToSelect);
	}

	/**
	 * @param currentIndex
	 *            id of datasource entry that should be selected
	 */
	public void compile(long currentIndex)
	{
		compile(currentIndex, null, "");
	}

	/**
	 * @param currentIndex
	 *            id of datasource entry that should be selected, or -1 to match by title
	 * @param soapTitle title to match when currentIndex is -1
	 * @param manualTitle text shown when no entry matches
	 */
	public void compile(long currentIndex, String soapTitle, String manualTitle)
	{
		// Matching is by id unless currentIndex is -1, in which case it is by title. The loop
		// keeps the last match. With no match, index stays 0 and title stays empty. For example,
		// with ids [5, 7], compile(7) selects position 1 and shows the title of entry 7.
		currentSelectedId = currentIndex;
		choiceValues = new String[dataSource.size()];
		int index = 0;
		String title = "";
		for (int i = 0; i < dataSource.size(); i++) {
			SpinnerDataSource sDS = dataSource.elementAt(i);
			choiceValues[i] = sDS.title;
			if ((currentIndex != -1 && sDS.id == currentIndex) || (currentIndex == -1 && sDS.title.equals(soapTitle)))
			{
				index = i;
				title = sDS.title;
			}
		}
		selectedIndex = index;
		if (!StringUtilis.strIsEmptyOrWhiteSpace(title))
			setDisplayValue(title);
		else {
			// With no match and a non-blank manualTitle, the button shows manualTitle, but the
			// appended entry gets currentIndex and soapTitle. For example, with ids [5, 7],
			// compile(9, "X", "Manual") appends (9, "X") at position 2 and selects it, and
			// choiceValues grows to three titles.
			if (!StringUtilis.strIsEmptyOrWhiteSpace(manualTitle)) {
				setDisplayValue(manualTitle);
				SpinnerDataSource sDS = new SpinnerDataSource(currentIndex, soapTitle);
				dataSource.add(sDS);
				index = dataSource.size()-1;
                selectedIndex = index;
				choiceValues = new String[dataSource.size()];
				for (int i = 0; i < dataSource.size(); i++) {
					SpinnerDataSource sDS2 = dataSource.elementAt(i);
					choiceValues[i] = sDS2.title;
				}
			} else
				setDisplayValue("<None>");
		}

		// In button mode the work ends here; the dialog is built from choiceValues when the button
		// is clicked.
		if (spin == null)
			return;

		if (specialItemLayout == SpecItemLayoutEquipment)
		{
			// This adapter shows eqItemlistData while onListItemSelected uses spinner positions as
			// dataSource indexes, so the two lists are expected to line up.
			EquipmentArrayListAdapter adapter = new EquipmentArrayListAdapter(spin.getContext(), R.layout.spinner_item, eqItemlistData);
			spin.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		else
		{
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(spin.getContext(), R.layout.spinner_item, choiceValues);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(dataAdapter);
		}

		// The listener is detached while the selection is set and is re-attached only when there
		// are at least two entries; an empty or one-entry spinner keeps no listener.
		spin.setOnItemSelectedListener(null);
		spin.setSelection(selectedIndex, true);
		spin.setPrompt(prompt);

		if (dataSource.size() > 1) {
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					onListItemSelected(spin.getSelectedItemPosition());
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}

			});
		}

		// The selected row view can be null before the spinner is laid out, hence the check before
		// copying the enabled state onto it.
		if (spin.getSelectedView() != null)
			spin.getSelectedView().setEnabled(spin.isEnabled());

	}

	/**
	 * id is what compile matches on and what onSelected reports, and title is what is shown.
	 * stringId and title2 stay "" unless the four-argument constructor is used.
	 */
	public static class SpinnerDataSource {
		public long id;
		public String stringId = "";
		public String title = "";
		public String title2 = "";

		public SpinnerDataSource(long Id, String Title) {
			id = Id;
			title = Title;
		}

        public SpinnerDataSource(long Id, String stringId, String Title, String Title2) {
            id = Id;
            this.stringId = stringId;
            title = Title;
            title2 = Title2;
        }
	}

	/**
	 * The first argument receives the picked entry's id, not its position, and the last receives
	 * the selector's spinnerCode.
	 */
	interface ISpinnerUser {
		void onSelected(long selectedIndex, String selectedValue, int spinCode);
	}

	/**
	 * The context comes from whichever widget is set. Any exception while building or showing the
	 * dialog is caught and logged with its stack trace, so a failed dialog simply does not appear.
	 */
	private void showDialogList() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(button != null ? button.getContext() : spin.getContext());
			builder.setTitle(prompt);

			builder.setSingleChoiceItems(choiceValues, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							onListItemSelected(item);
							dialog.dismiss();
						}
					});

			// create negative button code
			if (showCancelButton)
				builder.setNegativeButton((button != null ? button.getContext() : spin.getContext()).getString(R.string.dlg_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

			AlertDialog alert = builder.create();
			// Scrolls the list so the currently selected item is in view when it opens.
			alert.getListView().setSelection(selectedIndex);
			alert.show();
		} catch (Exception e) {
			SysLog.print("showDialogList " + prompt + " error "
					+ e.getMessage()+ " " + CFUtils.printStackTrace(e));
		}
	}

	/**
	 * The position is stored first. With at most one entry, the method then returns, so no
	 * callback or text change happens. An out-of-range position is caught and logged before the
	 * listener is called.
	 */
	private void onListItemSelected(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		if (dataSource.size() <= 1)
			return;

		try {
			SpinnerDataSource sds = dataSource.elementAt(this.selectedIndex);

			currentSelectedId = sds.id;
			if (button != null)
				button.setText(sds.title);

			sUser.onSelected(sds.id, sds.title, spinnerCode);
		} catch (Exception e) {
			SysLog.print("Spinner " + prompt + " onListItemSelected error "
					+ e.getMessage() + " " + CFUtils.printStackTrace(e));
		}
	}

	/**
	 * Only the drop-down rows are custom; the closed spinner view comes from ArrayAdapter's
	 * default handling.
	 */
	private class EquipmentArrayListAdapter extends ArrayAdapter<EquipmentViewListItem> {

		private LayoutInflater mInflater;
		ArrayList<EquipmentViewListItem> data = null;
		private int LEVEL_WIDTH;

		public EquipmentArrayListAdapter(Context context, int resource, ArrayList<EquipmentViewListItem> data) {
			super(context, resource, data);
			// Indent step per row level, with 8dp converted to pixels for the current screen
			// density.
			this.LEVEL_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
			this.data = data;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			return super.getView(position,
					convertView, parent);
		}

		public View getDropDownView(int position, View row, ViewGroup parent) {
			EquipmentViewHolder holder = null;
			// Rows are recycled, and the view holder is kept in the row's tag so that findViewById
			// runs only when a row is first inflated.
			if (row == null) {
				row = mInflater.inflate(R.layout.equipment_items_list_item, null);

				holder = new EquipmentViewHolder();
				holder.name = (TextView) row.findViewById(R.id.list_item_eq_name);
				holder.serial = (TextView) row.findViewById(R.id.list_item_eq_serial);

				holder.status = (TextView) row.findViewById(R.id.list_item_eq_status);
				holder.substatus = (TextView) row.findViewById(R.id.list_item_eq_substatus);
				holder.installed = (TextView) row.findViewById(R.id.list_item_eq_install_date);
				holder.ll_level = row.findViewById(R.id.ll_eq_level);
				holder.ll_eq_level_divider = row.findViewById(R.id.ll_eq_level_divider);

				holder.ll_item = (LinearLayout) row.findViewById(R.id.ll_eq_list_item);
				holder.ll_header = (LinearLayout) row.findViewById(R.id.ll_eq_list_header);
				row.setTag(holder);
			} else
				holder = (EquipmentViewHolder) row.getTag();

			// The item's display fields are refreshed from its eqItem every time the row is drawn,
			// so they follow changes to the equipment object.
			EquipmentViewListItem item = data.get(position);
			item.ID = item.eqItem.getOSEquipID();
			item.name = item.eqItem.toString();
			item.serial = item.eqItem.getSerialNumber();
			item.status = item.eqItem.getStatusName();
			item.substatus = item.eqItem.getSubStatusName();
			item.installed = CFUtils.fClientDate(item.eqItem.getInstallDate(), DateFormat.getDateInstance(DateFormat.SHORT));

			holder.name.setText(item.name);
			holder.serial.setText(item.serial);
			// The missing-serial warning is shown only for a positive id. The else branch resets
			// the text to black because a recycled row may still be red.
			if (StringUtilis.strIsEmptyOrWhiteSpace(item.serial) && item.ID > 0) {
				holder.serial.setText("Serial # Missing");
				holder.serial.setTextColor(Color.parseColor("#FF0000"));
			} else {
				holder.serial.setTextColor(Color.parseColor("#000000"));
			}
			holder.status.setText(item.status);
			holder.substatus.setText(item.substatus);
			holder.installed.setText(item.installed);

			// Indent width is level times LEVEL_WIDTH; for example, level 2 gives 16dp, and level
			// 0 gives zero width with the divider hidden.
			holder.ll_level.setLayoutParams(new LinearLayout.LayoutParams(item.eqItem.getRowLevel() * LEVEL_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.ll_eq_level_divider.setVisibility(item.eqItem.getRowLevel() > 0 ? View.VISIBLE : View.GONE);

			// The plain background is set first so that a recycled row does not keep the highlight
			// from another item.
			holder.ll_item.setBackgroundResource(R.drawable.list_bg_nb);
			if (item.eqItem.getOSEquipID() == currentSelectedId)
				holder.ll_item.setBackgroundResource(R.drawable.list_bg_pinky_nb);

			holder.ll_header.setVisibility(View.GONE);

			return row;
		}
	}

}
