/*
 * Puts a phone number into a TextView. When some installed app can handle a dial intent for the
 * number, the text is styled as a link and tapping it opens the dialer. With no activity or no
 * dialer, the number is shown as plain text and no click listener is set.
 */
package com.bradetia.sb.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class PhoneNumberHelper {

    /**
     * Shows the phone number, as a dial link when the activity can handle dialing.
     */
    public static void setPhoneNumber(final Activity activity, TextView phoneView, final String phoneNumber) {
        final Intent dialIntent = getDialIntent(phoneNumber);
        boolean canMakeCall = activity != null && checkDialIntentHandling(activity, dialIntent);
        if (!canMakeCall) {
            phoneView.setText(phoneNumber);
            return;
        }

        // The empty href only gives link styling; the click listener, not the anchor, starts the
        // dial.
        phoneView.setText(Html.fromHtml("<a href=\"\">" + phoneNumber + "</a>"));
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(dialIntent);
            }
        });
    }

    private static boolean checkDialIntentHandling(Activity activity, Intent intent) {
        // Any matching activity counts, so only a device with no app for the dial intent gets
        // plain text.
        return activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    private static Intent getDialIntent(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        return intent;
    }

}
