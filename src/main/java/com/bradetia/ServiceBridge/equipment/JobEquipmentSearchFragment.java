/*
 * Turns the equipment search into a picker for the selected job: tapping a result moves that
 * equipment to the job's location and customer, then closes the screen. A Create action stores
 * preference values and calls GC.showState(1000). GC.TM() decides whether that action and the
 * title go on the layout's top bar or on the detail bar, and whether closing uses back navigation
 * or finish.
 */
package com.bradetia.ServiceBridge.equipment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.IAView;
import com.bradetia.sb.ui.state.CustomerSelection;

import java.util.List;

public class JobEquipmentSearchFragment extends EquipmentSearchFragment
    implements IAView.IActionButtonOwner
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so it is already set for the base onCreate and for every
        // later callback here.
        GC = AppGlobal.getInstance().GC;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup root)
    {
        View contentView = inflater.inflate(R.layout.fragment_job_equipment_search, root, false);
        // When GC.TM() is true, the layout's own top bar is hidden and onResume puts the title and
        // Create action on the detail bar; otherwise both are set up on the top bar here.
        if (GC.TM())
        {
            contentView.findViewById(R.id.ll_job_top_bar).setVisibility(View.GONE);
        }
        else
        {
            ((TextView) contentView.findViewById(R.id.tv_job_number)).setText("Asset Search");

            Button btJobTopAction = (Button) contentView.findViewById(R.id.bt_job_top_action);
            btJobTopAction.setVisibility(View.VISIBLE);
            btJobTopAction.setText("Create");
            btJobTopAction.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Finishes this screen, then stores true under PRF_EQ_NEW and 0 under
                    // VS_EQ_SELECTED_ID and shows state 1000. The TM branch in onResume does the
                    // same after calling onCancel.
                    getActivity().finish();
                    GC.putPrfBoolean("PRF_EQ_NEW", true);
                    GC.putPrfLong("VS_EQ_SELECTED_ID", 0);
                    GC.showState(1000);
                }
            });
        }

        return contentView;
    }

    @Override
    synchronized public void onResume()
    {
        super.onResume();
        AppGlobal.getInstance().setDetailBarState(1001);

        if (GC.TM())
        {
            AppGlobal.getInstance().setDetailBarAction(
                "Create", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onCancel();
                        GC.putPrfBoolean("PRF_EQ_NEW", true);
                        GC.putPrfLong("VS_EQ_SELECTED_ID", 0);
                        GC.showState(1000);
                    }
                },
                "JobEquipmentSearchFragment.onResume");
        }

        // Set on every resume, replacing any earlier listener.
        setListener(new EquipmentSearchFragmentListener()
        {
            @Override
            public void onEquipmentClicked(long equipmentItemId)
            {
                long selectedJobId = GC.getSelectedJobId();
                Job selectedJob = GC.findJob(selectedJobId);
                EquipmentItem equipmentItem = GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(equipmentItemId),
                        EquipmentItem.class);
                long originalLocation = equipmentItem.getLocationID();
                long originalCustomer = equipmentItem.getCustomerID();
                // Equipment already at the job's location is left unchanged; either way the screen
                // closes afterward.
                if(originalLocation != selectedJob.getLocationId())
                {
                    // The item moves to the job's location and customer
                    equipmentItem.setCustomerID(selectedJob.getCustomerID());
                    equipmentItem.setLocationID(selectedJob.getLocationId());

                    // Parent id and row level are set to 0, so the item does not keep a parent
                    // from its old location.
                    equipmentItem.setParentID(0);
                    equipmentItem.setRowLevel(0);

                    GC.getDBHelper().saveEquipmentItem(equipmentItem, null);
                    // Passes the original location and customer, read before the change, so the
                    // schedule update gets both the old and the new values.
                    AppGlobal.getInstance().GC.getDBHelper().updateServiceScheduleItemAfterLocationChange(
                            equipmentItem.getOSEquipID(), originalLocation, originalCustomer,
                            equipmentItem.ServiceSchedule.getTaxCalculationType());
                    try
                    {
                        // Reloads the equipment left at the original location and adjusts its row
                        // levels. A failure here is only logged, since the move has already been
                        // saved.
                        List<EquipmentItem> equipmentItems = GC.getDBHelper().dbService().getEnityList(
                                EquipmentItem.class, EquipmentItem.getSelectByLocationId(originalLocation));
                        CustomerSelection.adjustRowLevels(equipmentItems, equipmentItem, equipmentItem.getRowLevel());
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                onCancel();
            }
        });

        if (GC.TM())
        {
            AppGlobal.getInstance().setDetailBarLable("Asset Search");
        }
    }

    @Override
    public boolean onCancel()
    {
        // Closes the screen by back navigation when GC.TM() is true and by finishing the activity
        // otherwise; the cancel is always reported as handled.
        if (GC.TM())
        {
            getActivity().onBackPressed();
        }
        else
        {
            getActivity().finish();
        }

        return true;
    }

    @Override
    public boolean canShowActionButtonDetail()
    {
        return true;
    }

    /**
     * The action button is offered on the detail view but not on lists.
     */
    @Override
    public boolean canShowActionButtonList()
    {
        return false;
    }
}
