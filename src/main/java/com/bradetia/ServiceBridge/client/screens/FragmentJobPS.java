/*
 * Drives the Android screen for adding or editing one job line built from a service, product or
 * kit. onCreate creates a JobPSPresenter and sets a flag, and the first onResume after that runs
 * the presenter's restore and refresh. The IJobPSView callbacks (setService, setProduct, setKit,
 * setItemType, setCFList, setJobLineCF, setKBItems) fill the form, and getters such as
 * getQuantity, getPrice, getDescription, getTaxCodeId and the equipment getters hand the entered
 * values back. The equipment fields start from the presenter's existing line and change in
 * onSelected. The equipment list is loaded on a database thread and bound to the spinner on the
 * main thread.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.iview.IJobPSView;
import com.bradetia.IServiceBridge.presenter.JobPSPresenter;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.ServiceBridge.EquipmentViewListItem;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.lineitem.LineItemFragment;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.widget.SBSpinner.SBSpinner;
import com.bradetia.sb.ui.widget.SBSpinner.SBSpinnerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FragmentJobPS extends BaseFragment implements IJobPSView, IAView,
		IAView.IActionButtonOwner, SpinnerSelector.ISpinnerUser {
	/**
	 * Set by setItemType when the item type is 3; while true, toogleViews hides the custom-fields
	 * tab and sends any request for TAB_CF to the general tab.
	 */
	boolean forKit = false;
	EditText etQuantityTop;
	EditText etPrice;
	TextView tv_disabledP;
	EditText etDesc;
	Button btSubmit;
	Button bt_cancel;
	View _quantityPlus;
	View _quantityMinus;

	LinearLayout ll_job_ps_price;
	LinearLayout ll_job_ps_part_of_equipment;
	LinearLayout ll_job_ps_desc;
	LinearLayout ll_job_equipment;
	ScrollView sv_cf;

	ToggleButton tb_general;
	ToggleButton tb_kb;
	ToggleButton tb_cf;

	GlobalController GC;

	TextView tvName;

	LayoutInflater theInflater;
	ViewGroup theContainer;
	View thisFragmentView;

	/**
	 * Replaced as a whole by setCFList and handed to the custom fields form in setJobLineCF, so
	 * setCFList has to run first or the form shows the previous (or empty) list.
	 */
	Vector CFList = new Vector();
	JobLine currentItem;

	JobPSPresenter presenter;

	ScrollView sv_general;
	ListView kblist;
	KBListViewAdapter adapter;
	ProgressDialog dlg;

	CustomFieldsForm cFieldsForm = null;

	/**
	 * Raised in initializePresenter and cleared in onResume, so restore and refresh run only on
	 * the first resume after the presenter is created.
	 */
	boolean _presenterNeedsRefresh;

	Button bt_job_part_of_equipment;
	Spinner sp_job_part_of_equipment;
	SpinnerSelector equipmentSelector;
	/**
	 * Stays null until the first equipment load in initEquipmentSelector finishes on the database
	 * thread; onSelected searches it to fill the manufacturer, model and serial fields.
	 */
	private Vector<EquipmentItem> localEquipmentCache = null;
	/**
	 * 0 means no equipment: the "<None>" spinner entry carries id 0, and onSelected clears the
	 * three text fields for it.
	 */
	long _OSEquipmentId = 0;
	String _OSEquipmentSerialNumber = "";
	String _OSEquipmentModelNumber = "";
	String _OSEquipmentManufacturer = "";

	LinearLayout ll_tabs;

	/**
	 * Tab ids passed to toogleViews; a value below 1, or a tab that is switched off, falls back to
	 * TAB_GENERAL.
	 */
	static final int TAB_GENERAL = 1;
	static final int TAB_KB = 2;
	static final int TAB_CF = 3;

	Spinner sp_tax;
	View ll_tax_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GC = AppGlobal.getInstance().GC;
		adapter = new KBListViewAdapter(getActivity(), false);
		// The options menu is used only outside TM mode; in TM mode onResume puts the save action
		// on the detail bar instead.
		setHasOptionsMenu(!GC.TM());

		// Built once and made non-cancelable so the user cannot dismiss it while a save runs;
		// showPSSaveProgress and hidePSSaveProgress show and dismiss it.
		dlg = new ProgressDialog(getActivity());
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage(getString(R.string.str_wait_saving));
		dlg.setIndeterminate(true);
		dlg.setCancelable(false);

		// The presenter exists before any view does; its data load waits for onResume through
		// _presenterNeedsRefresh.
		initializePresenter();
	}

	protected View findViewById(int id) {
		// Works only after onCreateView has set thisFragmentView; calling it earlier throws a
		// NullPointerException.
		return thisFragmentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		theInflater = inflater;
		theContainer = container;

		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		thisFragmentView = theInflater.inflate(R.layout.job_ps, theContainer,
				false);
		if (thisFragmentView == null) {
			// no view: close the parent activity
			if (getActivity() != null) {
				getActivity().finish();
			}
			return null;
		}
		initAndSetUI();
		return thisFragmentView;
	}

	@Override
	public void initAndSetUI() {
		sp_job_part_of_equipment = (Spinner) findViewById(R.id.sp_job_part_of_equipment);
		bt_job_part_of_equipment = (Button) findViewById(R.id.bt_job_part_of_equipment);
		// The button only shows a label and forwards its click to the spinner, so the spinner's
		// dropdown opens from the button.
		bt_job_part_of_equipment.setText(Html.fromHtml("<b>Part of:</b>"));
		bt_job_part_of_equipment
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sp_job_part_of_equipment.performClick();
					}
				});

		tvName = (TextView) findViewById(R.id.tv_job_ps_name);
		etDesc = (EditText) findViewById(R.id.et_job_ps_desc);
		btSubmit = (Button) findViewById(R.id.bt_job_ps_submit);
		btSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled after a submit to block a second tap; the OK handlers of
				// the no-quantity, no-price and kit dialogs enable it again.
				if (presenter.checkCanSubmit()) {
					presenter.onSubmit();
					btSubmit.setEnabled(false);
				}
			}
		});

		bt_cancel = (Button) findViewById(R.id.bt_job_ps_submit_not);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSelf();
			}
		});

		tv_disabledP = (TextView) findViewById(R.id.tv_job_ps_price_dis);
		etPrice = (EditText) findViewById(R.id.et_job_ps_price);
		// Both the price and the quantity fields get the shared numeric input filter from
		// LineItemFragment.
		LineItemFragment.addNumberInputFilter(etPrice);

		etQuantityTop = (EditText) findViewById(R.id.et_job_ps_quantity_top);
		LineItemFragment.addNumberInputFilter(etQuantityTop);
		_quantityMinus = findViewById(R.id.job_ps_quantity_minus);
		_quantityMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delegate allows a step down only while the current value is above 0. A null
				// result leaves the text as it is, and any exception is swallowed, so text that
				// cannot be parsed simply stays in the field.
				try {
					String res = LineItemFragment.alterQuantity(
							etQuantityTop.getText().toString(),
							new LineItemFragment.AlterQuantityDelegate() {
								@Override
								public int alter(int value) {
									return value - 1;
								}

								@Override
								public boolean beforeAlterCheck(int value) {
									return value > 0;
								}
							});
					if (res != null) {
						etQuantityTop.setText(res);
						// Moves the cursor to the end so further typing appends to the new value.
						etQuantityTop.setSelection(res.length());
					}
				} catch (Exception ex) {
					// empty
				}
			}
		});
		_quantityPlus = findViewById(R.id.job_ps_quantity_plus);
		_quantityPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String res = LineItemFragment.alterQuantity(
							etQuantityTop.getText().toString(),
							new LineItemFragment.AlterQuantityDelegate() {
								@Override
								public int alter(int value) {
									return value + 1;
								}

								@Override
								public boolean beforeAlterCheck(int value) {
									// A step up is allowed only while the value is below 999999,
									// the cap for the plus button.
									return value < 999999;
								}
							});
					if (res != null) {
						etQuantityTop.setText(res);
						etQuantityTop.setSelection(res.length());
					}
				} catch (Exception ex) {
					// empty
				}
			}
		});

		// The read-only price label starts hidden; setPriceQuantityEditable later chooses between
		// it and the editable price field.
		tv_disabledP.setVisibility(View.GONE);
		ll_job_ps_price = (LinearLayout) findViewById(R.id.ll_job_ps_price);
		ll_job_ps_desc = (LinearLayout) findViewById(R.id.ll_job_ps_description);
		ll_job_ps_part_of_equipment = (LinearLayout) findViewById(R.id.ll_job_ps_part_of_equipment);
		ll_job_equipment = (LinearLayout) findViewById(R.id.ll_job_ps_equipment);
		ll_job_equipment
				.setVisibility(GC.EquipmentEnabled() ? View.VISIBLE : View.GONE);
		bt_equipment = (Button) findViewById(R.id.bt_job_equipment);
		bt_equipment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onAddEquipment();
			}
		});

		sv_general = (ScrollView) findViewById(R.id.sv_job_ps);
		ll_tabs = (LinearLayout) findViewById(R.id.ll_job_ps_tabs);
		sv_cf = (ScrollView) findViewById(R.id.sv_job_ps_cf);

		kblist = (ListView) findViewById(R.id.lv_job_ps_kb_list);
		// Binds the knowledge-base adapter to its list once; later setKBItems calls only refresh
		// its contents.
		adapter.adoptListView(kblist);

		tb_general = (ToggleButton) findViewById(R.id.tb_ps_general);
		tb_general.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toogleViews(TAB_GENERAL, true);
			}
		});
		tb_kb = (ToggleButton) findViewById(R.id.tb_ps_kb);
		tb_kb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toogleViews(TAB_KB, true);
			}
		});
		tb_cf = (ToggleButton) findViewById(R.id.tb_ps_cf);
		tb_cf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toogleViews(TAB_CF, true);
			}
		});
		// Called with animation false, so the tab strip is always hidden at first; only later
		// calls with true can show it.
		toogleViews(TAB_GENERAL, false);

		sp_tax = (Spinner) findViewById(R.id.job_ps_tax_spinner);
		ll_tax_layout = findViewById(R.id.job_ps_tax_layout);

		// Resets the fields to their default values until the presenter supplies an item.
		resetUI();
	}

	/**
	 * Visibility of views : 1 - TAB_GENERAL 2 - TAB_KB 3 - TAB_CF
	 */
	private void toogleViews(int i, boolean animation) {

		// Despite its name, the animation flag decides whether the tab strip may appear at all;
		// the strip is shown only when it is true and the knowledge base or job-line custom fields
		// are enabled.
		boolean visib_tab = animation && (GC.KnowledgeBaseEnabled() || GC
				.AllowJobLinesCustomFields());
		if (visib_tab) {
			if (ll_tabs.getVisibility() != View.VISIBLE) {
				ll_tabs.setVisibility(View.VISIBLE);
			}
		} else {
			if (ll_tabs.getVisibility() != View.GONE)
				ll_tabs.setVisibility(View.GONE);
		}
		tb_kb.setVisibility(GC.KnowledgeBaseEnabled() ? View.VISIBLE : View.GONE);
		// The custom-fields tab button is also hidden for kits, matching the fallback below that
		// sends TAB_CF to the general tab.
		tb_cf.setVisibility(GC.AllowJobLinesCustomFields() && !forKit ? View.VISIBLE : View.GONE);

		// Normalizes the requested tab. For example, a request for 3 while forKit is true becomes
		// 1, and a request for 2 with the knowledge base off also becomes 1.
		if(i < 1 ){
			i = 1;
		}

		if(i ==2 && !GC.KnowledgeBaseEnabled()){
			i = 1;
		}

		if(i ==3 && (!GC.AllowJobLinesCustomFields()||forKit)){
			i = 1;
		}

		// Exactly one of the three panels ends up visible; each setter runs only when the
		// visibility actually changes.
		switch (i) {
		case TAB_CF:
			if (sv_general.getVisibility() != View.GONE)
				sv_general.setVisibility(View.GONE);
			if (kblist.getVisibility() != View.GONE)
				kblist.setVisibility(View.GONE);
			if (sv_cf.getVisibility() != View.VISIBLE)
				sv_cf.setVisibility(View.VISIBLE);
			break;
		case TAB_KB:
			if (sv_general.getVisibility() != View.GONE)
				sv_general.setVisibility(View.GONE);
			if (kblist.getVisibility() != View.VISIBLE)
				kblist.setVisibility(View.VISIBLE);
			if (sv_cf.getVisibility() != View.GONE)
				sv_cf.setVisibility(View.GONE);
			break;
		case TAB_GENERAL:
			if (sv_general.getVisibility() != View.VISIBLE)
				sv_general.setVisibility(View.VISIBLE);
			if (kblist.getVisibility() != View.GONE)
				kblist.setVisibility(View.GONE);
			if (sv_cf.getVisibility() != View.GONE)
				sv_cf.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		tb_general.setChecked(i == TAB_GENERAL);
		tb_kb.setChecked(i == TAB_KB);
		tb_cf.setChecked(i == TAB_CF);
		// The knowledge-base tab has no text input, so the soft keyboard is closed when it opens.
		if (i == TAB_KB) {
			hideKeyboard();
		}

	}

	@Override
	public void resetUI() {
		tvName.setText("");
		// Defaults are a quantity of 1 and a price of 0.00; the read-only price label copies the
		// price field so both show the same text.
		etQuantityTop.setText("1");
		etPrice.setText("0.00");
		tv_disabledP.setText(etPrice.getText());
		etDesc.setText("");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_presenterNeedsRefresh) {
			_presenterNeedsRefresh = false;
			// Restores saved state first, then refreshes, so the refresh works on the restored
			// data.
			presenter.onRestoreState();
			presenter.onRefresh();
		}
		AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_INSERT_PSK);
		// In TM mode the fragment's own buttons are hidden and the detail bar's Save action
		// submits after checkCanSubmit; unlike btSubmit, this path does not disable anything after
		// submitting.
		if (GC.TM()) {
			btSubmit.setVisibility(View.GONE);
			bt_cancel.setVisibility(View.GONE);

			AppGlobal.getInstance().setDetailBarAction("Save",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (presenter.checkCanSubmit()) {
								presenter.onSubmit();
							}
						}
					}, "JobPS.onResume");
		}
	}

	@Override
	public void onPause() {
		hideKeyboard();
		super.onPause();
		// State is saved on every pause, but it is restored on resume only when the presenter has
		// just been created.
		presenter.onSaveState();
	}

	@Override
	public void showTaxMustBeSelected() {
		// A simple dialog with one OK button and no further action; the decision to show it lies
		// outside this class.
		new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setTitle("Item could not be saved")
				.setMessage("Item must have a tax selected")
				.setPositiveButton("OK", null).show();
	}

	@Override
	public void initializePresenter() {
		presenter = new JobPSPresenter(this, AppGlobal.getInstance().GC);

		_presenterNeedsRefresh = true;
	}

	@Override
	public Double getQuantity() {
		// Returns null when the text is not a number, for example "" or "abc"; "2.5" gives 2.5.
		Double quantity = null;
		try {
			quantity = Double.parseDouble(etQuantityTop.getText().toString());
		} catch (NumberFormatException ex) {
			// nothing to do
		}
		return quantity;
	}

	@Override
	public Double getPrice() {
		// Same parsing as getQuantity; setKit clears the price field, so for kits this returns
		// null unless the user types a price.
		Double price = null;
		try {
			price = Double.parseDouble(etPrice.getText().toString());
		} catch (NumberFormatException ex) {
			// nothing to do
		}
		return price;
	}

	@Override
	public void setService(Service service) {
		// A null service only resets the form and leaves the equipment, tax and tab state
		// untouched.
		if (service == null) {
			resetUI();
			return;
		}
		toogleViews(TAB_GENERAL, true);
		adapter.SetGrouped(false);
		String fullNamePart1 = "";
		String serialNum = service.getSerialNumber();
		if (serialNum != null && serialNum.trim().length() > 0) {
			// A serial number is shown in bold in front of the name: serial "A1" and name "Filter"
			// give "<b>A1</b> - Filter"; a blank or whitespace-only serial gives just the name.
			fullNamePart1 = "<b>" + serialNum + "</b> - ";
		}
		String fullName = fullNamePart1 + service.getItemName();
		tvName.setText(Html.fromHtml(fullName));
		etQuantityTop.setText(CFUtils.Dbl2Str(service._qty));
		String formatedPrice = WSParam.FORMAT_DOUBLE.format(service.getPrice());
		etPrice.setText(formatedPrice);
		tv_disabledP.setText(etPrice.getText());
		etDesc.setText(service.getItemDescription());
		etDesc.setEnabled(true);

		ll_job_ps_desc.setVisibility(View.VISIBLE);

		// The job supplies the location, customer and job ids for the equipment list and its tax
		// calculation type for the tax row.
		Job job = GC.findJob(presenter.jobID);
		JobLine line = presenter.line;
		// When an existing line is being edited, its equipment and tax code take priority over the
		// catalog item's tax code. If the line's equipment id is 0, the button keeps its current
		// text.
		if (line != null) {
			_OSEquipmentId = line.getOSEquipmentId();
			_OSEquipmentManufacturer = line.getOSEquipmentManufacturer();
			_OSEquipmentModelNumber = line.getOSEquipmentModelNumber();
			_OSEquipmentSerialNumber = line.getOSEquipmentSerialNumber();

			if (_OSEquipmentId != 0) {
				bt_job_part_of_equipment.setText(Html
						.fromHtml("<b>Part of:</b> " + _OSEquipmentManufacturer
								+ " " + _OSEquipmentModelNumber + " ("
								+ _OSEquipmentSerialNumber + ")"));
			}
			setupTaxSpinner(line.getTaxCodeId());
		} else {

			setupTaxSpinner(service.getTaxCodeId());
		}

		// Starts the asynchronous equipment load; the spinner is filled later on the main thread.
		initEquipmentSelector(job.getLocationId(), job.getCustomerID(),
				job.getJobID());

		DeviceSettingService dss = CoreApplication.get()
				.requestService(DeviceSettingService.class);
		// tax can be chosen only for tax model 1 and jobs whose tax calculation type is not 2
		boolean isAllowAddTax = dss.getTaxModelType() == 1
				&& job.getTaxCalculationType() != 2;
		if (isAllowAddTax) {
			ll_tax_layout.setVisibility(View.VISIBLE);
		} else {
			ll_tax_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void setProduct(Product product) {
		// Mirrors setService for a product: the same name format, the same existing-line priority,
		// the same equipment load and the same tax visibility rule.
		if (product == null) {
			resetUI();
			return;
		}
		toogleViews(TAB_GENERAL, true);
		adapter.SetGrouped(false);
		String fullNamePart1 = "";
		String serialNum = product.getSerialNumber();
		if (serialNum != null && serialNum.trim().length() > 0) {
			fullNamePart1 = "<b>" + serialNum + "</b> - ";
		}
		String fullName = fullNamePart1 + product.getItemName();
		tvName.setText(Html.fromHtml(fullName));
		etQuantityTop.setText(CFUtils.Dbl2Str(product._qty));
		String formatedPrice = WSParam.FORMAT_DOUBLE.format(product.getPrice());
		etPrice.setText(formatedPrice);
		tv_disabledP.setText(etPrice.getText());
		etDesc.setText(product.getItemDescription());
		etDesc.setEnabled(true);

		ll_job_ps_desc.setVisibility(View.VISIBLE);

		// The job supplies the location, customer and job ids for the equipment list and its tax
		// calculation type for the tax row.
		Job job = GC.findJob(presenter.jobID);
		JobLine line = presenter.line;

		if (line != null) {
			_OSEquipmentId = line.getOSEquipmentId();
			_OSEquipmentManufacturer = line.getOSEquipmentManufacturer();
			_OSEquipmentModelNumber = line.getOSEquipmentModelNumber();
			_OSEquipmentSerialNumber = line.getOSEquipmentSerialNumber();

			if (_OSEquipmentId != 0) {
				bt_job_part_of_equipment.setText(Html
						.fromHtml("<b>Part of:</b> " + _OSEquipmentManufacturer
								+ " " + _OSEquipmentModelNumber + " ("
								+ _OSEquipmentSerialNumber + ")"));
			}

			setupTaxSpinner(line.getTaxCodeId());
		} else {

			setupTaxSpinner(product.getTaxCodeId());
		}

		// Starts the asynchronous equipment load; the spinner is filled later on the main thread.
		initEquipmentSelector(job.getLocationId(), job.getCustomerID(),
				job.getJobID());

		DeviceSettingService dss = CoreApplication.get()
				.requestService(DeviceSettingService.class);
		// tax can be chosen only for tax model 1 and jobs whose tax calculation type is not 2
		boolean isAllowAddTax = dss.getTaxModelType() == 1
				&& job.getTaxCalculationType() != 2;
		if (isAllowAddTax) {
			ll_tax_layout.setVisibility(View.VISIBLE);
		} else {
			ll_tax_layout.setVisibility(View.GONE);
		}
	}

	private void setupTaxSpinner(long selectedId) {

		// Builds one spinner entry per cached tax code, titled "name - rate%" from
		// StringHelper.formatReal; inactive codes are marked hidden instead of being left out, so
		// a line that already uses one can still show it as selected.
		List<SBSpinnerItem> taxCodes = new ArrayList<>();
		for (TaxCode taxCode : (List<TaxCode>) GC.get_TaxCodeCash()) {
			SBSpinnerItem item = new SBSpinnerItem();
			item._id = taxCode.getTaxCodeId();
			item._title = taxCode.getTaxCodeName() + " - "
					+ StringHelper.formatReal(taxCode.getTaxRate()) + "%";
			item._isHidden = !taxCode.isActive();
			taxCodes.add(item);
		}
		// A new SBSpinner wraps sp_tax on each call; its third argument is true only when no tax
		// code id (0) is preselected.
		SBSpinner taxSpinner = new SBSpinner(sp_tax, getActivity()
				.getLayoutInflater(), selectedId == 0);
		taxSpinner.setItems(taxCodes);
		taxSpinner.setSelectedItem(selectedId);
	}

	@Override
	public void setKit(Kit kit) {
		// A kit groups the knowledge-base list, leaves the price empty, hides the tax row and does
		// not load equipment, unlike services and products.
		if (kit == null) {
			resetUI();
			return;
		}
		toogleViews(TAB_GENERAL, true);
		adapter.SetGrouped(true);
		String fullNamePart1 = "";
		String serialNum = kit.getKitNumber();
		if (serialNum != null && serialNum.trim().length() > 0) {
			fullNamePart1 = "<b>" + serialNum + "</b> - ";
		}
		String fullName = fullNamePart1 + kit.getKitName();
		tvName.setText(Html.fromHtml(fullName));
		etQuantityTop.setText(CFUtils.Dbl2Str(kit._qty));
		etPrice.setText("");

		tv_disabledP.setText(etPrice.getText());
		etDesc.setText(kit.getKitDescription());
		etDesc.setEnabled(true);

		ll_job_ps_desc.setVisibility(View.VISIBLE);
		ll_tax_layout.setVisibility(View.GONE);
	}

	@Override
	public void setPriceQuantityEditable(boolean priceEdiatble,
			boolean quantityEdiatble, boolean priceSectionVisibility,
			boolean descEditable) {
		// An editable price shows the EditText; otherwise the read-only label shows the same text.
		// The whole price row can also be hidden on its own.
		etPrice.setVisibility(priceEdiatble ? View.VISIBLE : View.GONE);
		tv_disabledP.setVisibility(priceEdiatble ? View.GONE : View.VISIBLE);

		ll_job_ps_price.setVisibility(priceSectionVisibility ? View.VISIBLE
				: View.GONE);

		// The quantity field and both step buttons are turned on and off together.
		etQuantityTop.setEnabled(quantityEdiatble);
		_quantityMinus.setEnabled(quantityEdiatble);
		_quantityPlus.setEnabled(quantityEdiatble);

		etDesc.setEnabled(descEditable);
	}

	@Override
	public String getDescription() {

		return etDesc.getText().toString();
	}

	@Override
	public void setItemType(int itemType, boolean isEditCase) {

		// Sets both the on-screen button and the detail bar action title, so either save path
		// shows "Add" for a new line and "Save" for an edit.
		if (!isEditCase) {
			btSubmit.setText("  Add  ");
			AppGlobal.getInstance().setDetailBarActionTitle("Add");
		} else {
			btSubmit.setText(" Save ");
			AppGlobal.getInstance().setDetailBarActionTitle("Save");
		}
		// The add-equipment row appears only for item type 1, the "part of" row for types 1 and 2,
		// and neither appears when JobPresenter.FromNewJobCame reports true.
		ll_job_equipment
				.setVisibility(GC.EquipmentEnabled()
						&& itemType == 1
						&& !JobPresenter.FromNewJobCame(GC) ? View.VISIBLE
						: View.GONE);
		ll_job_ps_part_of_equipment
				.setVisibility(GC.EquipmentEnabled()
						&& (itemType == 1 || itemType == 2)
						&& !JobPresenter.FromNewJobCame(GC) ? View.VISIBLE
						: View.GONE);

		// item type 3 is a kit
		forKit = itemType == 3;

		 // Runs the tab logic again so the custom-fields tab reflects the new forKit value.
		 toogleViews(TAB_GENERAL,true);
	}

	@Override
	public void closeSelf() {
		hideKeyboard();

		// In TM mode the app returns to a detail view; otherwise the hosting activity is finished,
		// if there still is one.
		if (GC.TM()) {
			AppGlobal.getInstance().backToSomeDetailView();
		} else {
			if (getActivity() == null)
				return;
			getActivity().finish();
		}
	}

	@Override
	public void notifySaved() {
		hideKeyboard();
	}

	private void hideKeyboard() {

		if (getActivity() == null)
			return;
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etPrice.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(etDesc.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(etQuantityTop.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void hideProgress() {
	}

	@Override
	public void showProgress() {
	}

	@Override
	public void showNoQuantityMessage() {
		// Returns without a dialog when the fragment is detached. OK enables submit again and
		// opens the keyboard on the quantity field so it can be corrected.
		if (getActivity() == null)
			return;
		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
				.create();
		dialog.setMessage(getString(R.string.str_no_quantity));
		dialog.setButton(getString(R.string.dlg_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						btSubmit.setEnabled(true);

						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etQuantityTop, 0);
					}
				});
		dialog.show();
	}

	@Override
	public void showNoPriceMessage() {
		// Same flow as the no-quantity dialog, but the keyboard opens on the price field.
		if (getActivity() == null)
			return;

		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
				.create();
		dialog.setMessage(getString(R.string.str_no_price));
		dialog.setButton(getString(R.string.dlg_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						btSubmit.setEnabled(true);

						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etPrice, 0);
					}
				});
		dialog.show();
	}

	@Override
	public void showPSSaveProgress() {
		// Shows the non-cancelable dialog built in onCreate; it stays on screen until
		// hidePSSaveProgress dismisses it.
		if (dlg != null)
			dlg.show();

	}

	@Override
	public void hidePSSaveProgress() {
		if (dlg != null)
			dlg.dismiss();

	}

	@Override
	public void showKitCannotBeAdded() {
		// OK here only enables submit again, with no keyboard, since a kit offers no field to
		// correct.
		if (getActivity() == null)
			return;

		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
				.create();
		dialog.setTitle("Cannot add bundle");
		dialog.setMessage(getString(R.string.str_kit_cannot_be_added));
		dialog.setButton(getString(R.string.dlg_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						btSubmit.setEnabled(true);
					}
				});
		dialog.show();
	}

	@Override
	public void setKBItems(Vector items) {
		// The adapter gets a clone of the caller's vector, or a new empty vector when
		// OtherUtils.vempty reports nothing, so it never holds the caller's instance.
		Vector result = new Vector<>();
		if (!OtherUtils.vempty(items)) {
			result = (Vector) items.clone();
		}
		adapter.refreshList(result);
	}

	@Override
	public void setCFList(Vector cfs) {
		// Copies the elements into a new Vector, so later changes to the caller's vector do not
		// reach the form.
		CFList = new Vector();
		for (int i = 0; i < cfs.size(); i++) {
			CFList.add(cfs.elementAt(i));
		}
	}

	@Override
	public void setJobLineCF(JobLine item) {
		// A null line clears any existing form, logs the call and keeps the previous currentItem.
		if (item == null) {
			if (cFieldsForm != null) {
				cFieldsForm.clearForm();
			}
			SysLog.print("setJobLineCF. item==null. return");
			return;
		}
		currentItem = item;
		LinearLayout formContainer = (LinearLayout) findViewById(R.id.ll_custom_fields_container);

		// The form is created once with the presenter and the inflater and then reused; each call
		// passes it the current CFList.
		if (cFieldsForm == null) {
			cFieldsForm = new CustomFieldsForm(presenter, formContainer,
					theInflater, getActivity());
		}
		cFieldsForm.setCFList(CFList);

		// line type 1: product, 0: service
		if (item.getLineType() == 1) {
			cFieldsForm
					.setNoItemsMessage(getString(R.string.job_line_custom_fields_fragment_no_product_items_text));
		}
		// Line types other than 0 and 1 keep whatever no-items message was set before.
		if (item.getLineType() == 0) {
			cFieldsForm
					.setNoItemsMessage(getString(R.string.job_line_custom_fields_fragment_no_service_items_text));
		}

		cFieldsForm.displayCustomFields(currentItem, true);
		ScrollView scrollView = (ScrollView) findViewById(R.id.sv_job_ps_cf);
		scrollView.post(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * The add-equipment button; its click calls presenter.onAddEquipment.
	 */
	Button bt_equipment;

	private void initEquipmentSelector(final long locationId,
			final long customerId, final long jobId) {

		// The filtering runs on the database thread: PBT backends filter by job, others by
		// customer and location. The result is kept in localEquipmentCache and then read on the
		// main thread.
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				if (GC.IsBackendPBT()) {
					GC.filterEquipmentItems(jobId);
				} else {
					GC.filterEquipmentItems(customerId, locationId);
				}
				localEquipmentCache = GC.EquipmentItemsCurrentCache;

				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						Vector<EquipmentViewListItem> equipmentItems = new Vector<>();

						Vector<SpinnerSelector.SpinnerDataSource> data = new Vector<>();

						// "<None>" with id 0 always comes first, so position 0 clears the
						// equipment link through onSelected.
						data.add(new SpinnerSelector.SpinnerDataSource(0L, "<None>"));
						EquipmentViewListItem none = new EquipmentViewListItem();
						none.eqItem = new EquipmentItem(true);
						equipmentItems.addElement(none);

						for (EquipmentItem item : localEquipmentCache) {
							// Only items with status 1 are offered; each title is indented by
							// CFUtils.padLeft according to the item's row level.
							if (item.getStatusID() == 1) {

								data.add(new SpinnerSelector.SpinnerDataSource(
										item.getOSEquipID(), CFUtils.padLeft(
												item.toStringWithSerial(),
												item.getRowLevel())));
								EquipmentViewListItem newItem = new EquipmentViewListItem();
								newItem.eqItem = item;
								equipmentItems.addElement(newItem);
							}
						}

						// The selector is created on the first load and reinitialized on later
						// loads, and compile then preselects _OSEquipmentId.
						if (equipmentSelector == null) {
							equipmentSelector = new SpinnerSelector(
									sp_job_part_of_equipment, data,
									FragmentJobPS.this,
									0, "Part of");
							equipmentSelector.setSpecialItemLayout(
									1,
									equipmentItems);
						} else {
							equipmentSelector.reinit(sp_job_part_of_equipment,
									data, FragmentJobPS.this,
									0);
						}
						equipmentSelector.compile(_OSEquipmentId,
								equipmentItems);
					}
				});
			}
		});
	}

	@Override
	public void onSelected(long id, String selectedValue, int position) {
		// The id is stored before the lookup, so a nonzero id that is not found in the cache keeps
		// the previous manufacturer, model and serial text.
		_OSEquipmentId = id;
		if (id == 0) {
			// "NONE" selected
			_OSEquipmentManufacturer = "";
			_OSEquipmentModelNumber = "";
			_OSEquipmentSerialNumber = "";
			bt_job_part_of_equipment
					.setText(Html.fromHtml("<b>Part of:</b>"));
			return;
		}
		EquipmentItem eq;

		for (Iterator iterator = localEquipmentCache.iterator(); iterator
				.hasNext();) {
			eq = (EquipmentItem) iterator.next();
			// Matches on GetId, then copies the item's manufacturer, model and serial number and
			// shows its serial-labelled name on the button.
			if (eq.GetId() == id) {
				_OSEquipmentManufacturer = eq.getManufac();
				_OSEquipmentModelNumber = eq.getModelNo();
				_OSEquipmentSerialNumber = eq.getSerialNumber();
				bt_job_part_of_equipment
						.setText(Html.fromHtml("<b>Part of:</b> "
								+ eq.toStringWithSerial()));
				break;
			}
		}
	}

	@Override
	public long getOSEquipmentId() {
		return _OSEquipmentId;
	}

	@Override
	public String getOSEquipmentModelNumber() {
		return _OSEquipmentModelNumber;
	}

	@Override
	public String getOSEquipmentSerialNumber() {
		return _OSEquipmentSerialNumber;
	}

	@Override
	public String getOSEquipmentManufacturer() {
		return _OSEquipmentManufacturer;
	}

	@Override
	public boolean onCancel() {
		// nothing
		return false;
	}

	@Override
	public boolean canShowActionButtonDetail() {
		return true;
	}

	@Override
	public boolean canShowActionButtonList() {
		return false;
	}

	@Override
	public long getTaxCodeId() {
		return sp_tax.getSelectedItemId();
	}

}
