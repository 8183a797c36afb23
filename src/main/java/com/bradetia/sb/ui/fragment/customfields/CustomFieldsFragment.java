/*
 * Renders a scrollable list of typed custom fields and hands user edits back to subclasses.
 * Subclasses supply the count, the per-position type, titles and values through abstract getters,
 * and receive changes through the onCustom...Changed hooks, all keyed by position in the list.
 * onCreateContentView returns one of three views: a not-available placeholder, an empty message,
 * or a RecyclerView whose adapter maps each ItemType to a row layout and holder via getId and
 * fromId. An editable flag, set before creation through the static setNextEditable or restored
 * from saved state, decides whether rows accept input.
 */
package com.bradetia.sb.ui.fragment.customfields;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.math.BigDecimal;
import java.util.List;

/**
 * Implements fragment which displays a list of custom fields of various types
 */
public abstract class CustomFieldsFragment extends StateFragment
{
    /**
     * Inclusive bounds for the Number validator: text passes only when MIN_NUMBER <= value <=
     * MAN_NUMBER under BigDecimal.compareTo, which ignores scale, so "1.50" and "1.5" compare
     * equal.
     */
    public static final BigDecimal MIN_NUMBER = new BigDecimal("-79228162514264337593543950335");
    public static final BigDecimal MAN_NUMBER = new BigDecimal("79228162514264337593543950335");

    private static final String KEY_EDIT_ENABLED = "com.bradetia.sb.ui.fragment.customfields.CustomFieldsFragment.KEY_EDIT_ENABLED";
    /**
     * Static, so every instance shares it: setNextEditable sets it, and the next onCreate without
     * saved state consumes it, makes that one fragment read-only and clears it, so later fragments
     * start editable again.
     */
    private static boolean DisableNext;
    /**
     * Read during binding, so rows already on screen keep their enabled state until they are
     * rebound.
     */
    private boolean _editable;
    private CustomFieldAdapter _adapter = null;

    public CustomFieldsFragment()
    {
        _editable = true;
    }


    /**
     * Only has an effect if called before the target fragment's first onCreate; passing true
     * cancels a pending read-only request.
     */
    public static void setNextEditable(boolean is_editable)
    {
        DisableNext = !is_editable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A null bundle means first creation, so the pending static flag applies; on recreation
        // the saved value wins and the static flag is left as it is.
        if (savedInstanceState == null)
        {
            if (DisableNext)
            {
                _editable = false;
                DisableNext = false;
            }
        }
        else
        {
            // Defaults to editable when the key is absent from the bundle.
            _editable = savedInstanceState.getBoolean(KEY_EDIT_ENABLED, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Persisting the flag keeps a read-only fragment read-only across recreation without
        // another setNextEditable call.
        outState.putBoolean(KEY_EDIT_ENABLED, _editable);
    }

    public  abstract int        getCustomFieldCount    ();
    public  abstract ItemType   getCustomFieldType     (int index_within_list);
    public  abstract String     getCustomFieldTitle    (int index_within_list);
    public  abstract boolean    areFieldsAvailable     ();
    public  abstract String     getEmptyMessage        ();

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container)
    {
        // Checked before the count, so unavailable fields always show the placeholder's own text
        // and getCustomFieldCount is not called.
        if (!areFieldsAvailable())
        {
            return inflater.inflate(R.layout.view_items_not_available, container, false);
        }

        if (getCustomFieldCount() == 0)
        {
            // Reuses the placeholder layout and casts its root to TextView, so that layout's root
            // must be a TextView for the custom empty message to be set.
            TextView view = (TextView)inflater.inflate(R.layout.view_items_not_available, container, false);
            view.setText(getEmptyMessage());
            return view;
        }

        View fragmentView = inflater.inflate(R.layout.fragment_custom_fields, container, false);
        RecyclerView customFieldsList = (RecyclerView)fragmentView.findViewById(R.id.custom_fields_fragment_list);
        customFieldsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        customFieldsList.addItemDecoration(new CustomFieldsDecorator());

        if (areFieldsAvailable())
        {
            // Kept in a field so notifyItemChanged can refresh one row; it stays null whenever a
            // placeholder view was returned instead.
            _adapter = new CustomFieldAdapter();
            customFieldsList.setAdapter(_adapter);
        }

        return fragmentView;
    }

    @Override public boolean isScrollable(){return true;}

    public     abstract boolean        getCustomBooleanFieldValue      (int custom_field_index);
    public     abstract long           getCustomOptionListValueId      (int custom_field_index);
    public     abstract List<String>   getCustomOptionList             (int custom_field_index);
    public     abstract String         getCustomTextFieldValue         (int custom_field_index);

    /**
     * Default no-op hooks, called from the adapter's listeners with the row's list index. For
     * option lists new_id is -1 for "<None>", otherwise the position of the chosen entry in
     * getCustomOptionList.
     */
    public void onCustomOptionListFieldChanged(int custom_field_index, long new_id)    {};
    public void onCustomTextFieldChanged(int custom_field_index, String new_value)     {};
    public void onCustomCheckBoxFieldChanged(int custom_field_index, boolean new_value){};

    // Custom fields are identified by their index within the list
    void setEditable(boolean editable)
    {
        _editable = editable;
    }

    public void notifyItemChanged(int customFieldIndex)
    {
        // Does nothing before the list is built or when a placeholder was shown; otherwise rebinds
        // that row, which re-reads its value through the abstract getters.
        if (_adapter != null)
            _adapter.notifyItemChanged(customFieldIndex);
    }

    private  class CustomFieldsDecorator extends RecyclerView.ItemDecoration
    {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Gives each row margin_small above and below, so two adjacent rows end up two margins
            // apart; no horizontal inset.
            outRect.top = outRect.bottom = getResources().getDimensionPixelOffset(R.dimen.margin_small);
            outRect.left = outRect.right = 0;
        }
    }


    public static class GroupHeader
    {
        public String title = "";
    }

    public enum ItemType
    {
        OptionList   ,
        SingleLineText  ,
        MultiLineText  ,
        CheckBox      ,
        GroupHeader   ,
        Number        ;

        /**
         * These ids double as RecyclerView view types and must stay the exact inverse of fromId,
         * e.g. CheckBox -> 3 -> CheckBox. The final throw is there because the compiler does not
         * treat the enum switch as exhaustive.
         */
        public int getId()
        {
            switch(this)
            {
                case OptionList:
                    return 0;
                case SingleLineText:
                    return 1;
                case MultiLineText:
                    return 2;
                case CheckBox:
                    return 3;
                case GroupHeader:
                    return 4;
                case Number:
                    return 5;
            }

            throw new RuntimeException("Unknown custom field type");
        }

        /**
         * Any id outside 0..5 throws, so an unknown view type fails in onCreateViewHolder rather
         * than producing a null holder.
         */
        public static ItemType fromId(int id)
        {
            if (id == 0)
                return OptionList;
            if (id == 1)
                return SingleLineText;
            if (id == 2)
                return MultiLineText;
            if (id == 3)
                return CheckBox;
            if (id == 4)
                return GroupHeader;
            if (id == 5)
                return Number;

            throw new RuntimeException("Unknown custom field type id");
        }
    }

    private class CustomFieldAdapter extends RecyclerView.Adapter<CustomFieldHolder>
    {
        @Override
        public int getItemViewType(int position)
        {
            // Deriving the view type from the field type makes RecyclerView reuse holders only
            // among rows of the same type, which is what lets onBindViewHolder cast the holder to
            // the subclass created for that type.
            return getCustomFieldType(position).getId();
        }

        @Override
        public void onBindViewHolder(CustomFieldHolder holder, int field_index)
        {
            String field_title = getCustomFieldTitle(field_index);

            holder.title.setText(field_title);

            final ItemType type = getCustomFieldType(field_index);

            // GroupHeader rows only need the title set above, so their case does nothing.
            switch (type)
            {
                case Number:
                case SingleLineText:
                case MultiLineText:
                    // Captured at bind time and used as the dialog's initial text, so the dialog
                    // shows the value as of the last bind.
                    final String value = getCustomTextFieldValue(field_index);

                    final CustomTextFieldHolder customTextFieldHolder = (CustomTextFieldHolder) holder;
                    final TextView textView = customTextFieldHolder.text;
                    // A disabled TextView does not deliver clicks, so read-only rows never open
                    // the edit dialog.
                    textView.setEnabled(_editable);
                    textView.setText(value);
                    textView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            EditTextDialog.Builder alertBuilder = new EditTextDialog.Builder(getActivity());
                            // The title comes from the holder's position at click time, while the
                            // value and the index passed to the save hook were captured at bind
                            // time.
                            alertBuilder.setTitle(getCustomFieldTitle(holder.getPosition()));
                            alertBuilder.setInitialText(value);

                            // Validators are only installed when GC.IsBackendSB360() returns true;
                            // otherwise the dialog accepts any text.
                            if (GC.IsBackendSB360())
                            {
                                if (type != ItemType.Number)
                                {
                                    alertBuilder.setTextValidator(new EditTextDialog.TextValidator()
                                    {
                                        @Override
                                        public boolean isValid(String text)
                                        {
                                            // Plain text is limited to 800 characters: 800 passes,
                                            // 801 is rejected, empty passes.
                                            return text.length() <= 800;
                                        }
                                    }, R.string.custom_fields_fragment_value_edit_dialog_character_limit_validation_label);
                                }
                                else
                                {
                                    alertBuilder.setTextValidator(new EditTextDialog.TextValidator()
                                    {
                                        @Override
                                        public boolean isValid(String text)
                                        {
                                            try
                                            {
                                                // Blank input is accepted before any length or parse
                                                // check, so a number field can be cleared.
                                                if (StringHelper.isEmptyOrWhiteSpace(text))
                                                    return true;

                                                if (text.length() > 800)
                                                    return false;


                                                // Accepts plain decimals and exponent form ("1E3" is
                                                // 1000); text such as "12a" or "1,5" makes the
                                                // constructor throw, which the catch below turns
                                                // into false.
                                                BigDecimal bigDecimal = new BigDecimal(text);
                                                boolean isInMinRange = bigDecimal.compareTo(MIN_NUMBER) >= 0;
                                                boolean isInMaxRange = bigDecimal.compareTo(MAN_NUMBER) <= 0;


                                                return isInMinRange && isInMaxRange;
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            return false;
                                        }
                                    }, R.string.custom_fields_fragment_value_edit_dialog_general_validation_label);
                                }
                            }

                            alertBuilder.setPositiveButton(R.string.str_save, new EditTextDialog.OnPositiveButtonClickListener()
                            {
                                @Override
                                public void onClicked(String inputValue)
                                {
                                    // Only reports the saved text; the row shows it once it is
                                    // rebound, for example through notifyItemChanged.
                                    onCustomTextFieldChanged(field_index, inputValue);
                                }
                            });
                            alertBuilder.setNegativeButton(R.string.dlg_cancel, null);
                            // Number rows use plain text input, so signs, decimal points and
                            // exponents can be typed and correctness is left to the validator.
                            if (type == ItemType.Number)
                                alertBuilder.setInputType(InputType.TYPE_CLASS_TEXT);

                            alertBuilder.build().show();
                        }
                    });

                    break;

                case OptionList:
                    final CustomOptionListFieldHolder custom_holder = (CustomOptionListFieldHolder) holder;
                    final View spinner = custom_holder.button;
                    final TextView selItem = custom_holder.text;
                    selItem.setEnabled(_editable);
                    // The dropdown arrow is hidden for read-only rows.
                    custom_holder.arrowImage.setVisibility(_editable ? View.VISIBLE : View.GONE);

                    List<String> items = getCustomOptionList(field_index);

                    // A fresh menu is built on each bind; when the fragment is not editable it
                    // gets no entries and no click listener is attached here.
                    final PopupMenu popupMenu = new PopupMenu(getActivity(), custom_holder.button);

                    if (_editable)
                    {
                        // The "<None>" entry always comes first and reports -1, which the
                        // read-back below maps back to "<None>".
                        popupMenu.getMenu().add("<None>").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                selItem.setText("<None>");
                                onCustomOptionListFieldChanged(field_index, -1);
                                return true;
                            }
                        });

                        // Each option reports its list position as the id, e.g. choosing the third
                        // entry reports 2, the same value later used to index items.
                        for (int i = 0; i < items.size(); ++i)
                        {
                            final String option = items.get(i);
                            final int index = i;

                            popupMenu.getMenu().add(option).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    selItem.setText(option);
                                    onCustomOptionListFieldChanged(field_index, index);
                                    return true;
                                }
                            });
                        }

                        spinner.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                popupMenu.show();
                            }
                        });
                    }

                    long sel_id = getCustomOptionListValueId(field_index);
                    // A negative id means no selection; any other id is used directly as an index
                    // into the option list.
                    if (sel_id < 0)
                    {
                        selItem.setText("<None>");
                    }
                    else
                    {
                        selItem.setText(items.get((int) sel_id));
                    }
                    break;

                case CheckBox:
                    final CheckBox checkBox = ((CustomCheckBoxFieldHolder) holder).checkBox;
                    final boolean state = getCustomBooleanFieldValue(field_index);

                    checkBox.setEnabled(_editable);
                    // Clearing the old listener before setChecked keeps a recycled checkbox from
                    // reporting the restored state to the field it was previously bound to.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(state);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            onCustomCheckBoxFieldChanged(field_index, isChecked);
                        }
                    });
                    break;

                case GroupHeader:
                    break;
            }
        }

        /**
         * Suppresses the lint check for repeated findViewById ids, since every row layout is
         * searched for the same title id.
         */
        @SuppressLint("CutPasteId")
        @Override
        public CustomFieldHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            // i is the view type produced by getItemViewType, converted back into a field type.
            ItemType type = ItemType.fromId(i);

            CustomFieldHolder holder = null;
            View v;

            switch (type)
            {
                case OptionList:
                    // Each type inflates its own row layout; SingleLineText and Number share both
                    // layout and holder class, while MultiLineText uses the same holder class with
                    // a different layout.
                    v = getActivity().getLayoutInflater().inflate(R.layout.list_item_custom_field_option_list, viewGroup, false);
                    CustomOptionListFieldHolder customOptionHolder = new CustomOptionListFieldHolder(v);
                    holder = customOptionHolder;
                    customOptionHolder.title = (TextView) v.findViewById(R.id.custom_field_list_item_title_text);
                    customOptionHolder.button = v.findViewById(R.id.custom_field_option_list_list_item_value_spinner);
                    customOptionHolder.text = (TextView) v.findViewById(R.id.custom_field_option_list_list_item_value_text);
                    customOptionHolder.arrowImage = v.findViewById(R.id.custom_field_option_list_list_item_arrow_image);
                    break;

                case SingleLineText:
                case Number:
                    v = getActivity().getLayoutInflater().inflate(R.layout.list_item_custom_field_single_line_text, viewGroup, false);
                    CustomTextFieldHolder customTextHolder = new CustomTextFieldHolder(v);
                    holder = customTextHolder;
                    customTextHolder.title = (TextView) v.findViewById(R.id.custom_field_list_item_title_text);
                    customTextHolder.text = (TextView) v.findViewById(R.id.custom_field_text_list_item_value_text);
                    break;

                case MultiLineText:
                    v = getActivity().getLayoutInflater().inflate(R.layout.list_item_custom_field_multi_line_text, viewGroup, false);
                    CustomTextFieldHolder customTextHolder2 = new CustomTextFieldHolder(v);
                    holder = customTextHolder2;
                    customTextHolder2.title = (TextView) v.findViewById(R.id.custom_field_list_item_title_text);
                    customTextHolder2.text = (TextView) v.findViewById(R.id.custom_field_text_list_item_value_text);
                    break;

                case CheckBox:
                    v = getActivity().getLayoutInflater().inflate(R.layout.list_item_custom_field_check_box, viewGroup, false);
                    CustomCheckBoxFieldHolder customCheckBoxFieldHolder = new CustomCheckBoxFieldHolder(v);
                    holder = customCheckBoxFieldHolder;
                    customCheckBoxFieldHolder.title = (TextView) v.findViewById(R.id.custom_field_list_item_title_text);
                    customCheckBoxFieldHolder.checkBox = (CheckBox) v.findViewById(R.id.custom_field_check_box_list_item_value_check_box);
                    break;

                case GroupHeader:
                    v = getActivity().getLayoutInflater().inflate(R.layout.list_item_custom_field_group_header, viewGroup, false);
                    holder = new CustomFieldHolder(v);
                    holder.title = (TextView) v.findViewById(R.id.custom_field_list_item_title_text);
                    break;
            }

            return holder;
        }

        @Override
        public int getItemCount()
        {
            // Uses the same count as onCreateContentView, which only builds this adapter when that
            // count is non-zero.
            return getCustomFieldCount();
        }
    }

    /**
     * Base holder holding the title shared by every row type; the subclasses add the widgets their
     * type binds.
     */
    private class CustomFieldHolder extends RecyclerView.ViewHolder
    {
        public TextView title = null;
        public CustomFieldHolder(View itemView)
        {
            super(itemView);
        }
    }

    private class CustomTextFieldHolder extends CustomFieldHolder
    {
        public TextView text = null;
        public CustomTextFieldHolder(View itemView)
        {
            super(itemView);
        }
    }

    private class CustomOptionListFieldHolder extends CustomFieldHolder
    {
        /**
         * button is the tappable area that opens the popup menu, text shows the current selection,
         * and arrowImage is hidden when read-only.
         */
        public View button = null;
        public TextView text;
        public View arrowImage;

        public CustomOptionListFieldHolder(View itemView)
        {
            super(itemView);
        }
    }

    private class CustomCheckBoxFieldHolder extends CustomFieldHolder
    {
        public CheckBox checkBox = null;
        public CustomCheckBoxFieldHolder(View itemView)
        {
            super(itemView);
        }
    }
}
