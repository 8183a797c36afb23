/*
 * Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity
 * (play-services-oss-licenses, not served here): a screen that lists the open-source libraries the
 * build uses, each with its licence, in a plain list built in code.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class OssLicensesMenuActivity extends Activity {

    // the libraries of the pom, as "name - licence"
    private static final String[] LIBRARIES = {
            "Android Support Library - Apache License 2.0",
            "Android Architecture Components (lifecycle) - Apache License 2.0",
            "AndroidX Annotation - Apache License 2.0",
            "Google Play services (location, base, basement, tasks) - Android Software Development Kit License",
            "RxJava - Apache License 2.0",
            "RxAndroid - Apache License 2.0",
            "Barcode Scanner (me.dm7.barcodescanner) - Apache License 2.0",
            "ZXing - Apache License 2.0",
            "OkHttp - Apache License 2.0",
            "Okio - Apache License 2.0",
            "Gson - Apache License 2.0",
            "Joda-Time - Apache License 2.0",
            "JetBrains Java Annotations - Apache License 2.0",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
