/*
 * Shows a kit instance: its name, an editable quantity and description, optional submit and cancel
 * buttons, and, in global tax mode, one row for each kit product or service that has no tax code
 * so that a code can be picked. retrieveDataRunnable loads the kit or saved instance, the tax
 * codes and the equipment item into fields that onContentViewCreated then reads, so that order is
 * required. Host code reads the edits back through getQuantity, getDescription and
 * getKitLinkIdToTaxMap, and gets button clicks through the listener.
 */
package com.bradetia.ServiceBridge.lineitem;

import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleKitInstance;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class KitInstanceFragment extends StateFragment {

    /**
     * Argument keys: a kit id builds a new instance from the kit, an entity id loads a saved
     * instance, and the equipment item id is used for the tax section.
     */
    public static final String ARG_KIT_ID = "package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_KIT_ID";
    public static final String ARG_KIT_INSTANCE_ENTITY_ID = "package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_KIT_INSTANCE_ENTITY_ID";
    public static final String ARG_SHOW_EDIT_BUTTONS = "package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_SHOW_EDIT_BUTTONS";
    public static final String ARG_EQUIPMENT_ITEM_ID = "package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_EQUIPMENT_ITEM_ID";


    /**
     * Zero value that getQuantity returns both for text that cannot be parsed and for a quantity
     * equal to zero.
     */
    public static final BigDecimal INVALID_QUANTITY = new BigDecimal("0");

    private boolean _showEditButtons;
    /**
     * True only when the fragment is created without saved state; it controls the one-time filling
     * of the edit fields.
     */
    private boolean _initialStart;
    /**
     * Set in retrieveDataRunnable when the device tax model is global; the tax section is built
     * only when this is true.
     */
    private boolean _isGlobalTaxMode;
    private KitInstanceFragmentListener _listener;

    private ServiceScheduleKitInstance _kitInstance;
    /**
     * Tax codes from the global cache, keyed by tax code id; these are the choices offered in
     * showTaxPopup.
     */
    private Map<Long, TaxCode> _taxMap = new HashMap<>();
    /**
     * Maps the kit link id of each kit item without a tax code to the chosen tax code; a null
     * value means nothing has been picked yet.
     */
    private Map<Long, TaxCode> _kitLinkToTaxCodeMap = new HashMap<>();

    private EditText _quantityEdit;
    private EditText _descriptionEdit;

    private long _kitId;
    private long _kitInstanceId;
    private long _equipmentItemId;

    private Kit _kit;
    private EquipmentItem _equipmentItem;

    View _quantityMinus;
    View _quantityPlus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is present only when the fragment is re-created; in that case the edit
        // fields keep their restored text instead of being reset from the kit instance.
        if (savedInstanceState == null) {
            _initialStart = true;
        }

        Bundle args = getArguments();

        if (args != null) {
            // Missing arguments fall back to 0 and false, so neither lookup runs and the edit
            // buttons stay hidden.
            _kitId = args.getLong(KitInstanceFragment.ARG_KIT_ID, 0);
            _kitInstanceId = args.getLong(KitInstanceFragment.ARG_KIT_INSTANCE_ENTITY_ID, 0);
            _showEditButtons = args.getBoolean(ARG_SHOW_EDIT_BUTTONS);
            _equipmentItemId = args.getLong(ARG_EQUIPMENT_ITEM_ID);
        }
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // 0 means no kit was given.
                if (_kitId != 0) {
                    _kit = GC.getDBHelper().dbService().getEntityDB(Kit.getSelectSQL(_kitId), Kit.class);
                    _kitInstance = ServiceScheduleKitInstance.fromKit(_kit);
                }

                // Runs after the kit branch, so when both ids are set the saved instance replaces
                // the one built from the kit, while _kit stays loaded for the tax section.
                if (_kitInstanceId != 0) {
                    _kitInstance = GC.getDBHelper().dbService()
                            .getEntityDB(ServiceScheduleKitInstance.getSelectByEntityId(_kitInstanceId), ServiceScheduleKitInstance.class);
                }

                DeviceSettingService service = CoreApplication.get().requestService(DeviceSettingService.class);

                if (service.getTaxModelType() == DeviceSettingService.GLOBAL) {
                    _isGlobalTaxMode = true;

                    // Cleared so that a rerun rebuilds the map only from the current cache.
                    _taxMap.clear();

                    Vector<TaxCode> taxCodes = AppGlobal.getInstance().GC.get_TaxCodeCash();
                    TaxCode code;

                    for (int i = 0; i < taxCodes.size(); i++) {
                        code = taxCodes.get(i);
                        _taxMap.put(code.getTaxCodeId(), code);
                    }

                    // Needed only in global mode, where onContentViewCreated reads the tax
                    // calculation type from its service schedule.
                    _equipmentItem = GC.getDBHelper().dbService().getEntityDB(
                            EquipmentItem.getSelectByIdSQL(_equipmentItemId), EquipmentItem.class);
                }
            }
        };
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_kit_instance, container, false);
    }

    @Override
    public void onContentViewCreated(View contentView) {
        super.onContentViewCreated(contentView);

        // The edit buttons are hidden unless the argument asks for them; their clicks are passed
        // on to _listener.
        if (_showEditButtons) {
            contentView.findViewById(R.id.kit_instance_fragment_edit_button_layout).setVisibility(View.VISIBLE);

            Button submit = (Button) contentView.findViewById(R.id.kit_instance_fragment_submit_button);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _listener.onSubmitClicked();
                }
            });

            // An instance that already has a database entity id exists in storage, so the button
            // reads Save instead of its default text.
            if (_kitInstance.getDBEntityId() != null) {
                submit.setText(" Save ");
            }

            contentView.findViewById(R.id.kit_instance_fragment_cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _listener.onCancelClicked();
                }
            });
        }

        String sku = _kitInstance.getSku();
        String displayText = "";

        // Example: SKU "AB1" and name "Filter kit" give "<b>AB1</b> - Filter kit", which
        // Html.fromHtml renders in bold; a blank SKU gives just the name.
        if (sku != null && sku.trim().length() > 0) {
            displayText += "<b>" + sku + "</b> - ";
        }

        displayText += _kitInstance.getName();

        TextView title = (TextView) contentView.findViewById(R.id.kit_instance_fragment_name);
        title.setText(Html.fromHtml(displayText));

        _quantityEdit = (EditText) contentView.findViewById(R.id.kit_instance_quantity_edit);
        _descriptionEdit = (EditText) contentView.findViewById(R.id.kit_instance_description_edit);

        _quantityMinus = contentView.findViewById(R.id.kit_instance_fragment_quantity_minus);
        _quantityMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // alterQuantity in LineItemFragment receives the field text and this delegate,
                    // whose check accepts only quantities above 0; a null result leaves the field
                    // unchanged.
                    String s = LineItemFragment.alterQuantity(_quantityEdit.getText().toString(), new LineItemFragment.AlterQuantityDelegate() {
                        public boolean beforeAlterCheck(int quantity) {
                            return quantity > 0;
                        }

                        public int alter(int quantity) {
                            return ((quantity - 1));
                        }
                    });

                    if (s != null) {
                        _quantityEdit.setText(s);
                        // Moves the cursor to the end of the new text.
                        _quantityEdit.setSelection(s.length());
                    }
                } catch (Exception exception) {
                }
            }
        });

        _quantityPlus = contentView.findViewById(R.id.kit_instance_fragment_quantity_plus);
        _quantityPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String s = LineItemFragment.alterQuantity(_quantityEdit.getText().toString(), new LineItemFragment.AlterQuantityDelegate() {
                        public boolean beforeAlterCheck(int quantity) {
                            // 999999 is the largest six-digit whole number, which matches the
                            // six-digit limit of the input filter added below.
                            return quantity < 999999;
                        }

                        public int alter(int quantity) {
                            return ((quantity + 1));
                        }
                    });

                    if (s != null) {
                        _quantityEdit.setText(s);
                        _quantityEdit.setSelection(s.length());
                    }
                } catch (Exception exception) {
                }
            }
        });

        // Filled only on first start; otherwise the text restored with the view state is kept.
        if (_initialStart) {
            _quantityEdit.setText(StringHelper.formatQuantityEdit(_kitInstance.getQuantity()));
            _descriptionEdit.setText(_kitInstance.getDescription());
        }

        // Added after the initial text is set, so that text does not pass through the filter and
        // only later edits are limited.
        addNumberInputFilter(_quantityEdit);

        // The field and both buttons are disabled together when disallowQuantityChanges returns
        // true.
        boolean quantityFieldEnabled = !GC.disallowQuantityChanges();

        _quantityEdit.setEnabled(quantityFieldEnabled);
        _quantityMinus.setEnabled(quantityFieldEnabled);
        _quantityPlus.setEnabled(quantityFieldEnabled);

        // The tax section needs global mode, a kit loaded from ARG_KIT_ID, and a tax calculation
        // type other than 2 on the equipment item's service schedule.
        if (_isGlobalTaxMode && (_kit != null) && _equipmentItem.ServiceSchedule.getTaxCalculationType() != 2) {

            View tax = contentView.findViewById(R.id.kit_instance_fragment_item_tax_section);

            //collect products and services that have no tax code
            List<Product> productWithoutTax = new ArrayList<>();

            for (Product product : new ArrayList<>(_kit.KitProducts)) {
                // A tax code id of 0 marks an item that has no tax code; its kit link id goes into
                // the map with a null value until a code is picked.
                if (product.getTaxCodeId() == 0) {
                    productWithoutTax.add(product);

                    _kitLinkToTaxCodeMap.put(product.getKitLinkID(), null);
                }
            }

            List<Service> serviceWithoutTax = new ArrayList<>();

            for (Service service : new ArrayList<>(_kit.KitServices)) {
                if (service.getTaxCodeId() == 0) {
                    serviceWithoutTax.add(service);

                    _kitLinkToTaxCodeMap.put(service.getKitLinkID(), null);
                }
            }

            // Shown only when at least one product or service lacks a tax code.
            if (productWithoutTax.size() != 0 || serviceWithoutTax.size() != 0)
                tax.setVisibility(View.VISIBLE);

            LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.kit_instance_fragment_item_tax_layout);

            //create kit item tax layouts
            for (Product product : productWithoutTax) {
                View v = getActivity().getLayoutInflater().inflate(R.layout.layout_kit_item_tax, linearLayout, false);

                final TextView taxText = (TextView) v.findViewById(R.id.line_item_fragment_tax_text);

                // Captured for each row, so that row's popup records the choice under its own
                // item.
                final long kitLinkId = product.getKitLinkID();

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTaxPopup(view, taxText, kitLinkId);
                    }
                });

                String displayText1 = "";
                String serialNumber = product.getSerialNumber();

                if (serialNumber != null && serialNumber.trim().length() > 0)
                    displayText1 += "<b>" + serialNumber + "</b> - ";

                displayText1 += product.getItemName();

                TextView itemName = (TextView) v.findViewById(R.id.kit_item_tax_layout_item_name_text);
                itemName.setText(Html.fromHtml(displayText1));

                linearLayout.addView(v);
            }

            // Builds rows for services without a tax code in the same way as for products.
            for (Service service : serviceWithoutTax) {
                View v = getActivity().getLayoutInflater().inflate(R.layout.layout_kit_item_tax, linearLayout, false);

                final TextView taxText = (TextView) v.findViewById(R.id.line_item_fragment_tax_text);

                final long kitLinkId = service.getKitLinkID();

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTaxPopup(view, taxText, kitLinkId);
                    }
                });

                String displayText1 = "";
                String serialNumber = service.getSerialNumber();

                if (serialNumber != null && serialNumber.trim().length() > 0)
                    displayText1 += "<b>" + serialNumber + "</b> - ";

                displayText1 += service.getItemName();

                TextView itemName = (TextView) v.findViewById(R.id.kit_item_tax_layout_item_name_text);
                itemName.setText(Html.fromHtml(displayText1));

                linearLayout.addView(v);
            }
        }
    }

    /**
     * Limits the field to at most six digits before the decimal point and seven after it, keeping
     * any filters the field already has.
     */
    private void addNumberInputFilter(EditText editText) {
        //append a length-limiting filter to the edit text's existing input filters
        InputFilter[] oldFilters = editText.getFilters();
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];

        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);

        newFilters[oldFilters.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // This is the text the field would hold if the change were accepted: the part
                // before the replaced range, then the new characters, then the part after.
                String editText = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);

                try {
                    String result = "";

                    // An empty source with a replaced range of exactly "." means the decimal point
                    // is being deleted. If that would join the parts into more than six whole
                    // digits, returning "." keeps the point; for example, deleting the point in
                    // "123456.7" would give "1234567", so the point is put back.
                    if (start - end == 0 && dest.subSequence(dstart, dend).toString().equals(".")) {
                        result = ".";
                    }

                    String[] split = editText.split("\\.");

                    if (split.length > 0) {
                        // An empty result rejects typed characters; for example, typing 7 into
                        // "123456" would give "1234567", so the 7 is dropped.
                        if (split[0].length() > 6)
                            return result;
                    }

                    if (split.length > 1) {
                        // Example: a fraction of eight digits, as in "1.12345678", is rejected.
                        if (split[1].length() > 7)
                            return "";
                    }

                } catch (Exception e) {
                }

                // null accepts the change as typed; a caught exception also ends here, so errors
                // never block input.
                return null;
            }
        };

        editText.setFilters(newFilters);
    }

    /**
     * Example: "2.5" gives 2.5, while "", "abc", "0" and "0.00" all give INVALID_QUANTITY.
     */
    public BigDecimal getQuantity() {
        BigDecimal quantity = INVALID_QUANTITY;

        try {
            quantity = new BigDecimal(_quantityEdit.getText().toString());
        } catch (Exception e) {
            return quantity;
        }

        try {
            // compareTo ignores scale, so "0.00" counts as zero here and is replaced by the
            // INVALID_QUANTITY object.
            if (quantity.compareTo(BigDecimal.ZERO) == 0) {
                quantity = INVALID_QUANTITY;
            }
        } catch (Exception e) {
        }

        return quantity;
    }

    public String getDescription() {
        return _descriptionEdit.getText().toString();
    }

    /**
     * Must be set before an edit button is clicked, since both click handlers call the listener.
     */
    public void setListener(KitInstanceFragmentListener listener) {
        _listener = listener;
    }

    private void showTaxPopup(View view, final TextView textView, final long kitLinkId) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);

        // Adds one menu item for each cached tax code, labelled with its name, its rate as
        // formatted by StringHelper.formatReal and a percent sign; the items follow HashMap
        // iteration order, which is not sorted.
        for (final TaxCode taxCode : _taxMap.values()) {
            String s = taxCode.getTaxCodeName() + " - " + StringHelper.formatReal(taxCode.getTaxRate()) + "%";
            final String finalS = s;

            popupMenu.getMenu()
                    .add(s)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Picking an item shows its label on the row and records the code for
                            // that kit link, replacing the null placeholder.
                            textView.setText(finalS);

                            _kitLinkToTaxCodeMap.put(kitLinkId, taxCode);

                            return true;
                        }
                    });

        }

        popupMenu.show();
    }

    /**
     * Returns the field itself, so the caller sees every pick made up to the time it reads the
     * map.
     */
    public Map<Long, TaxCode> getKitLinkIdToTaxMap() {
        return _kitLinkToTaxCodeMap;
    }

    @Override
    public boolean isScrollable() {
        return false;
    }

    /**
     * Implemented by the host to react to the submit and cancel buttons.
     */
    public interface KitInstanceFragmentListener {
        void onSubmitClicked();

        void onCancelClicked();
    }
}
