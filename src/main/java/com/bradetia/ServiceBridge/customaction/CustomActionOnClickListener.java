/*
 * Opens a custom action's URL template when a view is clicked. The action string and target are
 * captured from a CustomAction at construction. On each click, placeholders are swapped for ids
 * from a DataSource and the company id. The result is opened with an ACTION_VIEW intent. If
 * starting the activity throws, the failure is logged and an error dialog shows the substituted
 * text.
 */
package com.bradetia.ServiceBridge.customaction;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

public class CustomActionOnClickListener implements View.OnClickListener {

    private final String _action;
    private final @CustomAction.Target
    int _target;
    private final DataSource _dataSource;

    private final Activity _activity;

    public CustomActionOnClickListener(@NonNull final CustomAction customAction,
                                       @NonNull final DataSource dataSource,
                                       @NonNull final Activity activity) {
        _action = customAction.getAction();
        _target = customAction.getTarget();
        _dataSource = dataSource;
        _activity = activity;
    }

    @Override
    public void onClick(View v) {
        log("original action|" + _action);
        String act = _action;
        //@formatter:off
        if (_target == CustomAction.WorkOrderDetails) act = replace(act, "{workorderid}", String.valueOf(_dataSource.WorkOrderId));
        else if (_target == CustomAction.EstimateDetails) act = replace(act, "{estimateid}", String.valueOf(_dataSource.EstimateId));
            // Runs for every target, as do the company id replacement after it. Only the work
            // order and estimate substitutions depend on _target.
            act = replace(act, "{customerid}", String.valueOf(_dataSource.CustomerId));
            act = replace(act, "{companyid}", String.valueOf(AppGlobal.getInstance().GC.getComapnyId()));
        //@formatter:on
        log("opening|" + act);
        try {
            // Any exception from parsing or from startActivity, such as having no app that can
            // view the URI, lands in the catch below.
            final Uri uri = Uri.parse(act);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            _activity.startActivity(intent);
        }
        catch(Exception e){
            SysLog.print(e.getMessage(), false, true);
            log("could not open action|" + _action);
            new AlertDialog
                    .Builder(_activity)
                    .setTitle("Error")
                    .setMessage("Could not open: \n" + act)
                    .setPositiveButton("ok", null)
                    .show();
        }
    }

    // case-insensitive replacement of every occurrence of a lowercase placeholder
    private static String replace(String in, String what, String replacement) {
        String s = in.toLowerCase();

        int i = s.indexOf(what);
        while (i != -1) {
            final String a = s.substring(0, i);
            final String b = s.substring(i + what.length() );
            s = a + replacement + b;

            final String x = in.substring(0, i);
            final String y = in.substring(i + what.length());
            in = x + replacement + y;

            // Searches again from the start, since replacing the placeholder has shifted the
            // positions after it.
            i = s.indexOf(what);
        }
        return in;
    }

    private void log(final String message) {
        // The hashCode tells apart log lines from different listener instances.
        SysLog.print(this.getClass().getSimpleName() + "@" + this.hashCode() + "::" + message);
    }

    /**
     * Ids that a factory does not set stay 0. For example, fromCustomer leaves WorkOrderId at 0,
     * so "{workorderid}" becomes "0" if the action targets work orders.
     */
    public static class DataSource {

        public long WorkOrderId;

        public long EstimateId;

        public long CustomerId;

        private DataSource() {}

        public static DataSource fromWorkOrder(@NonNull final Job job) {
            final DataSource dataSource = new DataSource();
            dataSource.WorkOrderId = job.getJobID();
            dataSource.CustomerId = job.getCustomerID();
            return dataSource;
        }

        public static DataSource fromEstimate(@NonNull final Job estimate) {
            final DataSource dataSource = new DataSource();
            dataSource.EstimateId = estimate.getJobID();
            dataSource.CustomerId = estimate.getCustomerID();
            return dataSource;
        }

        public static DataSource fromCustomer(@NonNull final CeoCustomer customer) {
            final DataSource dataSource = new DataSource();
            dataSource.CustomerId = customer.getCustomerID();
            return dataSource;
        }
    }

}
