/*
 * Builds a form of custom fields inside the given LinearLayout and reports user edits to the
 * presenter. displayCustomFields clears the container, sorts CFList in place, and walks it in
 * order: it adds group headers through addHeader whenever the header text changes, then inflates
 * one row per field (a text box for data types 1, 2 and 5, a spinner for type 0 with several
 * values, a checkbox for type 0 with one value). On the PBT or SB360 backend, values are read from
 * and reported with the CustomField itself; otherwise they go through the entity's extra fields by
 * field index. setCFList and setNoItemsMessage must be called before displayCustomFields to take
 * effect, and an empty list shows a "no items" view instead of fields.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomFieldValue;
import com.bradetia.IServiceBridge.iview.ICustomFieldsOwner;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.helpers.IntegerHelper;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.customfields.CustomFieldsFragment;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class CustomFieldsForm {

	/**
	 * Replaces the no-items view's text only when non-empty; otherwise the layout's own text
	 * stays.
	 */
	String _noItemsMessage = "";
	
	ICustomFieldsOwner presenter;
	LinearLayout ll_container;
	LayoutInflater mInflater;
	Context context;
	/**
	 * Raw Vector whose elements are cast to CustomField in the comparator and the drawing loop, so
	 * any other element type throws ClassCastException.
	 */
	Vector CFList = new Vector();

	public CustomFieldsForm(ICustomFieldsOwner presenter, LinearLayout ll_container, LayoutInflater mInflater, Context context){
		this.presenter = presenter;
		this.ll_container = ll_container;
		this.mInflater = mInflater;
		this.context = context;		
	}	
	
	/**
	 * Keeps the caller's reference, so displayCustomFields later sorts that same vector in place.
	 */
	public void setCFList(Vector CFList) {
		this.CFList = CFList;
	}

	/**
	 * Removes every row, including headers and the no-items message.
	 */
	public void clearForm(){
		ll_container.removeAllViews();
	}
	
	/**
	 * Rebuilds the whole container on each call. entity is only read when neither PBT nor SB360 is
	 * the backend. customFieldsEditable enables the controls and gates the presenter callbacks,
	 * except the SB360 text watcher, which reports on every change.
	 */
	@SuppressLint("InlinedApi") 
	public void displayCustomFields(ICustomFieldsOwner.ICustomFieldsEntity entity, final boolean customFieldsEditable) {
		View.OnFocusChangeListener focusChangeListener;
		ll_container.removeAllViews();
		// Its backend flags choose the value source, the tag type and the callback overload for
		// every control below.
		final GlobalController GC = AppGlobal.getInstance().GC;
		
		
		// Holds the first control created, in sorted order, so it can be focused at the end.
		View control2focus = null;
		if(CFList.size() > 0) {

	        //----------------------------------
	        // Sort custom fields
	        //----------------------------------
	        Collections.sort(CFList, new Comparator() {
	            // Orders by display order, then category (case-sensitive), then second display
	            // order, then field name ignoring case; e.g. two fields both with order 1 and
	            // categories "A" and "B" put "A" first.
	            public int compare(Object o1, Object o2) {
	                CustomField p1 = (CustomField) o1;
	                CustomField p2 = (CustomField) o2;

	                int res = IntegerHelper.compare(p1.getDisplayOrder(), p2.getDisplayOrder());
	                 if (res == 0) {
	                     res = p1.getCategory().compareTo(p2.getCategory());
	                     if (res == 0) {
	                         res = IntegerHelper.compare(p1.getDisplayOrder2(), p2.getDisplayOrder2());
	                         if (res == 0) {
	                        	 res = p1.getFieldName().compareToIgnoreCase(p2.getFieldName());
	                         }
	                     }
	                 }
	                 return res;
	            }
	        });
			
			//----------------------------------
			// Draw custom fields
			//----------------------------------
			String lastHeader1 = "~!@#";
			// Both last-header values start at a marker string, so the first non-blank header at
			// each level differs from it and gets drawn.
			String lastHeader2 = "~!@#";
			for (int cf = 0; cf < CFList.size(); cf++) {
				final CustomField CF = (CustomField) CFList.elementAt(cf);
				//------------------
				// Headers
				lastHeader1 = addHeader(GC.IsBackendSB360()? CF.getCategory() : CF.getHeader1(), lastHeader1, 1);
				// addHeader returns the header now in effect, so a header row is drawn only when
				// the text changes between consecutive sorted fields; level 1 uses the category on
				// SB360 and header1 otherwise.
				lastHeader2 = addHeader(CF.getHeader2(), lastHeader2, 2);
				//------------------
				LinearLayout layout = null;
				TextView label = null;
				if((CF.getDataTypeID() == 1) || (CF.getDataTypeID() == 2) || (CF.getDataTypeID() == 5)) {  // 1-single line, 2-multi line, 5-number
					int edittextID;
					if(CF.getDataTypeID() == 1) {
						edittextID = R.id.et_cf_single_line;
				        layout = (LinearLayout) mInflater.inflate(R.layout.cf_single_line, null);
				        label = (TextView) layout.findViewById(R.id.tv_cf_single_line);						
					}
					else if(CF.getDataTypeID() == 2) {
						edittextID = R.id.et_cf_multi_line;
				        layout = (LinearLayout) mInflater.inflate(R.layout.cf_multi_line, null);
				        label = (TextView) layout.findViewById(R.id.tv_cf_multi_line);
					}
					else {
						// number
						edittextID = R.id.et_cf_single_line;
				        layout = (LinearLayout) mInflater.inflate(R.layout.cf_single_line, null);
				        label = (TextView) layout.findViewById(R.id.tv_cf_single_line);
						EditText et = (EditText) layout.findViewById(R.id.et_cf_single_line);
						// Number fields reuse the single-line layout but get a signed decimal
						// keyboard.
						et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					}
			        label.setText(CF.getFieldName());
				    // The required marker is optional in the layout, so it is only shown or hidden
				    // when found.
				    TextView tv_req = (TextView) layout.findViewById(R.id.tv_req);
				    if(tv_req != null) {
				    	tv_req.setVisibility(CF.isRequired() ?  View.VISIBLE : View.GONE);
				    }
			        final EditText ch = (EditText) layout.findViewById(edittextID);  
					
					// PBT and SB360 keep the value on the CustomField; other backends look it up
					// on the entity by field index.
					if ((GC.IsBackendPBT())||(GC.IsBackendSB360())) {
						ch.setText(CF.getValue());
					}
					else
						ch.setText(entity.getExtraFieldValue(CF.getFieldIndex()));
					
					// SB360 prepends one filter, copying the existing filters to positions 1
					// onward so they still run.
					if (GC.IsBackendSB360()) {
						InputFilter[] orgfilters = ch.getFilters();
						InputFilter[] newfilters = new InputFilter[orgfilters.length + 1];
						System.arraycopy(orgfilters, 0, newfilters, 1, orgfilters.length);
						// Text fields are capped at 800 characters; number fields get the
						// range-checking filter below.
						if (CF.getDataTypeID() != 5)
							newfilters[0] = new InputFilter.LengthFilter(800);
						else 
							newfilters[0] = new InputFilter() {	
								
								// Builds the text the edit would produce and returns null to
								// accept it or "" to drop the typed input. Partial entries "",
								// whitespace, "-", "." and "-." pass so typing can begin; anything
								// else must be at most 800 characters, parse as BigDecimal and lie
								// between MIN_NUMBER and MAN_NUMBER. Example: "12" plus a typed
								// "a" gives "12a", which fails to parse and is dropped.
								public CharSequence filter(CharSequence source, int start,
										int end, Spanned dest, int dstart, int dend) {
						    		boolean NumOK0 = false;
						    		boolean NumOK1 = false;
						        	
						    		try {
						    			String editorstr = dest.toString().substring(0,dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
						    			if(StringHelper.isEmptyOrWhiteSpace(editorstr) || editorstr.equals("-") || editorstr.equals(".") || editorstr.equals("-."))
						    				return null;
						    			else if (editorstr.length()<=800) {
							    			BigDecimal X = new BigDecimal(editorstr);
							    			NumOK0 = X.compareTo(CustomFieldsFragment.MIN_NUMBER)>=0;
							    			NumOK1 = X.compareTo(CustomFieldsFragment.MAN_NUMBER)<=0;
							    			if (NumOK0 && NumOK1)
							    				return null;
						    			}
						    		} catch (Exception e) { 
						    		} 
						            // Reached on a parse exception, on text over 800 characters or
						            // on a value outside the range.
						            return "";
								}
							};
						ch.setFilters(newfilters);
					}
					
					ch.setEnabled(customFieldsEditable);
					// The tag's type must match the cast in the listeners: CustomField for
					// PBT/SB360, Integer field index otherwise.
					if ((GC.IsBackendPBT())||(GC.IsBackendSB360()))
						ch.setTag(CF);
					else
						ch.setTag(CF.getFieldIndex());
			        
			        // Values are committed when focus is lost: the current text goes to the
			        // presenter if editable, then the field is made non-focusable again; gaining
			        // focus asks for the soft keyboard.
			        focusChangeListener = new View.OnFocusChangeListener() {
			            @Override
			            public void onFocusChange(View v, boolean hasFocus) {
			                if (!hasFocus) {									               	
			                	if(customFieldsEditable) {
					                if ((GC.IsBackendPBT())||(GC.IsBackendSB360())) {
					                	// The field is read back from the tag, the same object set
					                	// on it above.
					                	CustomField CF = (CustomField) ch.getTag();
					                	presenter.onCustomFieldChanged(CF, ch.getText().toString());
					                }
					                else                        
					                	presenter.onCustomFieldChanged((Integer)ch.getTag(), ch.getText().toString(), true);
			                	}
				                CFUtils.setFocusable(ch, false);
			                }
			                else {
					            InputMethodManager imm = (InputMethodManager)context.getSystemService(
					                    Context.INPUT_METHOD_SERVICE);
					            imm.showSoftInput(ch, InputMethodManager.SHOW_IMPLICIT);
			                }
			            }
			        };
			        ch.setOnFocusChangeListener(focusChangeListener);
			        // The field starts non-focusable; a click makes it focusable and focuses it,
			        // and losing focus reverts it.
			        CFUtils.setFocusable(ch, false);
			        ch.setOnClickListener(new View.OnClickListener() {
			        	
						@Override
						public void onClick(View v) {
							CFUtils.setFocusable(ch, true);
							ch.requestFocus();
						}
					});
			        if(control2focus == null)
			            control2focus = ch;
		            // Content descriptions use the prefixes edit_, spin_, check_, layout_ and
		            // label_ with the field ID.
		            ch.setContentDescription("edit_"+CF.getID());
		            // On SB360 each text change is also reported through onCustomFieldChange2,
		            // independent of customFieldsEditable.
		            if (GC.IsBackendSB360()) {
				        ch.addTextChangedListener(new TextWatcher() {
							public void afterTextChanged(Editable value) {
								presenter.onCustomFieldChange2(CF, value.toString());
							}
							public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
							public void        onTextChanged(CharSequence value, int start, int before, int count) {}
				        });
				    }
				}
				//----------------------------------------------------------
				if((CF.getDataTypeID() == 0) && (CF.CustomFieldValues.size() > 1)) { // Spinner
			        // Type 0 with more than one value becomes a spinner and with exactly one a
			        // checkbox; with none, no row is drawn.
			        layout = (LinearLayout) mInflater.inflate(R.layout.cf_list, null);
			        label = (TextView) layout.findViewById(R.id.tv_cf_list);
			        label.setText(CF.getFieldName());
				    TextView tv_req = (TextView) layout.findViewById(R.id.tv_req);
				    if(tv_req != null) {
				    	tv_req.setVisibility(CF.isRequired() ?  View.VISIBLE : View.GONE);
				    }
		            final Spinner spin = (Spinner) layout.findViewById(R.id.sp_cf_list);
		            spin.setEnabled(customFieldsEditable);
		            // Slot 0 is a blank choice; e.g. values "Red" and "Blue" give ["", "Red",
		            // "Blue"], and a current value "Blue" sets cval to 2. With no match the blank
		            // stays selected, and with duplicate descriptions the last match wins.
		            String values[] = new String[CF.CustomFieldValues.size() + 1];
		            values[0] = "";
		            String currVal = null;
					if ((GC.IsBackendPBT())||(GC.IsBackendSB360()))
						currVal = CF.getValue();
					else
						currVal = entity.getExtraFieldValue(CF.getFieldIndex());
		            int cval = 0;
		            for (int i=0; i< CF.CustomFieldValues.size(); i++) {
		            	CustomFieldValue CFV = (CustomFieldValue) CF.CustomFieldValues.elementAt(i);
		            	values[i+1] = CFV.getDescription();
		            	if(StringUtilis.strEqual(values[i+1], currVal))
		            		cval = i+1;
		            }
		            final String[] values2 = values;
		            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(spin.getContext(), R.layout.spinner_item, values);
		            adapter2.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		            spin.setAdapter(adapter2);
		            spin.setSelection(cval);
		            // The selected item view may not exist yet, so its enabled state is only
		            // synced when present.
		            if(spin.getSelectedView()!=null)
		            	spin.getSelectedView().setEnabled(spin.isEnabled());
			        spin.setPrompt(CF.getFieldName());
					if ((GC.IsBackendPBT())||(GC.IsBackendSB360()))
						spin.setTag(CF);
					else
						spin.setTag(CF.getFieldIndex());
					
					// lastPos starts at the initial selection, so the selection callback fired
					// when the spinner is first laid out is not reported as a change.
					final int initialPos = cval;
					AdapterView.OnItemSelectedListener onspinner = new AdapterView.OnItemSelectedListener() {
						int lastPos = initialPos;

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		                	boolean changed = position != lastPos;
		                	lastPos = position;
		                	if(customFieldsEditable && changed) {
								if ((GC.IsBackendPBT())||(GC.IsBackendSB360())) {
									CustomField CF = (CustomField) spin.getTag();
					                // Reports the chosen description; picking the blank entry
					                // reports "".
					                presenter.onCustomFieldChanged(CF, values2[spin.getSelectedItemPosition()]);
								}
								else							
									presenter.onCustomFieldChanged((Integer)spin.getTag(), values2[spin.getSelectedItemPosition()], true);
		                	}
		                	// Keeps the shown item view's enabled state in line with the spinner
		                	// after each selection.
		                	if(parent.getSelectedView()!=null)
		                		parent.getSelectedView().setEnabled(spin.isEnabled());
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					};
			        spin.setOnItemSelectedListener(onspinner);
			        if(control2focus == null)
			            control2focus = spin;
		            spin.setContentDescription("spin_"+CF.getID());
				}
				//----------------------------------------------------------
				if((CF.getDataTypeID() == 0) && (CF.CustomFieldValues.size() == 1)) { // CheckBox
			        layout = (LinearLayout) mInflater.inflate(R.layout.cf_checkbox2, null);
			        label = (TextView) layout.findViewById(R.id.tv_cf_checkbox);
			        label.setText(CF.getFieldName());
				    TextView tv_req = (TextView) layout.findViewById(R.id.tv_req);
				    if(tv_req != null) {
				    	tv_req.setVisibility(CF.isRequired() ?  View.VISIBLE : View.GONE);
				    }
			        final CheckBox ch = (CheckBox) layout.findViewById(R.id.ch_cf_box);
					ch.setText("");
					ch.setEnabled(customFieldsEditable);
					String val;
					if ((GC.IsBackendPBT())||(GC.IsBackendSB360()))
						val = CF.getValue();
					else
						val = entity.getExtraFieldValue(CF.getFieldIndex());
					// "false" in any letter case unchecks the box; any other non-empty value
					// checks it, e.g. "Yes" checks and "FALSE" does not.
					boolean notchecked = false;
					if(val != null)
						notchecked = val.toLowerCase().equals("false");
					if(notchecked)
						ch.setChecked(false);
					else
						ch.setChecked(!StringUtilis.strIsEmpty(val)); 
			        // The hidden text holds the single option's description, which is the value
			        // reported when the box is checked.
			        final EditText et = (EditText) layout.findViewById(R.id.et_cf_checkbox);
			        et.setText(((CustomFieldValue) CF.CustomFieldValues.elementAt(0)).getDescription());
					if ((GC.IsBackendPBT())||(GC.IsBackendSB360()))
						ch.setTag(CF);
					else
						ch.setTag(CF.getFieldIndex());
			        ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                	if(customFieldsEditable) {
								if ((GC.IsBackendPBT())||(GC.IsBackendSB360())) {
					                CustomField CF = (CustomField) ch.getTag();
					                // Unchecking reports "" on PBT/SB360 but null on index-based
					                // backends.
					                if(isChecked)
					                    presenter.onCustomFieldChanged(CF, et.getText().toString());
					                else
					                    presenter.onCustomFieldChanged(CF, "");									
								}
								else {
					                final int cid1 = (Integer) ch.getTag();
					                if(isChecked)
					                    presenter.onCustomFieldChanged(cid1, et.getText().toString(), true);
					                else
					                    presenter.onCustomFieldChanged(cid1, null, true);
								}
		                	}
						}
					});
			        if(control2focus == null)
			            control2focus = ch;
		            ch.setContentDescription("check_"+CF.getID());
				}

				//----------------------------------------------------------
		        if(layout != null) {
		            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		            layout.setContentDescription("layout_"+CF.getID());
		            ll_container.addView(layout);
		            if(label != null) {
		            	label.setContentDescription("label_"+CF.getID());
		            }
		        }
		        //------------------
			}
		} 
		else {
			// Shown only when CFList is empty.
			TextView itemsNotAvailableMessageTextView =  (TextView) mInflater.inflate( R.layout.view_items_not_available, null, false);
			if(StringHelper.isNotEmpty(_noItemsMessage))
				itemsNotAvailableMessageTextView.setText(_noItemsMessage);
			ll_container.addView(itemsNotAvailableMessageTextView);
		}
		// Focus is requested after 500 ms and only in editable mode.
		if (control2focus!=null && customFieldsEditable) {
	        final View control = control2focus;
			control2focus.postDelayed(new Runnable() {
				  public void run() {
					  control.requestFocus();
				  }
			}, 500);						
		}
	}
	
    private String addHeader(String headerText, String lastHeader, int type)
    {
        // Blank or repeated header text adds no view and keeps the previous header as the one in
        // effect.
        if ((StringUtilis.strIsEmptyOrWhiteSpace(headerText)) || StringUtilis.strEqual(lastHeader, headerText))
            return lastHeader;

        
        // Level 1 headers use the layout with a separator; level 2 uses the plain group layout.
        int resourceid = (type == 1) ? R.layout.cf_group_with_separator : R.layout.cf_group;
        LinearLayout layout = (LinearLayout) mInflater.inflate(resourceid, null);
        TextView label = (TextView) layout.findViewById(R.id.tv_cf_group);
        label.setText(headerText);
        
        if(layout != null) {
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll_container.addView(layout);
        }
        return headerText;
    }
	
    /**
     * Used only by the next displayCustomFields call with an empty list.
     */
    public void setNoItemsMessage(String noItemsMessage) {
    	_noItemsMessage = noItemsMessage;
	}
}
