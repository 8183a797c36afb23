package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.ToDo;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;

public class FragmentJobToDo extends Fragment
{

	private GlobalController GC;
	private Job _job;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// GC is taken when the view is created and used by onResume.
		GC = AppGlobal.getInstance().GC;
		return inflater.inflate(R.layout.job_to_do, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getView().findViewById(R.id.l_job_top).setVisibility(
				GC.TM() ? View.GONE : View.VISIBLE);
		AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_TO_DO);

		TextView tv_jobNumber = (TextView) getView().findViewById(
				R.id.tv_job_number);
		_job = GC.findJob(GC.getSelectedJobId());
		FragmentJob.setTitleBarJobLabel(tv_jobNumber, _job, GC, "");

		// With no job or no to-dos the method returns before any adapter is set, leaving the list
		// unchanged.
		if (_job == null || _job.ToDos == null || _job.ToDos.size() == 0)
			return;

		BaseAdapter adapter = new BaseAdapter()
		{

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent)
			{
				// A new row is inflated on every call and convertView is ignored, so each row gets
				// its own listeners.
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_to_do, parent, false);
				((TextView) convertView
						.findViewById(R.id.to_do_list_item_summary_text))
						.setText(_job.ToDos.get(position).getSummary());
				((CheckBox) convertView
						.findViewById(R.id.to_do_list_item_completed_check))
						.setChecked(_job.ToDos.get(position).isCompleted());

				// Normally decided by JobPresenter.isJobEditable; for a saved, unsubmitted
				// estimate with a positive id on an SB360 backend that passes FromNewJobCame, the
				// estimate status schema decides instead.
				boolean editable = JobPresenter.isJobEditable(_job, false, GC);

				if (_job.isEstimate() && _job.getJobID() > 0 && GC.IsBackendSB360() && JobPresenter.FromNewJobCame(GC) 
						&& _job.notSavedYet == false && !_job.isSubmited())
            		editable = EstimateStatusSchemaHelper.isEstimateToDosFragmentEditable(_job);
				
				// The checked state is set above before any listener is attached, so binding a row
				// writes nothing to the database.
				final CheckBox toggle = (CheckBox) convertView.findViewById(R.id.to_do_list_item_completed_check);
				if (editable)
				{
					toggle.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							ToDo todo = _job.ToDos.get(position);
							// Writes only when the state really changes, so a repeat of the same
							// value makes no database update.
							if (todo.isCompleted() != isChecked)
							{
								todo.setCompleted(isChecked);
								GC.getDBHelper().updateToDo(
										_job.getJobID(), todo.getId(), isChecked);
							}
						}
					});
				} else
				{
					toggle.setEnabled(false);
				}
				if (editable)
				{
					convertView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Tapping the row flips the checkbox, which fires the listener above.
							toggle.setChecked(!toggle.isChecked());
						}
					});
				}

				return convertView;
			}

			@Override
			public long getItemId(int position)
			{
				// Every row reports id 0.
				return 0;
			}

			@Override
			public Object getItem(int position)
			{
				return _job.ToDos.get(position);
			}

			@Override
			public int getCount()
			{
				return _job.ToDos.size();
			}
		};

		ListView list = ((ListView) getView().findViewById(
				R.id.to_do_list_fragment_list));
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		list.setAdapter(adapter);
	}
}
