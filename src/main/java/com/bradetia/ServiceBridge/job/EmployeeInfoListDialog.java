/*
 * Builds a titled AlertDialog that lists employees, one row per employee, with a single CLOSE
 * button. The adapter from createAdapter reads the caller's list directly for count, items and
 * rows. Each row always shows the name. The work, mobile, home, general phone, fax and email
 * sections are made visible only when that value is non-empty. The five phone-type values go
 * through PhoneNumberHelper.setPhoneNumber, while the email is set as plain text.
 */
package com.bradetia.ServiceBridge.job;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.Employee;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.helpers.PhoneNumberHelper;
import com.bradetia.sb.helpers.StringHelper;

import java.util.List;

public class EmployeeInfoListDialog
{
    /**
     * The returned dialog is created but not shown, so the caller decides when to call show().
     */
    public static AlertDialog create(Activity activity, List<Employee> employees, String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // No item-click listener is passed, so the rows only display contact details and tapping
        // one runs no code from this class.
        builder.setAdapter(createAdapter(activity, employees), null);
        // A null listener means the button runs no code of its own here.
        builder.setPositiveButton("CLOSE", null);
        return builder.create();
    }

    /**
     * The list is captured by the anonymous adapter, so later changes to it show up the next time
     * the adapter counts or draws rows.
     */
    private static ListAdapter createAdapter(Activity _activity, List<Employee> employees)
    {
        final LayoutInflater _layoutInflater = _activity.getLayoutInflater();

        return new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return employees.size();
            }

            @Override
            public Object getItem(int position)
            {
                return employees.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                // Every row reports id 0, so row ids cannot tell employees apart.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                Employee employee = employees.get(position);
                // A fresh row is inflated on each call and convertView is ignored, so no
                // visibility set for an earlier employee can carry over into this row.
                View view = _layoutInflater.inflate(R.layout.list_item_employee_info, parent, false);

                TextView nameText = (TextView) view.findViewById(R.id.employee_info_list_item_name_text);
                nameText.setText(employee.getEmployeeName());

                String workPhone = employee.getWorkPhoneFull();
                // A section is only switched to VISIBLE when its value is non-empty; otherwise it
                // keeps whatever visibility the inflated layout gives it. The same pattern repeats
                // for each contact field below.
                if (StringHelper.isNotEmpty(workPhone))
                {
                    View workPhoneLayout = view.findViewById(R.id.employee_info_list_item_work_phone_layout);
                    workPhoneLayout.setVisibility(View.VISIBLE);
                    TextView workPhoneText = (TextView) workPhoneLayout.findViewById(R.id.employee_info_list_item_work_phone_text);
                    PhoneNumberHelper.setPhoneNumber(_activity, workPhoneText, workPhone);
                }

                String mobilePhone = employee.getMobilePhoneFull();
                if (StringHelper.isNotEmpty(mobilePhone))
                {
                    View mobilePhoneLayout = view.findViewById(R.id.employee_info_list_item_mobile_phone_layout);
                    mobilePhoneLayout.setVisibility(View.VISIBLE);
                    TextView mobilePhoneText = (TextView) mobilePhoneLayout.findViewById(R.id.employee_info_list_item_mobile_phone_text);
                    PhoneNumberHelper.setPhoneNumber(_activity, mobilePhoneText, mobilePhone);
                }

                String homePhone = employee.getHomePhoneFull();
                if (StringHelper.isNotEmpty(homePhone))
                {
                    View homePhoneLayout = view.findViewById(R.id.employee_info_list_item_home_phone_layout);
                    homePhoneLayout.setVisibility(View.VISIBLE);
                    TextView homePhoneText = (TextView) homePhoneLayout.findViewById(R.id.employee_info_list_item_home_phone_text);
                    PhoneNumberHelper.setPhoneNumber(_activity, homePhoneText, homePhone);
                }

                String phone = employee.getPhone();
                if (StringHelper.isNotEmpty(phone))
                {
                    View phoneLayout = view.findViewById(R.id.employee_info_list_item_phone_layout);
                    phoneLayout.setVisibility(View.VISIBLE);
                    TextView phoneText = (TextView) phoneLayout.findViewById(R.id.employee_info_list_item_phone_text);
                    PhoneNumberHelper.setPhoneNumber(_activity, phoneText, phone);
                }

                String fax = employee.getFax();
                // Fax numbers go through the same phone-number helper as the phone fields.
                if (StringHelper.isNotEmpty(fax))
                {
                    View faxLayout = view.findViewById(R.id.employee_info_list_item_fax_layout);
                    faxLayout.setVisibility(View.VISIBLE);
                    TextView faxText = (TextView) faxLayout.findViewById(R.id.employee_info_list_item_fax_text);
                    PhoneNumberHelper.setPhoneNumber(_activity, faxText, fax);
                }

                // Unlike the fields above, the email is set as plain text, without the
                // phone-number helper.
                String email = employee.getEmail();
                if (StringHelper.isNotEmpty(email))
                {
                    View emailLayout = view.findViewById(R.id.employee_info_list_item_email_layout);
                    emailLayout.setVisibility(View.VISIBLE);
                    TextView emailText = (TextView) emailLayout.findViewById(R.id.employee_info_list_item_email_text);
                    emailText.setText(email);
                }

                return view;
            }
        };
    }
}
