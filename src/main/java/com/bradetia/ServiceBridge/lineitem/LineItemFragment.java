/*
 * Shows and edits one service schedule line item held in the static _item: its title, price,
 * quantity, description and, in global tax mode, a tax code picked from a popup. The data runnable
 * loads the tax codes and the item's equipment record. onContentViewCreated then reads those
 * fields, fills the edit fields from _item on first start, and applies the permission and lock
 * rules. The plus and minus buttons step the leading integer of the quantity text through
 * alterQuantity, and both number fields get an input filter that limits their digits. The host
 * reads the edited values back through the getters and learns of submit or cancel through the
 * listener.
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
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleItem;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class LineItemFragment extends StateFragment
{
    //region Inner types

    /**
     * Interface for listening to events from the LineItemFragment.
     */
    public interface LineItemFragmentListener
    {
        /**
         * Called by the submit button handler without a null check, so setListener must be called
         * before the buttons are shown through ARG_SHOW_EDIT_BUTTONS.
         */
        void onSubmitClicked();
        void onCancelClicked();
    }

    /**
     * Strategy passed to alterQuantity. If beforeAlterCheck returns false for the parsed integer,
     * alterQuantity returns null. Otherwise alter computes the new integer.
     */
    public interface AlterQuantityDelegate
    {
        boolean beforeAlterCheck(int in);
        int alter(int in);
    }

    //endregion

    //region Members

    private EditText _priceEdit;
    private EditText _quantityEdit;
    private EditText _descriptionEdit;

    /**
     * Receives submit and cancel clicks; assigned through setListener.
     */
    private LineItemFragmentListener _listener;
    private boolean _showEditButtons;
    /**
     * True when the device setting selects the GLOBAL tax model. It is set by the data runnable
     * and gates the tax row.
     */
    private boolean _isGlobalTaxMode;
    /**
     * True only when the fragment is created without saved state, so the fields are seeded from
     * _item once and are not overwritten on recreation.
     */
    private boolean _initialStart;
    /**
     * Tax codes keyed by id and rebuilt by the data runnable. They are used to look up the item's
     * current code and to fill the popup menu.
     */
    private Map<Long, TaxCode> _taxMap = new HashMap<>();
    /**
     * Code shown in the tax row and returned by getGlobalTaxCode. It is null when none is chosen
     * or when the item's id is not in _taxMap.
     */
    private TaxCode _selectedTaxCode;
    /**
     * Equipment record of _item, loaded only in global tax mode. Its service schedule's tax
     * calculation type decides whether the tax row is shown.
     */
    private EquipmentItem _equipmentItem;

    //endregion

    //region Constructors

    /**
     * Constructor
     */
    public LineItemFragment()
    {

    }

    //endregion

    //region StateFragment

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null)
        {
            _initialStart = true;
        }

        Bundle args = getArguments();

        if (args != null)
        {
            // Without arguments the flag stays false and the edit buttons stay hidden.
            _showEditButtons = args.getBoolean(ARG_SHOW_EDIT_BUTTONS);
        }
    }

    @Override
    public Runnable retrieveDataRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // All of this runs only under the GLOBAL tax model. Otherwise _isGlobalTaxMode
                // stays false and _equipmentItem stays null, which onContentViewCreated tolerates
                // because it tests the flag first.
                if(CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == DeviceSettingService.GLOBAL)
                {
                    _isGlobalTaxMode = true;
                    // Cleared before refilling so a repeated run rebuilds the map from the current
                    // list. When two codes share an id, the later one in the list wins.
                    _taxMap.clear();

                    Vector<TaxCode> taxCodes = AppGlobal.getInstance().GC.get_TaxCodeCash();

                    for(int i = 0; i < taxCodes.size(); ++i)
                    {
                        TaxCode taxCode = taxCodes.get(i);

                        _taxMap.put(taxCode.getTaxCodeId(), taxCode);
                    }

                    // Requires _item to be assigned already, since its equipment item id selects
                    // the record.
                    _equipmentItem = GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(_item.getEquipmentItemId()), EquipmentItem.class);
                }
            }
        };
    }

    @Override
    public boolean isScrollable() { return false; }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_line_item, container, false);
    }

    @Override
    public void onContentViewCreated(View contentView)
    {
        super.onContentViewCreated(contentView);

        if (_showEditButtons)
        {
            contentView.findViewById(R.id.line_item_fragment_edit_button_layout).setVisibility(View.VISIBLE);
            Button button = (Button) contentView.findViewById(R.id.line_item_fragment_submit_button);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    _listener.onSubmitClicked();
                }
            });

            // When _item already has a database entity id, the submit button is relabelled " Save
            // ".
            if(_item.getDBEntityId() != null)
            {
                button.setText(" Save ");
            }

            contentView.findViewById(R.id.line_item_fragment_submit_cancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    _listener.onCancelClicked();
                }
            });
        }

        String sku = _item.getSku();
        // Example: sku "A1" and name "Filter" give "<b>A1</b> - Filter", which renders with A1 in
        // bold. A null or blank sku gives only the name.
        String itemTitle = (sku != null && sku.trim().length() > 0 ? "<b>" + sku + "</b> - " : "") + _item.getName();

        ((TextView) contentView.findViewById(R.id.line_item_fragment_name)).setText(Html.fromHtml(itemTitle));

        _priceEdit = (EditText) contentView.findViewById(R.id.line_item_price_edit);
        _quantityEdit = (EditText) contentView.findViewById(R.id.line_item_quantity_edit);
        _descriptionEdit = (EditText) contentView.findViewById(R.id.line_item_description_edit);

        // Seeded only on first start; after recreation the fields keep whatever they hold.
        if(_initialStart)
        {
            _priceEdit.setText(StringHelper.formatCurrencyEdit(_item.getPrice()));
            _quantityEdit.setText(StringHelper.formatQuantityEdit(_item.getQuantity()));
            _descriptionEdit.setText(_item.getDescription());
        }

        // Both numeric fields limit the integer part to six digits and the fraction to seven; see
        // addNumberInputFilter.
        addNumberInputFilter(_priceEdit);
        addNumberInputFilter(_quantityEdit);

        // The && short-circuits, so _equipmentItem, which is null outside global mode, is
        // dereferenced only after the runnable loaded it. The row stays hidden when the schedule's
        // tax calculation type is 2.
        if(_isGlobalTaxMode && _equipmentItem.ServiceSchedule.getTaxCalculationType() != 2)
        {
            contentView.findViewById(R.id.line_item_fragment_tax_layout).setVisibility(View.VISIBLE);
            String taxText = "<None>";

            // A tax code id of zero or less means no code, and the text stays "<None>".
            if(_item.getTaxCodeId() > 0)
            {
                TaxCode taxCode = _taxMap.get(_item.getTaxCodeId());

                // Assigned even when the lookup fails, so an id missing from _taxMap leaves
                // _selectedTaxCode null and the text "<None>".
                _selectedTaxCode = taxCode;

                if(taxCode != null)
                {
                    taxText = taxCode.getTaxCodeName() + " - " + StringHelper.formatReal(taxCode.getTaxRate()) + "%";
                }
            }

            final TextView taxView = (TextView) contentView.findViewById(R.id.line_item_fragment_tax_text);

            taxView.setText(taxText);

            final View taxButton = contentView.findViewById(R.id.line_item_fragment_tax_button);

            taxButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PopupMenu taxMenu = new PopupMenu(getActivity(), taxButton);

                    // Entries follow HashMap iteration order, which is unsorted. Each entry
                    // captures its own taxCode and title, so picking it updates both the text and
                    // _selectedTaxCode.
                    for(final TaxCode taxCode : _taxMap.values())
                    {
                        final String taxTitle = taxCode.getTaxCodeName() + " - " + StringHelper.formatReal(taxCode.getTaxRate()) + "%";

                        MenuItem taxMenuItem = taxMenu.getMenu().add(taxTitle);

                        taxMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem)
                            {
                                taxView.setText(taxTitle);
                                _selectedTaxCode = taxCode;

                                return true;
                            }
                        });
                    }

                    taxMenu.show();
                }
            });
        }

        View quantityMinusButton = contentView.findViewById(R.id.line_item_fragment_quantity_minus);

        quantityMinusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Minus steps the leading integer down by one but never below zero. "5"
                    // becomes "4", while "0" makes alterQuantity return null and the text is left
                    // unchanged.
                    String newValue = alterQuantity(_quantityEdit.getText().toString(), new AlterQuantityDelegate()
                    {
                        @Override
                        public boolean beforeAlterCheck(int in)
                        {
                            return in > 0;
                        }

                        @Override
                        public int alter(int in)
                        {
                            return in -1;
                        }
                    });

                    if (newValue != null)
                    {
                        _quantityEdit.setText(newValue);
                        // Puts the cursor after the new value.
                        _quantityEdit.setSelection(newValue.length());
                    }
                } catch (Exception ex)
                {
                }
            }
        });

        View quantityPlusButton = contentView.findViewById(R.id.line_item_fragment_quantity_plus);

        quantityPlusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Plus steps up by one only while the value is below 999999, so 999999 is the
                    // highest reachable value.
                    String newValue = alterQuantity(_quantityEdit.getText().toString(), new AlterQuantityDelegate()
                    {
                        @Override
                        public boolean beforeAlterCheck(int in)
                        {
                            return in < 999999;
                        }

                        @Override
                        public int alter(int in)
                        {
                            return in +1;
                        }
                    });

                    if (newValue != null)
                    {
                        _quantityEdit.setText(newValue);
                        _quantityEdit.setSelection(newValue.length());
                    }
                } catch (Exception ex)
                {
                }
            }
        });

        // Price editing needs the CAN_CHANGE_PS_PRICE preference, which defaults to false. A
        // locked item turns it off regardless.
        boolean canChangePrice = GC.getPrfBoolean("CAN_CHANGE_PS_PRICE", false);

        if(_item.isPriceAndQuantityLocked())
        {
            canChangePrice = false;
        }

        _priceEdit.setEnabled(canChangePrice);

        // Quantity editing is allowed unless GC disallows it or the item is locked. The step
        // buttons follow the same flag.
        boolean canChangeQuantity = !GC.disallowQuantityChanges();

        if(_item.isPriceAndQuantityLocked())
        {
            canChangeQuantity = false;
        }

        _quantityEdit.setEnabled(canChangeQuantity);
        quantityMinusButton.setEnabled(canChangeQuantity);
        quantityPlusButton.setEnabled(canChangeQuantity);

        // region Pricing layout

        boolean showPricing = !GC.getPrfBoolean("HIDE_PRICES", false);

        // Hide pricing values when the HIDE_PRICES preference is set
        contentView.findViewById(R.id.line_item_fragment_price_layout).setVisibility(showPricing ? View.VISIBLE : View.GONE);

        // endregion
    }

    //endregion

    //region Getters / Setters

    public BigDecimal getPrice()
    {
        // BigDecimal throws NumberFormatException for empty text or text such as "." alone, so the
        // field must hold a parseable decimal when this is called.
        return new BigDecimal(_priceEdit.getText().toString());
    }

    public BigDecimal getQuantity()
    {
        // Same parsing rule as getPrice; the text may contain a fraction.
        return new BigDecimal(_quantityEdit.getText().toString());
    }

    public String getDescription()
    {
        return _descriptionEdit.getText().toString();
    }

    public TaxCode getGlobalTaxCode()
    {
        // Null when no code is chosen or the tax row was never shown.
        return _selectedTaxCode;
    }

    public void setListener(LineItemFragmentListener listener)
    {
        _listener = listener;
    }

    //endregion

    //region Helper Methods

    public static String alterQuantity(String quantityString, AlterQuantityDelegate delegate)
    {
        // Steps only the leading run of digits and keeps whatever follows. With the plus delegate,
        // "2.5" gives "3.5" and "7kg" gives "8kg". An empty string counts as zero, so plus gives
        // "1" and minus gives null.
        if(quantityString.length() > 0)
        {
            // Locate where in the string the leading number part ends

            int alphaIndex;

            // Starting at index 0 walk through the string while value is at 0-9

            for(alphaIndex = 0; alphaIndex < quantityString.length(); ++alphaIndex)
            {
                char currentChar = quantityString.charAt(alphaIndex);

                // The scan stops at the first non-digit, so alphaIndex ends as the number of
                // leading digits.
                if(currentChar < '0' || currentChar > '9')
                {
                    break;
                }
            }

            // If no letters found then the whole string is a number

            if(alphaIndex == quantityString.length())
            {
                try
                {
                    // parseInt throws for values beyond the int range, such as "99999999999", and
                    // the catch turns that into null.
                    int value = Integer.parseInt(quantityString);

                    if(delegate.beforeAlterCheck(value))
                    {
                        return String.valueOf(delegate.alter(value));
                    }
                    else
                    {
                        return null;
                    }
                }
                catch (Exception ex)
                {
                    return null;
                }
            }
            else
            // Otherwise, there are non-digit characters in the string...
            {
                // If the alphaIndex is 0, then the string begins with a non-digit, so the altered zero is prepended

                if(alphaIndex <= 0)
                {
                    // Text with no leading digits counts as zero, and the result is placed before
                    // the whole text. Plus on "abc" gives "1abc"; minus returns null because zero
                    // fails its check.
                    if(delegate.beforeAlterCheck(0))
                    {
                        return String.valueOf(delegate.alter(0)) + quantityString;
                    }
                    else
                    {
                        return null;
                    }
                }

                // Split off the first part, which will contain the integer portion of the value

                String integerPortion = quantityString.substring(0, alphaIndex);
                String alphaPortion = "";

                // There may be alpha numeric characters following the integer which we'll split off now

                if(quantityString.length() > alphaIndex)
                {
                    alphaPortion = quantityString.substring(alphaIndex);
                }

                try
                {
                    int value = Integer.parseInt(integerPortion);

                    if(delegate.beforeAlterCheck(value))
                    {
                        // The trailing part is appended unchanged: minus on "10.25" gives "9.25".
                        return String.valueOf(delegate.alter(value)) + alphaPortion;
                    }
                    else
                    {
                        return null;
                    }
                }
                catch (Exception ex)
                {
                    return null;
                }
            }
        }
        else
        {
            if(delegate.beforeAlterCheck(0))
            {
                return String.valueOf(delegate.alter(0));
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Appends to the existing filter array instead of replacing it, so filters already on the
     * field keep applying.
     */
    public static void addNumberInputFilter(EditText editText)
    {
        InputFilter[] inputFilters = editText.getFilters();
        InputFilter[] newInputFilters = new InputFilter[inputFilters.length + 1];

        System.arraycopy(inputFilters, 0, newInputFilters, 0, inputFilters.length);

        newInputFilters[inputFilters.length] = new InputFilter()
        {
            public CharSequence filter(CharSequence cs, int start, int end, Spanned spanned, int dstart, int dend)
            {
                // The text the field would hold if the edit were accepted: the old text with
                // dstart..dend replaced by cs[start..end).
                String resultingTxt = spanned.toString().substring(0, dstart) + cs.subSequence(start, end) + spanned.toString().substring(dend);

                try
                {
                    String prefix = "";

                    // start equal to end means the edit inserts nothing, that is, a deletion. If
                    // the deleted text is exactly ".", the filter may hand back "." to keep it.
                    if(start - end == 0 && spanned.subSequence(dstart, dend).toString().equals("."))
                    {
                        prefix = ".";
                    }

                    String[] splitResults = resultingTxt.split("\\.");

                    // More than six digits before the point rejects the edit. An insertion gets ""
                    // and is dropped. Deleting the point from "123456.7" would give "1234567", so
                    // "." is returned and the point stays.
                    if(splitResults.length > 0 && splitResults[0].length() > 6)
                    {
                        return prefix;
                    }
                    else if(splitResults.length > 1 && splitResults[1].length() > 7)
                    {
                        // A fraction longer than seven digits, such as an eighth digit typed after
                        // the point, is rejected by returning "".
                        return "";
                    }
                }
                catch (Exception ex)
                {
                }

                // null tells the framework to accept the edit as is. An exception in the checks
                // also falls through to acceptance.
                return null;
            }
        };

        editText.setFilters(newInputFilters);
    }

    //endregion

    //region Constants

    public static final String ARG_SHOW_EDIT_BUTTONS = "com.bradetia.ServiceBridge.lineitem.LineItemFragment.ARG_SHOW_EDIT_BUTTONS";
    /**
     * Line item shared by every instance through a static field. It must be assigned before the
     * data runnable and onContentViewCreated run, since both dereference it.
     */
    public static ServiceScheduleItem _item;

    //endregion
}
