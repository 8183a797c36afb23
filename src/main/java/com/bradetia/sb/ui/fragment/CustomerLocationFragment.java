/*
 * Shows one customer location read from the local database: its name, a multi-line address, an
 * optional company branch, and buttons for map, edit, notes, custom fields and knowledge base.
 * retrieveDataRunnable loads the location and sets two flags: whether any custom fields of type 9
 * exist, and whether any knowledge-base items are linked to this location. onCreateContentView
 * then reads that shared state, so it relies on the runnable having run first. Map clicks are
 * handled here by launching an ACTION_VIEW intent, while the other buttons only forward to the
 * registered listener, which may be null.
 */
package com.bradetia.sb.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Vector;

public class CustomerLocationFragment extends StateFragment {
	public static final String ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerLocationFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID";

	/**
	 * Read from the fragment arguments in onCreate; Bundle.getLong returns 0 when the key is
	 * absent, so the lookups would then search for entity id 0.
	 */
	private Long _locationEntityId = null;
	private CeoLocation _location = null;
	private CustomerLocationFragmentListener _listener = null;
	/**
	 * Both flags start false and are only set by the runnable; if either query throws, the flag
	 * keeps its old value and the matching section stays hidden.
	 */
	private boolean _hasCustomFields;
	private boolean _hasAttachments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		_locationEntityId = args.getLong(ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID);
	}

	@Override
	public Runnable retrieveDataRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				// Loaded outside the try blocks, so an exception here ends the runnable before
				// either flag is computed.
				_location = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_locationEntityId), CeoLocation.class);
				try {
					Vector entities = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(9), CustomField.class, null);
					_hasCustomFields = (entities.size() > 0);
				} catch (Exception e) {
				}
				try {
					Vector entities = GC.getDBHelper().dbService().getEnitiesDB(KBItem.getSelectByLocationEntityId(_locationEntityId), KBItem.class, null);
					_hasAttachments = entities.size() > 0;
				} catch (Exception e) {
				}
			}
		};
	}

	@Override
	public boolean isScrollable() {
		return false;
	}
	
	@Override
	public View onCreateContentView(final LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_customer_location, container, false);

		// Copied into a final local so the click handlers below can capture it.
		final CeoLocation location = _location;

		TextView textView = (TextView)view.findViewById(R.id.customer_location_fragment_name_text);
		textView.setText(location.getLocationName());

		// Each non-empty address line ends with a newline, then city, state and postal code share
		// the last line, joined by ", " only when something precedes them. For example, city
		// "Springfield", no state and postal "62701" give "Springfield, 62701"; a postal code
		// alone gets no comma. Every getter must return a non-null string, since length() is
		// called on each.
		String address = "";
		if (location.getAddress1().length() > 0) {
			address += location.getAddress1() + "\n";
		}
		if (location.getAddress2().length() > 0) {
			address += location.getAddress2() + "\n";
		}
		if (location.getAddress3().length() > 0) {
			address += location.getAddress3() + "\n";
		}
		if (location.getCity().length() > 0) {
			address+= location.getCity();
		}
		if (location.getStateOrProvince().length() > 0) {
			if (location.getCity().length() > 0) {
				address += ", ";
			}
			address += location.getStateOrProvince();
		}
		if (location.getPostalCode().length() > 0) {
			if (location.getStateOrProvince().length() > 0 || location.getCity().length() > 0) {
				address += ", ";
			}
			address += location.getPostalCode();
		}
		textView = (TextView)view.findViewById(R.id.customer_location_fragment_address_text);
		textView.setText(address);

		view.findViewById(R.id.customer_location_fragment_map_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);

				String mapUri = "geo:";

				// without coordinates the map is centered at 0,0 and located by the address query
				if (location.getLatitude().isEmpty() || location.getLongitude().isEmpty()) {
					mapUri += "0,0";

				} else {
					// With both coordinates present, latitude "40.1" and longitude "-75.2" give
					// "geo:40.1,-75.2?q=" followed by the encoded one-line address.
					String params = location.getLatitude() + "," + location.getLongitude();
					mapUri += params;
				}
				//try and encode in case we have some spaces
				String id = URLUTF8Encoder.encode(_location.getFullAddressOneLine());
				mapUri += "?q=" + id;

				intent.setData(Uri.parse(mapUri));
				
				startActivity(intent);
				
			}
		});

		view.findViewById(R.id.customer_location_fragment_edit_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (_listener != null) {
					_listener.onEditClicked();
				}
			}
		});

		// The custom fields row is made visible and wired only when GC.LocationCFEnabled() is true
		// and the runnable found at least one custom field; otherwise it keeps the layout's
		// default visibility.
		if (GC.LocationCFEnabled() && _hasCustomFields) {
			view.findViewById(R.id.customer_location_fragment_custom_fields_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.customer_location_fragment_custom_fields_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (_listener != null) {
						_listener.onCustomFieldsClicked();
					}
				}
			});
		}

		view.findViewById(R.id.customer_location_fragment_notes_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (_listener != null) {
					_listener.onNotesClicked();
				}
			}
		});

		// The knowledge base row follows the same rule, gated on GC.IsBackendSB360() and on the
		// location having at least one linked item.
		if (GC.IsBackendSB360() && _hasAttachments) {
			view.findViewById(R.id.customer_location_fragment_knowledge_base_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.customer_location_fragment_knowledge_base_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (_listener != null) {
						_listener.onKnowledgeBaseClicked();
					}
				}
			});
		}

		// Every branch whose id equals the location's branch id overwrites the text, so the last
		// match wins; with no match the label is still made visible but keeps the layout's text.
		if(GC.IsBackendSB360() && GC.getCompanyBranches().size() > 0) {
			TextView branchText = (TextView)view.findViewById(R.id.customer_location_fragment_company_branch_text);
			branchText.setVisibility(View.VISIBLE);
			for(CompanyBranch cb : (Vector<CompanyBranch>)GC.getCompanyBranches()) {
				if(cb.getId() == location.getCompanyBranchId()) {
					branchText.setText(Html.fromHtml("Branch: <b>"+cb.getName()+"</b>"));
				}
			}
		}

		return view;
	}

	public void setListener(CustomerLocationFragmentListener listener)
	{
		_listener = listener;
	}

	/**
	 * Implemented by the host to react to the buttons; none of the callbacks carries the location,
	 * so the host must already know which one is shown.
	 */
	public interface CustomerLocationFragmentListener
	{
		void onNotesClicked();
		void onCustomFieldsClicked();
		void onKnowledgeBaseClicked();
		void onEditClicked();
	}
}
